package com.evtevia.jysoft.powermonitor.component;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * 单选组：和RadioGroup一样同一时间只选中一个RadioButton，但RadioButton可以放在任意层级的子布局里
 */
public class RadioGroupEx extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(RadioGroupEx group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    private boolean protectFromCheckedChange = false;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // This skips changes made by setButtonChecked, and also unchecks. Only a new check
            // updates the group.
            if (protectFromCheckedChange || !isChecked) {
                return;
            }
            // An id is needed because the group records and finds the checked button by id.
            if (buttonView.getId() == View.NO_ID) {
                buttonView.setId(ViewCompat.generateViewId());
            }
            // Unchecking the previous button keeps at most one checked.
            if (checkedId != View.NO_ID && checkedId != buttonView.getId()) {
                setButtonChecked(checkedId, false);
            }
            setCheckedId(buttonView.getId());
        }
    };

    public RadioGroupEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // This runs on every child added to the group, including children inflated from XML.
        // Buttons added later inside a nested layout are not hooked up.
        attachButtons(child);
    }

    /**
     * 给子树里的每个RadioButton挂上监听；已选中的按钮成为当前选中项，其余的取消选中
     */
    private void attachButtons(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            if (button.getId() == View.NO_ID) {
                button.setId(ViewCompat.generateViewId());
            }
            if (button.isChecked()) {
                if (checkedId != View.NO_ID && checkedId != button.getId()) {
                    setButtonChecked(checkedId, false);
                }
                setCheckedId(button.getId());
            }
            // This replaces any checked-change listener the button already had.
            button.setOnCheckedChangeListener(childListener);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                attachButtons(group.getChildAt(i));
            }
        }
    }

    private void setButtonChecked(int id, boolean checked) {
        // findViewById searches the whole subtree, so nested buttons are found.
        View view = findViewById(id);
        if (view instanceof RadioButton) {
            // The flag makes childListener ignore this programmatic change.
            protectFromCheckedChange = true;
            ((RadioButton) view).setChecked(checked);
            protectFromCheckedChange = false;
        }
    }

    private void setCheckedId(int id) {
        checkedId = id;
        if (onCheckedChangeListener != null) {
            // This also fires when a button that is already checked gets attached.
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }
}
