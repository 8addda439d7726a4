package com.melraro.va;

import android.view.Surface;
import android.view.ViewGroup;

/**
 * A view that VAHelper renders video into. The scale mode (VAHelper.SCALE_MODE_*) and the video
 * size decide how the view measures itself.
 */
public interface TSRenderView {

    byte getScaleMode();

    void setScaleMode(byte mode);

    Surface getSurface();

    /**
     * In TSTextureView this only stores the size. requestLayout is needed for the view to
     * re-measure.
     */
    void setVideoSize(int width, int height);

    ViewGroup.LayoutParams getLayoutParams();

    void requestLayout();
}
