package com.melraro.va;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;

/**
 * A TextureView that VAHelper can render into. It keeps a Surface for its SurfaceTexture while
 * that is available, passes the texture events on to the registered listeners, and measures
 * itself to the video's aspect ratio according to the scale mode.
 */
public class TSTextureView extends TextureView implements TSRenderView {

    /**
     * A SurfaceTextureListener whose methods do nothing; override the ones needed.
     */
    public static class SurfaceTextureListenerAdapter implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        /**
         * Returning true lets the texture be released. A subclass returns false to keep it.
         */
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    private final ArrayList<SurfaceTextureListenerAdapter> mListeners = new ArrayList<SurfaceTextureListenerAdapter>();
    private Surface mSurface;
    /**
     * Fix-height is the default until setScaleMode is called.
     */
    private byte mScaleMode = VAHelper.SCALE_MODE_FIX_HEIGHT;
    private int mVideoWidth;
    private int mVideoHeight;

    private final SurfaceTextureListener mSurfaceTextureListener = new SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A new Surface is made for each texture and released in onSurfaceTextureDestroyed.
            mSurface = new Surface(surface);
            // The loop iterates a copy, so a listener may register another during the callback
            // without a ConcurrentModificationException.
            for (SurfaceTextureListenerAdapter l : new ArrayList<SurfaceTextureListenerAdapter>(mListeners)) {
                l.onSurfaceTextureAvailable(surface, width, height);
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            for (SurfaceTextureListenerAdapter l : new ArrayList<SurfaceTextureListenerAdapter>(mListeners)) {
                l.onSurfaceTextureSizeChanged(surface, width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The texture is released only if every listener agrees; the listeners (which stop
            // rendering) run before the surface goes away.
            boolean release = true;
            for (SurfaceTextureListenerAdapter l : new ArrayList<SurfaceTextureListenerAdapter>(mListeners)) {
                // The non-short-circuit &= calls every listener even after one has returned false.
                release &= l.onSurfaceTextureDestroyed(surface);
            }
            if (mSurface != null) {
                // The Surface is released whatever the listeners answered, so getSurface returns
                // null afterwards even if the texture is kept.
                mSurface.release();
                mSurface = null;
            }
            return release;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            for (SurfaceTextureListenerAdapter l : new ArrayList<SurfaceTextureListenerAdapter>(mListeners)) {
                l.onSurfaceTextureUpdated(surface);
            }
        }
    };

    public TSTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This installs the internal dispatcher. Other code joins through
        // registerSurfaceTextureListener.
        super.setSurfaceTextureListener(mSurfaceTextureListener);
    }

    public void registerSurfaceTextureListener(SurfaceTextureListenerAdapter listener) {
        mListeners.add(listener);
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public byte getScaleMode() {
        return mScaleMode;
    }

    @Override
    public void setScaleMode(byte mode) {
        mScaleMode = mode;
    }

    @Override
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    /**
     * Fix-width keeps the measured width and derives the height from the video's aspect ratio,
     * fix-height the other way round; fill-window (or an unknown video size) takes the space
     * offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first, so getMeasuredWidth and getMeasuredHeight hold the offered
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            if (mScaleMode == VAHelper.SCALE_MODE_FIX_WIDTH) {
                // The long math keeps width * mVideoHeight from overflowing. Width 1080 with
                // 1920x1080 video gives height 607.
                height = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else if (mScaleMode == VAHelper.SCALE_MODE_FIX_HEIGHT) {
                // Height 1080 with 1280x720 video gives width 1920.
                width = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
            setMeasuredDimension(width, height);
        }
    }
}
