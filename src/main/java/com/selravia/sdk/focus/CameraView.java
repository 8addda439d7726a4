package com.selravia.sdk.focus;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * 摄像头预览视图，点击画面时对焦
 */
public class CameraView extends SurfaceView {
	private Camera camera;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置正在预览的摄像头，关闭时传null
	 */
	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Local copy, so a setCamera(null) between the check and the call can't cause a
		// NullPointerException.
		Camera c = camera;
		if (c != null && event.getAction() == MotionEvent.ACTION_UP) {
			try {
				c.autoFocus(null);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
