package com.evtevia.jysoft.powermonitor.fragment;

import android.os.Bundle;
import android.view.View;

import com.evtevia.jysoft.powermonitor.base.BaseFragment;

/**
 * 懒加载Fragment（用于ViewPager）：视图创建后，第一次对用户可见时回调 onFragmentFirstVisible，
 * 每次可见状态变化时回调 onFragmentVisibleChange
 */
public class LazyLoadFragment extends BaseFragment {
    private boolean isFirstVisible = true;
    private boolean isFragmentVisible = false;
    private View rootView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint that arrives before the view exists is not lost: onViewCreated reads
        // getUserVisibleHint() and sends the same callbacks.
        if (rootView == null) {
            return;
        }
        if (isVisibleToUser) {
            if (isFirstVisible) {
                isFirstVisible = false;
                onFragmentFirstVisible();
            }
            isFragmentVisible = true;
            onFragmentVisibleChange(true);
        } else if (isFragmentVisible) {
            isFragmentVisible = false;
            onFragmentVisibleChange(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView is kept from the first onViewCreated only, so a later view for the same
        // instance does not repeat these callbacks.
        if (rootView == null) {
            rootView = view;
            if (getUserVisibleHint()) {
                if (isFirstVisible) {
                    isFirstVisible = false;
                    onFragmentFirstVisible();
                }
                isFragmentVisible = true;
                onFragmentVisibleChange(true);
            }
        }
    }

    /**
     * 第一次对用户可见
     */
    protected void onFragmentFirstVisible() {
    }

    /**
     * 可见状态变化
     */
    protected void onFragmentVisibleChange(boolean isVisible) {
    }
}
