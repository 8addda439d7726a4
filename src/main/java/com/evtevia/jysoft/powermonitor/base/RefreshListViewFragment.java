/*
 * Base fragment for a pull-to-refresh RecyclerView list that loads data page by page. onCreateView
 * inflates the subclass layout, wires the swipe layout, list, error layout and adapter, and then
 * calls the subclass initView. The subclass fetches data in requestData, and mHandler turns
 * messages whose what is a REQUEST_ code into the success or error handlers. Those handlers set
 * the adapter footer state, replace or append rows, stop the spinner and clear the in-flight
 * flags. loadLatestState and loadMoreState are shared flags that stop a second refresh or page
 * request from starting while one is pending.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.component.EmptyLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 类名：RefreshListViewFragment
 * 描述：带有下拉刷新控件的ListView加载Fragment
 */
public abstract class RefreshListViewFragment<T> extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Values for loadMoreState and loadLatestState; STATE_LOADMORE blocks the scroll listener from
	 * asking for another page, and STATE_REFRESH blocks onRefresh.
	 */
	protected static final int STATE_NONE = 0;//初始
	protected static final int STATE_REFRESH = 1;//正在刷新
	protected static final int STATE_LOADMORE = 2;//正在加载更多

	/**
	 * Used both as the reqType given to requestData and as the Message.what values that mHandler
	 * switches on.
	 */
	protected static final int REQUEST_LATEST = 1;//刷新数据
	protected static final int REQUEST_LASTPAGE = 2;//加载更多

	/**
	 * Treated as a refresh that replaces the rows, but it neither stops the spinner nor resets
	 * loadLatestState.
	 */
	protected static final int REQUEST_INIT = 3;//初始加载首页数据,用于自动滚定的情况
	/**
	 * For this message, arg1 carries the request type that failed.
	 */
	protected static final int REQUEST_ERROR = -1;

	protected RecyclerView mListView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	protected LinearLayoutManager mLayoutManager;

	protected ListBaseAdapter<T> mAdapter;

	protected int loadMoreState = STATE_NONE;
	protected int loadLatestState = STATE_NONE;

	protected EmptyLayout mErrorLayout;

	protected abstract int getLayoutRes();

	protected abstract int getRefreshLayout();

	protected abstract int getListView();

	protected abstract int getErrorLayout();

	protected abstract int getPageCount();

	protected abstract ListBaseAdapter<T> createListViewAdapter();

	/**
	 * The bottom item's create time is the sinceId for the next page; the first item's modify time
	 * is the sinceId for a refresh.
	 */
	protected abstract long getItemCreateTime(T item);

	protected abstract long getItemModifyTime(T item);

	/**
	 * Each call in this class passes getPageCount() as itemCount; a retry from the error layout
	 * passes sinceId 0.
	 */
	protected abstract void requestData(int reqType, long sinceId, int itemCount);

	protected abstract void initView(View rootView);

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(getLayoutRes(), null);
		// initListView runs first so that mListView, mAdapter and mErrorLayout are already set
		// when the subclass initView runs.
		initListView(view);
		initView(view);
		return view;
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so
	 * every data callback runs on that thread.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REQUEST_ERROR:
					executeOnLoadDataError(msg.arg1);
					executeOnLoadFinish();
					break;
				case REQUEST_LATEST://刷新
					List<T> dataLatest = null;
					// A null payload becomes an empty list, so a refresh with no data ends in
					// STATE_EMPTY_ITEM.
					if (msg.obj == null) {
						dataLatest = new ArrayList<>();
					} else {
						dataLatest = (List<T>) msg.obj;
					}
					// The list scrolls to the top unless arg1 is -100.
					executeOnLoadDataSuccess(dataLatest, REQUEST_LATEST, msg.arg1 != -100, false);
					executeOnLoadFinish();
					loadLatestState = STATE_NONE;
					break;
				case REQUEST_LASTPAGE://添加更多
					List<T> dataMore = null;
					if (msg.obj == null) {
						dataMore = new ArrayList<>();
					} else {
						dataMore = (List<T>) msg.obj;
					}
					// arg1 equal to 1 sets forceLoadMore, which keeps paging open even after a
					// short page.
					executeOnLoadDataSuccess(dataMore, REQUEST_LASTPAGE, false, msg.arg1 == 1);
					executeOnLoadFinish();
					loadMoreState = STATE_NONE;
					break;
				case REQUEST_INIT:
				    List<T> dataInit = null;
					if (msg.obj == null) {
						dataInit = new ArrayList<>();
					} else {
						dataInit = (List<T>) msg.obj;
					}
					// Passing REQUEST_LATEST makes the initial data replace the adapter contents.
					executeOnLoadDataSuccess(dataInit, REQUEST_LATEST, msg.arg1 != -100, false);
				    break;
			}
		}
	};

	private void initListView(View rootView) {
		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(getRefreshLayout());
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1,
				R.color.swiperefresh_color2, R.color.swiperefresh_color3,
				R.color.swiperefresh_color4);
		mListView = (RecyclerView) rootView.findViewById(getListView());
		//设置固定大小
		mListView.setHasFixedSize(true);
		//创建线性布局
		mLayoutManager = new LinearLayoutManager(getActivity());
		//给RecyclerView设置布局管理器
		mListView.setLayoutManager(mLayoutManager);
		//设置增加或删除条目的动画
		mListView.setItemAnimator(new DefaultItemAnimator());
		mErrorLayout = (EmptyLayout) rootView.findViewById(getErrorLayout());
		mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Only an idle scroll over a non-empty adapter with no page request pending is
				// checked.
				if (newState == RecyclerView.SCROLL_STATE_IDLE
						&& mAdapter != null
						&& mAdapter.getItemCount() != 0
						&& loadMoreState != STATE_LOADMORE) {
					//是否已滚动到最后一个子项
					boolean isButtom = false;

					try {
						// Bottom means the last visible position plus one equals the item count:
						// with 21 items, last visible index 20 matches. With nothing visible the
						// position is -1, giving 0, which never matches a non-empty count.
						isButtom = mAdapter.getItemCount() == mLayoutManager.findLastVisibleItemPosition() + 1 ;
					} catch (Exception ex) {
						isButtom = false;
					}

					// LOAD_MORE and NETWORK_ERROR are the states set after a full page and after a
					// failed load-more, so a failed page can be retried by scrolling again.
					if (loadMoreState == STATE_NONE
							&& isButtom
							&& (mAdapter.getState() == ListBaseAdapter.STATE_LOAD_MORE
										|| mAdapter.getState() == ListBaseAdapter.STATE_NETWORK_ERROR)) {
						loadMoreState = STATE_LOADMORE;

						// The footer shows loading before the request, and getBottomItem is read
						// only when there is at least one data row.
						mAdapter.setFooterViewLoading();
						if(mAdapter.getDataSize() > 0){
							requestData(REQUEST_LASTPAGE, getItemCreateTime(mAdapter.getBottomItem()),getPageCount());
						}
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

			}
		});
		// Tapping the error layout restarts from the first page with sinceId 0 and marks a refresh
		// in flight, so pull-to-refresh is ignored until the result arrives.
		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadLatestState = STATE_REFRESH;
				mErrorLayout.setErrorType(2);
				requestData(REQUEST_LATEST, 0, getPageCount());
			}
		});
		// The adapter is created last; the scroll listener checks mAdapter for null before using
		// it.
		mAdapter = createListViewAdapter();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Posted to the view so it runs on the UI queue; it re-enables the swipe gesture that
	 * setSwipeRefreshLoadingState turned off.
	 */
	public void executeOnLoadFinish() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
					mSwipeRefreshLayout.setEnabled(true);
				}
			});
		}
	}

	/**
	 * 加载数据成功时执行
	 *
	 * @param dataList 要加载的数据
	 * @param reqType  请求类型
	 */
	private void executeOnLoadDataSuccess(List<T> dataList, int reqType, boolean needToTop, boolean forceLoadMore) {
		mErrorLayout.setErrorType(4);
		// Refresh: an empty page sets EMPTY_ITEM, a page shorter than getPageCount sets NO_MORE, a
		// full page sets LOAD_MORE. With page size 20, 12 items gives NO_MORE.
		if (reqType == REQUEST_LATEST) {//刷新
			if (dataList.size() == 0) {
				mAdapter.setState(ListBaseAdapter.STATE_EMPTY_ITEM);
			} else if (dataList.size() < getPageCount()) {
				mAdapter.setState(ListBaseAdapter.STATE_NO_MORE);
			} else {
				mAdapter.setState(ListBaseAdapter.STATE_LOAD_MORE);
			}
		} else if (reqType == REQUEST_LASTPAGE) {//加载更多
			// Once the adapter is in NO_MORE a later page does not change the state.
			if (mAdapter.getState() == ListBaseAdapter.STATE_NO_MORE) {
			} else {
				// forceLoadMore lets a short page keep LOAD_MORE: with a page size of 20, 5 rows
				// and arg1 1 give LOAD_MORE, while without it they give NO_MORE.
				if (dataList.size() >= getPageCount()) {
					mAdapter.setState(ListBaseAdapter.STATE_LOAD_MORE);
				} else if(forceLoadMore) {
					mAdapter.setState(ListBaseAdapter.STATE_LOAD_MORE);
				} else {
					mAdapter.setState(ListBaseAdapter.STATE_NO_MORE);
				}
			}
		}
		// A refresh replaces every row, and a page request appends its rows after the existing
		// ones.
		if (reqType == REQUEST_LATEST) {
			mAdapter.setData(dataList);
			if(needToTop) {
				mListView.scrollToPosition(0);
			}
		} else if (reqType == REQUEST_LASTPAGE) {
			mAdapter.addDataMore(dataList);
		}
	}

	/**
	 * 加载数据失败时执行
	 *
	 * @param reqType 请求类型
	 */
	private void executeOnLoadDataError(int reqType) {
		// With no rows the error layout shows type 1; otherwise the rows stay visible and only a
		// failed load-more marks the footer with NETWORK_ERROR.
		if (mAdapter.getItemCount() == 0) {
			mErrorLayout.setErrorType(1);
		} else {
			mErrorLayout.setErrorType(4);
			if (reqType == REQUEST_LASTPAGE) {
				mAdapter.setState(ListBaseAdapter.STATE_NETWORK_ERROR);
				// Rebinds the list so the footer redraws in its error state.
				mAdapter.notifyDataSetChanged();
			}
		}
		// Only the flag for the failed type is cleared; mHandler then calls executeOnLoadFinish to
		// stop the spinner.
		if (reqType == REQUEST_LATEST) {
			loadLatestState = STATE_NONE;
		} else if (reqType == REQUEST_LASTPAGE) {
			loadMoreState = STATE_NONE;
		}
	}



	/**
	 * 设置正在加载的状态
	 */
	private void setSwipeRefreshLoadingState() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(true);
					// Swiping is disabled while the spinner shows, so a second pull cannot start
					// another refresh.
					mSwipeRefreshLayout.setEnabled(false);
				}
			});
		}
	}

	/**
	 * 设置顶部正在加载的状态
	 */
	protected void setStateRefresh() {
		// Protected, so a subclass can show the refresh state; it sends no request by itself.
		mListView.scrollToPosition(0);
		setSwipeRefreshLoadingState();
		loadLatestState = STATE_REFRESH;
	}

	// 下拉刷新数据
	@Override
	public void onRefresh() {
		// A pull while a refresh is already pending is ignored; otherwise the refresh asks for
		// data newer than the first row's modify time.
		if (loadLatestState != STATE_REFRESH) {
			setStateRefresh();
			requestData(REQUEST_LATEST, getItemModifyTime(mAdapter.getFirstItem()), getPageCount());
		}
	}
}
