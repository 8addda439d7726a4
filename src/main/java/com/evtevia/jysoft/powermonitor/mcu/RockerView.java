package com.evtevia.jysoft.powermonitor.mcu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 方向摇杆（云台控制）：按住中间的摇杆拖动，按拖动方向回调OnShakeListener，松手后摇杆回中并回调onFinish
 */
public class RockerView extends View {
    /** 默认尺寸(dp) */
    private static final int DEFAULT_SIZE = 150;
    /** 摇杆半径占区域半径的比例 */
    private static final float ROCKER_SCALE = 0.35f;
    /** 拖动距离小于区域半径的这个比例时不算方向 */
    private static final float DEAD_ZONE_SCALE = 0.25f;

    /** 回调方式 */
    public enum CallBackMode {
        /** 方向改变时才回调 */
        CALL_BACK_MODE_STATE_CHANGE
    }

    /** 方向划分方式 */
    public enum DirectionMode {
        /** 上下左右四个方向，分界线在45°斜线上 */
        DIRECTION_4_ROTATE_45
    }

    /** 方向 */
    public enum Direction {
        DIRECTION_LEFT,
        DIRECTION_RIGHT,
        DIRECTION_UP,
        DIRECTION_DOWN,
        DIRECTION_UP_LEFT,
        DIRECTION_UP_RIGHT,
        DIRECTION_DOWN_LEFT,
        DIRECTION_DOWN_RIGHT
    }

    public interface OnShakeListener {
        /** 开始拖动 */
        void onStart();

        /** 拖动方向 */
        void direction(Direction direction);

        /** 松手 */
        void onFinish();
    }

    private Paint areaPaint;
    private Paint rockerPaint;
    private float centerX;
    private float centerY;
    private float rockerX;
    private float rockerY;
    private float areaRadius;
    private float rockerRadius;
    private boolean isTouching = false;

    private CallBackMode callBackMode = null;
    private DirectionMode directionMode = DirectionMode.DIRECTION_4_ROTATE_45;
    private OnShakeListener onShakeListener;
    private Direction lastDirection = null;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(0x55000000);
        rockerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        rockerPaint.setColor(0xCCFFFFFF);
    }

    /**
     * Null, the default, means no filtering: every move outside the dead zone calls direction(),
     * even when the direction has not changed.
     */
    public void setCallBackMode(CallBackMode mode) {
        this.callBackMode = mode;
    }

    /**
     * A null mode makes getDirection return null, so no direction() callbacks are made; onStart
     * and onFinish still fire.
     */
    public void setOnShakeListener(DirectionMode mode, OnShakeListener listener) {
        this.directionMode = mode;
        this.onShakeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE,
                getResources().getDisplayMetrics());
        // When the size is wrap_content the view is 150dp; an exact or at-most size from the
        // parent takes priority.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        // The area is a circle set by the shorter side, so a view that is not square leaves unused
        // margins on the longer side.
        areaRadius = Math.min(w, h) / 2f;
        rockerRadius = areaRadius * ROCKER_SCALE;
        // The rocker is re-centred on every resize, even during a drag.
        rockerX = centerX;
        rockerY = centerY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(centerX, centerY, areaRadius, areaPaint);
        canvas.drawCircle(rockerX, rockerY, rockerRadius, rockerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float dx = event.getX() - centerX;
                float dy = event.getY() - centerY;
                // A touch that starts outside the area circle is refused, so the rest of that
                // gesture is not delivered here.
                if (dx * dx + dy * dy > areaRadius * areaRadius) {
                    return false;
                }
                isTouching = true;
                // This reset makes the first direction after a new press always fire, even if it
                // matches the previous gesture's last direction.
                lastDirection = null;
                if (getParent() != null) {
                    // This stops a scrolling parent from taking over the drag and cancelling it.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (onShakeListener != null) {
                    onShakeListener.onStart();
                }
                moveRocker(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (isTouching) {
                    moveRocker(event.getX(), event.getY());
                }
                // Moves are only claimed for a gesture whose DOWN this view accepted.
                return isTouching;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isTouching) {
                    isTouching = false;
                    lastDirection = null;
                    rockerX = centerX;
                    rockerY = centerY;
                    invalidate();
                    if (onShakeListener != null) {
                        onShakeListener.onFinish();
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 摇杆跟随手指（不超出区域），再按拖动方向回调
     */
    private void moveRocker(float x, float y) {
        float dx = x - centerX;
        float dy = y - centerY;
        // The direction and the dead zone use the unclamped finger position, not the drawn rocker
        // position.
        double distance = Math.sqrt(dx * dx + dy * dy);
        // The rocker's centre may move only this far, so the whole rocker stays inside the area.
        // For example, an area radius of 100 gives a rocker radius of 35 and a maximum distance of
        // 65.
        float maxDistance = areaRadius - rockerRadius;
        // The distance > 0 check prevents a 0/0 scale when the area radius is zero.
        if (distance > maxDistance && distance > 0) {
            float scale = (float) (maxDistance / distance);
            rockerX = centerX + dx * scale;
            rockerY = centerY + dy * scale;
        } else {
            rockerX = x;
            rockerY = y;
        }
        invalidate();

        // For example, with an area radius of 100px, any drag shorter than 25px counts as no
        // direction.
        if (distance < areaRadius * DEAD_ZONE_SCALE) {
            // 回到中间死区：重新开始判断，下次进入某方向时再回调
            lastDirection = null;
            return;
        }
        // 屏幕坐标y向下，角度从右方顺时针0~360
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        Direction direction = getDirection(angle);
        if (direction == null) {
            return;
        }
        // Only the state-change mode suppresses repeats.
        if (callBackMode == CallBackMode.CALL_BACK_MODE_STATE_CHANGE && direction == lastDirection) {
            return;
        }
        lastDirection = direction;
        if (onShakeListener != null) {
            onShakeListener.direction(direction);
        }
    }

    private Direction getDirection(double angle) {
        if (directionMode == DirectionMode.DIRECTION_4_ROTATE_45) {
            // Each lower bound is inclusive. For example, 45° is DOWN, while anything at or above
            // 315° or below 45° falls through to RIGHT. This mode returns only the four straight
            // directions.
            if (angle >= 45 && angle < 135) {
                return Direction.DIRECTION_DOWN;
            } else if (angle >= 135 && angle < 225) {
                return Direction.DIRECTION_LEFT;
            } else if (angle >= 225 && angle < 315) {
                return Direction.DIRECTION_UP;
            }
            return Direction.DIRECTION_RIGHT;
        }
        return null;
    }
}
