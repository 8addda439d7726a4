package com.evtevia.jysoft.powermonitor.component;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView列表项间距：每项左右各留leftRight像素，上下各留topBottom像素
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int leftRight;
    private int topBottom;

    public SpaceItemDecoration(int leftRight, int topBottom) {
        this.leftRight = leftRight;
        this.topBottom = topBottom;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each item adds its own offsets, so the gap between neighbours is doubled. For example,
        // topBottom 8 gives 16px between rows, but only 8px at the list ends.
        outRect.set(leftRight, topBottom, leftRight, topBottom);
    }
}
