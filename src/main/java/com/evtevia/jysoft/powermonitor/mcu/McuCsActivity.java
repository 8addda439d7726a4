/*
 * Camera-control screen built on McuCsBaseActivity. It has the same controls as the other camera
 * screen, but it sends single integer codes to onTurn. onCreate inflates the layout, wires the
 * views, and then calls initMcu and initLogin in that order. The joystick sends codes 0 to 3, the
 * zoom buttons send 4 and 5, and releasing the stick calls stopTrun. The talk checkbox passes its
 * new state and the checkbox itself to talk. The larger row areas forward their taps to the small
 * controls.
 */
package com.evtevia.jysoft.powermonitor.mcu;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.evtevia.jysoft.powermonitor.R;

public class McuCsActivity extends McuCsBaseActivity implements View.OnClickListener {


    /**
     * Public, so code outside this class can read or set the talk state directly.
     */
    public CheckBox cbTalk;
    private ImageView ivZoomIn;
    private ImageView ivZoomOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before initView looks up views in it.
        initLayout(R.layout.activity_mcu_demo,this);
        initView();
        initMcu();
        initLogin();
    }

    private void initView(){
        // 工具栏
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("视频监控");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RockerView rockerViewLeft = (RockerView) findViewById(R.id.rockerView_left);
        // The callback mode and the four-direction, 45-degree-rotated direction mode decide which
        // direction events reach getDirection below.
        rockerViewLeft.setCallBackMode(RockerView.CallBackMode.CALL_BACK_MODE_STATE_CHANGE);
        rockerViewLeft.setOnShakeListener(RockerView.DirectionMode.DIRECTION_4_ROTATE_45,
                new RockerView.OnShakeListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void direction(RockerView.Direction direction) {
                        getDirection(direction);

                    }

                    @Override
                    public void onFinish() {
                        // Releasing the stick calls stopTrun instead of sending a turn code.
                        stopTrun();
                    }
                });

        cbTalk = (CheckBox) findViewById(R.id.cb_talk);
        cbTalk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The checkbox is passed along with its state, so talk can change or read it.
                talk(isChecked,cbTalk);
            }
        });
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

    }
    // 控制云台摇杆监听
    private String getDirection(RockerView.Direction direction) {
        String message = null;
        switch (direction) {
            case DIRECTION_LEFT:
                onTurn(2);
                break;
            case DIRECTION_RIGHT:
                onTurn(3);
                break;
            case DIRECTION_UP:
                onTurn(1);
                break;
            case DIRECTION_DOWN:
                onTurn(0);
                break;
        }
        return message;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_zoom_in:
                // Zoom in and out continue the code sequence with 4 and 5, in the same onTurn call
                // the joystick uses.
                onTurn(4);
                break;
            case R.id.iv_zoom_out:
                onTurn(5);
                break;
            case R.id.iv_photograph:
                snapshot();
                break;
            case R.id.iv_camera:
                record();
                break;
            case R.id.rl_talk:
                // Toggling the checkbox fires its change listener, so tapping the row starts or
                // stops talk exactly as tapping the checkbox does.
                if (!cbTalk.isChecked()){
                    cbTalk.setChecked(true);
                }else {
                    cbTalk.setChecked(false);
                }
                break;
            case R.id.rl_zoom_in:
                // performClick sends the row tap back into this method with the icon's id.
                ivZoomIn.performClick();
                break;
            case R.id.rl_zoom_out:
                ivZoomOut.performClick();
                break;
        }
    }
}
