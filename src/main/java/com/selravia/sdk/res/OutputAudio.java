/*
 * Audio output resource ("OA") that checks the device's decoder before requesting a token.
 * requestToken reads the decoder configuration; only ADPCM or AMR continue to the inherited token
 * request, and any other value returns eUN_SUPPORT_DECODER.
 */
package com.selravia.sdk.res;

import com.selravia.sdk.net.NetClient;
import com.selravia.sdk.net.utils.Constant;

public class OutputAudio extends ClientRes {

    private static final long serialVersionUID = -5389915654747844426L;

    public RenderMode rendMode = RenderMode.Call;
    
    public static final String ADPCM="ADPCM";
    public static final String AMR="AMR";
    private String decoder = ADPCM;
    public OutputAudio(){
        resType = "OA";
    }
    public String getDecoder() {
        return decoder;
    }
    
    private int fetchDecoder(NetClient mNetInstance,StringBuffer buf){
        return mNetInstance.readDecoderConfig(this,buf);
    }
    @Override
    public int requestToken(NetClient instance,NetClient.ResponseCallback callbakc) {
        StringBuffer buf = new StringBuffer();
        int ret = fetchDecoder(instance,buf);
        // If the read fails, decoder keeps its previous value and the read's error code is
        // returned unchanged.
        if(ret == 0){
            decoder = buf.toString();
            if(ADPCM.equals(decoder)||AMR.equals(decoder)){
                ret = super.requestToken(instance,callbakc);
            }else{
                // The device reports a decoder other than ADPCM or AMR; decoder still holds the
                // reported value.
                ret = Constant.eUN_SUPPORT_DECODER;
            }
        }
        return ret;
    }
    
    
    public static enum RenderMode {
        Call, Talk
    }

}
