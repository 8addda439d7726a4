package com.evtevia.jysoft.powermonitor.base.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 对话框工具
 */
public class DialogHelper {

    /**
     * 等待对话框
     */
    public static ProgressDialog getWaitDialog(Context context, String message) {
        // Only configures the dialog; the caller shows and dismisses it. Indeterminate, so it
        // shows a spinner with no progress value.
        ProgressDialog waitDialog = new ProgressDialog(context);
        waitDialog.setIndeterminate(true);
        waitDialog.setMessage(message);
        return waitDialog;
    }

    /**
     * Returns a builder, not a dialog: callers add to it and call show(). The context should be an
     * Activity, because showing a window needs its token.
     */
    public static AlertDialog.Builder getDialog(Context context) {
        return new AlertDialog.Builder(context);
    }

    public static AlertDialog.Builder getMessageDialog(Context context, String message,
                                                       DialogInterface.OnClickListener onClickListener) {
        return getMessageDialog(context, message, "确定", onClickListener);
    }

    public static AlertDialog.Builder getMessageDialog(Context context, String message, String buttonText,
                                                       DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = getDialog(context);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText, onClickListener);
        return builder;
    }

    public static AlertDialog.Builder getConfirmDialog(Context context, String message,
                                                       DialogInterface.OnClickListener onClickListener) {
        // With a null cancel listener, tapping "取消" still closes the dialog and does nothing else.
        return getConfirmDialog(context, message, "确定", onClickListener, "取消", null);
    }

    public static AlertDialog.Builder getConfirmDialog(Context context, String message,
                                                       String okText, DialogInterface.OnClickListener okListener,
                                                       String cancelText, DialogInterface.OnClickListener cancelListener) {
        AlertDialog.Builder builder = getDialog(context);
        builder.setMessage(message);
        builder.setPositiveButton(okText, okListener);
        builder.setNegativeButton(cancelText, cancelListener);
        return builder;
    }

    /**
     * 列表选择对话框
     * @param showCancel 是否显示“取消”按钮
     */
    public static AlertDialog.Builder getSelectDialog(Context context, String[] items,
                                                      DialogInterface.OnClickListener onClickListener, boolean showCancel) {
        AlertDialog.Builder builder = getDialog(context);
        // Tapping an item passes its index in items to onClickListener and closes the dialog.
        builder.setItems(items, onClickListener);
        if (showCancel) {
            builder.setNegativeButton("取消", null);
        }
        return builder;
    }
}
