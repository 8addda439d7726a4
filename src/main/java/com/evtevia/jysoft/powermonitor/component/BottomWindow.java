/*
 * Wraps a Dialog so that subclasses can show a layout as a full-width pop-up with a slide-in
 * animation that closes when touched outside. setContentView inflates the layout and sets the
 * window's position, width and animation. getContentView returns null until it has been called.
 * show and dismiss pass straight through to the dialog.
 */
package com.evtevia.jysoft.powermonitor.component;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.util.AndroidUtil;

/*
 * 描述：底部弹出的“窗口”，可以作为多种选项窗口的基类
 * 
 * 
 */

public class BottomWindow {
    protected Activity mActivity = null;
    private Dialog mDialog = null;
    private View contentView = null;

    public interface OnSelectListener {
        public void onSelected(String optinStr);
    }

    public BottomWindow(Activity context) {
        mActivity = context;
        mDialog = new Dialog(mActivity, R.style.transparentFrameWindowStyle);
    }

    /**
     * Inflates the given layout at once, so getContentView is usable right after construction.
     */
    public BottomWindow(Activity context, int resource) {
        this(context);
        this.setContentView(resource);
    }

    public void setContentView(int resource) {
        if (mDialog != null) {
            // The layout is inflated with no parent, and its width and height come from the
            // LayoutParams passed next: full width, content height.
            contentView = mActivity.getLayoutInflater().inflate(
                    resource, null);
            mDialog.setContentView(contentView, new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            Window window = mDialog.getWindow(); // 得到对话框的窗口
            window.setWindowAnimations(R.style.bottom_menu_windown_animstyle); // 设置窗口弹出动画
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.x = 0;
            // x is 0, and y and the width come from AndroidUtil.getDeviceSize, read on each call,
            // so the placement follows the screen size at the time the layout is set.
            wl.y = AndroidUtil.getDeviceSize(mActivity).y;
            // 设置显示位置按宽度填充屏幕
            wl.width = AndroidUtil.getDeviceSize(mActivity).x;
            // Applies the edited attributes to the dialog's window. Without this, the position and
            // width changes above would not take effect.
            mDialog.onWindowAttributesChanged(wl);
            // 设置点击外围可取消
            mDialog.setCanceledOnTouchOutside(true);
        }
    }

    public View getContentView() {
        return contentView;
    }

    public void show() {
        if (mDialog != null) {
            mDialog.show();
        }
    }

    public void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
