package com.evtevia.jysoft.powermonitor.activity;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

import com.evtevia.jysoft.powermonitor.base.util.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * 对话框按钮处理：点击按钮后不自动关闭对话框，由按钮的监听校验通过后自行dismiss。
 * 须在create()之后、show()之前调用。
 */
public class NoDismissButtonHandler extends Handler {
    /**
     * Held weakly so the handler does not keep the dialog alive. If the dialog has been collected,
     * the listener receives null.
     */
    private WeakReference<DialogInterface> mDialog;

    private NoDismissButtonHandler(DialogInterface dialog) {
        mDialog = new WeakReference<DialogInterface>(dialog);
    }

    @Override
    public void handleMessage(Message msg) {
        // Button clicks arrive with what set to the button id and obj set to its listener. The
        // dismiss message falls through to default and is dropped, which keeps the dialog open.
        switch (msg.what) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEGATIVE:
            case DialogInterface.BUTTON_NEUTRAL:
                ((DialogInterface.OnClickListener) msg.obj).onClick(mDialog.get(), msg.what);
                break;
            default:
                //不处理关闭对话框的消息
                break;
        }
    }

    public static void setNoDismissHandler(AlertDialog dialog) {
        try {
            // Private fields are looked up by name. If the lookup throws, the exception is only
            // logged and the dialog keeps its normal close-on-click behaviour.
            Field alertField = AlertDialog.class.getDeclaredField("mAlert");
            alertField.setAccessible(true);
            Object alertController = alertField.get(dialog);
            Field handlerField = alertController.getClass().getDeclaredField("mHandler");
            handlerField.setAccessible(true);
            handlerField.set(alertController, new NoDismissButtonHandler(dialog));
        } catch (Exception e) {
            LogUtil.e("setNoDismissHandler", e);
        }
    }
}
