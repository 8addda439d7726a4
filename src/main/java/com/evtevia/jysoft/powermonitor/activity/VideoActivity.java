package com.evtevia.jysoft.powermonitor.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseActivity;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;
import com.evtevia.jysoft.powermonitor.util.UrlUtil;

/**
 * 播放视频：fileType 1 时fileName为本地路径，2 时为服务端文件名
 */
public class VideoActivity extends BaseActivity {

    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = (VideoView) findViewById(R.id.video_view);

        // Defaults to 1, so any value other than 2, including a missing extra, is treated as a
        // local path.
        int fileType = getIntent().getIntExtra("fileType", 1);
        String fileName = getIntent().getStringExtra("fileName");
        if (TextUtils.isEmpty(fileName)) {
            ToastUtil.showToast("视频文件不存在");
            finish();
            return;
        }
        String videoPath = fileType == 2 ? UrlUtil.getFullUrl(fileName) : fileName;
        LogUtil.d("播放视频:" + videoPath);

        videoView.setMediaController(new MediaController(this));
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                ToastUtil.showToast("视频无法播放");
                finish();
                // Returning true marks the error as handled, so the player shows no error dialog
                // of its own and does not call its completion listener.
                return true;
            }
        });
        if (fileType == 2) {
            videoView.setVideoURI(Uri.parse(videoPath));
        } else {
            videoView.setVideoPath(videoPath);
        }
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen is destroyed.
        videoView.stopPlayback();
    }
}
