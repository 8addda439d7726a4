package com.melraro.va.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.client.MCHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The PTZ pane of the live video screen: holding a direction button turns the camera of the
 * resource set by setChannel, releasing it stops the turn. The current move is shown in the
 * description view the screen hands in.
 */
public class PTZCtrlPaneFragment extends Fragment {

    private static final String[] TURNS = {"C_PTZ_StartTurnUp", "C_PTZ_StartTurnDown",
            "C_PTZ_StartTurnLeft", "C_PTZ_StartTurnRight"};
    private static final String[] LABELS = {"上", "下", "左", "右"};

    private TSChannel mChannel;
    private MCHelper.ResInfo mResInfo;
    private TextView mDescription;
    private LinearLayout mPresetContainer;
    private int mPresetVisibility = View.VISIBLE;
    /** Sends the turns and stops one at a time, in the order of the touches. */
    private final ExecutorService mCommands = Executors.newSingleThreadExecutor();

    public void setChannel(TSChannel channel, MCHelper.ResInfo resInfo) {
        mChannel = channel;
        mResInfo = resInfo;
    }

    public void setDescription(TextView description) {
        mDescription = description;
    }

    public void setPresetContainerVisibility(int visibility) {
        mPresetVisibility = visibility;
        if (mPresetContainer != null) {
            mPresetContainer.setVisibility(visibility);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout pane = new LinearLayout(getActivity());
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.setGravity(Gravity.CENTER);
        LinearLayout turns = new LinearLayout(getActivity());
        turns.setGravity(Gravity.CENTER);
        for (int i = 0; i < TURNS.length; i++) {
            Button b = new Button(getActivity());
            b.setText(LABELS[i]);
            final int which = i;
            b.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        turn(which);
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        turn(-1);
                    }
                    return false;
                }
            });
            turns.addView(b);
        }
        pane.addView(turns);
        mPresetContainer = new LinearLayout(getActivity());
        mPresetContainer.setVisibility(mPresetVisibility);
        pane.addView(mPresetContainer);
        return pane;
    }

    /**
     * which indexes TURNS; -1 stops the turn.
     */
    private void turn(final int which) {
        final TSChannel channel = mChannel;
        final MCHelper.ResInfo ri = mResInfo;
        if (channel == null || ri == null) {
            return;
        }
        if (mDescription != null) {
            mDescription.setText(which < 0 ? "" : LABELS[which]);
        }
        mCommands.execute(new Runnable() {
            @Override
            public void run() {
                if (which >= 0) {
                    MCHelper.turnPTZ(channel, ri.getPuid(), ri.getIdx(), TURNS[which]);
                } else if (channel instanceof MC) {
                    MCHelper.turnPTZ((MC) channel, ri.getPuid(), ri.getIdx(), 0, 0);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCommands.shutdown();
    }
}
