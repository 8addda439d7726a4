/*
 * Screen for one live camera session, built on McuBaseActivity. onCreate inflates the layout,
 * wires the controls, and then calls initMcu and onLogin in that order. The joystick sends onTurn
 * calls with the flag true while it is held and onTurn(0, true) when it is released. The zoom
 * buttons use onTurn with false, the photo and camera icons call snapshot and record, and the talk
 * checkbox starts or stops talk. Each larger row area forwards its tap to the matching small
 * control, so both touch targets run the same code.
 */
package com.evtevia.jysoft.powermonitor.mcu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.evtevia.jysoft.powermonitor.R;

public class McuActivity extends McuBaseActivity implements View.OnClickListener{

    private CheckBox cbTalk;
    private ImageView ivZoomIn;
    private ImageView ivZoomOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is installed before initView, because initView looks up views in it.
        initLayout(R.layout.layout_mcu,this);
        initView();
        // The base class is set up before onLogin is called.
        initMcu();
        onLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        // 工具栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("视频监控");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        RockerView rockerViewLeft = (RockerView) findViewById(R.id.rockerView_left);
        // State-change mode together with the four-direction, 45-degree-rotated mode sets how
        // often and in which directions the listener below is called.
        rockerViewLeft.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerViewLeft.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45,
                new RockerView.OnShakeListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void direction(RockerView.Direction direction) {
                        // The text label that getDirection returns is not used here; only the
                        // onTurn calls it makes have an effect.
                        getDirection(direction);

                    }

                    @Override
                    public void onFinish() {
                        // Releasing the stick sends value 0 with the joystick flag.
                        onTurn(0, true);
                    }
                });

        cbTalk = (CheckBox) findViewById(R.id.cb_talk);
        ImageView ivPhotograph = (ImageView) findViewById(R.id.iv_photograph);
        ImageView ivCamera = (ImageView) findViewById(R.id.iv_camera);
        ivZoomIn = (ImageView) findViewById(R.id.iv_zoom_in);
        ivZoomOut = (ImageView) findViewById(R.id.iv_zoom_out);

        View rlTalk = findViewById(R.id.rl_talk);
        rlTalk.setOnClickListener(this);
        View rlZoomIn = findViewById(R.id.rl_zoom_in);
        rlZoomIn.setOnClickListener(this);
        View rlZoomOut = findViewById(R.id.rl_zoom_out);
        rlZoomOut.setOnClickListener(this);
        ivPhotograph.setOnClickListener(this);
        ivCamera.setOnClickListener(this);
        ivZoomIn.setOnClickListener(this);
        ivZoomOut.setOnClickListener(this);
        // All talk start and stop goes through this listener, whether the user taps the checkbox
        // or the row, because the row handler only flips the checked state.
        cbTalk.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    onTalk();
                } else {
                    stopTalk();
                }
            }
        });

    }

    // 控制云台摇杆监听
    private String getDirection(RockerView.Direction direction) {
        String message = null;
        switch (direction) {
            case DIRECTION_LEFT:
                message = "左";
                onTurn(-2, true);
                break;
            case DIRECTION_RIGHT:
                message = "右";
                onTurn(2, true);
                break;
            case DIRECTION_UP:
                message = "上";
                onTurn(-1, true);
                break;
            case DIRECTION_DOWN:
                message = "下";
                onTurn(1, true);
                break;
            case DIRECTION_UP_LEFT:
                message = "左上";
                break;
            case DIRECTION_UP_RIGHT:
                message = "右上";
                break;
            case DIRECTION_DOWN_LEFT:
                message = "左下";
                break;
            case DIRECTION_DOWN_RIGHT:
                message = "右下";
                break;
        }
        return message;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Zoom uses the same -1 and 1 values as up and down, but with false as the second
            // argument.
            case R.id.iv_zoom_in:
                onTurn(-1,false);
                break;
            case R.id.iv_zoom_out:
                onTurn(1,false);
                break;
            case R.id.iv_photograph:
                snapshot();
                break;
            case R.id.iv_camera:
                record();
                break;
            case R.id.rl_talk:
                // Flipping the checkbox fires its change listener, which then calls onTalk or
                // stopTalk.
                if (!cbTalk.isChecked()) {
                    cbTalk.setChecked(true);
                } else {
                    cbTalk.setChecked(false);
                }
                break;
            case R.id.rl_zoom_in:
                // performClick sends the row tap through this same onClick with the icon's id, so
                // the zoom code lives in one place.
                ivZoomIn.performClick();
                break;
            case R.id.rl_zoom_out:
                ivZoomOut.performClick();
                break;
        }
    }

    @Override
    public void talkError() {
        super.talkError();
    }
}
