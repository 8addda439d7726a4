/*
 * Describes a video codec by a display name, a MIME type and an optional array of decoder names;
 * the shared H264 has no decoder list and H265 names two.
 */
package com.selravia.sdk.mcu;

public class VideoCodecType {

    public String name;
    public String mimeType;
    public String[] decoderNames;

    public static final VideoCodecType H264 =
            new VideoCodecType("h.264", "video/avc", null);
    public static final VideoCodecType H265 =
            new VideoCodecType("h.265", "video/hevc", new String[]{"OMX.google.hevc.decoder", "OMX.qcom.video.decoder.hevc"});

    public VideoCodecType(String name, String mimeType, String[] decoderNames) {
        this.name = name;
        this.mimeType = mimeType;
        this.decoderNames = decoderNames;
    }
}
