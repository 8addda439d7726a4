package com.evtevia.jysoft.powermonitor.base.util;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

/**
 * 录音（MediaRecorder，AMR格式），文件保存在录音目录
 */
public class SoundMeter {
    private MediaRecorder mRecorder = null;
    private String mRcdFilePath = null;

    public SoundMeter(Context context) {
    }

    /**
     * 开始录音，每次录到一个新文件
     * @return 是否成功开始
     */
    public boolean start() {
        String dir = CommonUtil.getRecordDir();
        if ("".equals(dir)) {
            LogUtil.d("录音目录不可用");
            return false;
        }
        // The timestamp gives each recording its own file, so earlier recordings are not
        // overwritten.
        mRcdFilePath = dir + File.separator + "REC_" + System.currentTimeMillis() + ".amr";
        try {
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, encoder, output file, then
            // prepare() and start().
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mRcdFilePath);
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (Exception e) {
            LogUtil.e("start record Exception", e);
            // The recorder is released on failure, but mRcdFilePath still names the attempted
            // file.
            release();
            return false;
        }
    }

    public void stop() {
        if (mRecorder != null) {
            try {
                // If stop() throws, e.g. when nothing has been recorded yet, the recorder is still
                // released and the exception reaches the caller.
                mRecorder.stop();
            } finally {
                release();
            }
        }
    }

    public String getRcdFilePath() {
        return mRcdFilePath;
    }

    public void deleteFile() {
        if (mRcdFilePath != null) {
            File file = new File(mRcdFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void release() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
    }
}
