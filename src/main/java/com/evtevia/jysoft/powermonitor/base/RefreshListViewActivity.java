/*
 * An activity base that wires a SwipeRefreshLayout, a RecyclerView with a ListBaseAdapter and an
 * EmptyLayout, and runs pull-to-refresh and scroll-to-bottom paging over them. Subclasses start
 * loads through requestData and report results by sending messages to mHandler, whose what field
 * names the request type. A successful result sets the adapter's footer state from the page size,
 * then replaces or appends the data. loadLatestState and loadMoreState stop a second refresh or
 * page load from starting while one is pending, and the matching result or error message resets
 * them. initView runs after initListView, so subclass setup can use the views and adapter.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.component.EmptyLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表Activity基类
 * 
 */
public abstract class RefreshListViewActivity<T> extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener{

	/**
	 * It is created by createListViewAdapter in initListView and is null before that, which the
	 * scroll listener checks.
	 */
	protected ListBaseAdapter<T> mAdapter;
	// 布局管理器
	protected LinearLayoutManager mLayoutManager;

	// 加载下一页的状态
	protected int loadMoreState = STATE_NONE;
	// 刷新最新数据的状态
	protected int loadLatestState = STATE_NONE;

	/**
	 * These are request states held by the activity, separate from the adapter's footer states.
	 */
	protected static final int STATE_NONE = 0;
	protected static final int STATE_REFRESH = 1;
	protected static final int STATE_LOADMORE = 2;


	/**
	 * These are message what codes. REQUEST_INIT is handled like a refresh success, but it skips
	 * executeOnLoadFinish and leaves loadLatestState unchanged.
	 */
	protected static final int REQUEST_INIT = 3;
	protected static final int REQUEST_LATEST = 1;
	protected static final int REQUEST_LASTPAGE = 2;
	protected static final int REQUEST_ERROR  = -1;

	protected RecyclerView mListView;

	protected SwipeRefreshLayout mSwipeRefreshLayout;

	protected EmptyLayout mErrorLayout;

	/**
	 * 处理请求结果：what 为请求类型，obj 为数据列表；
	 * 刷新时 arg1 为 -100 表示不回到顶部，加载下一页时 arg1 为 1 表示强制加载更多，出错时 arg1 为出错的请求类型
	 */
	protected Handler mHandler = new Handler() {
		// The handler is bound to the looper of the thread constructing the activity, normally the
		// main thread, so subclasses can send results from worker threads.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_ERROR:
				executeOnLoadDataError(msg.arg1);
				executeOnLoadFinish();
				break;
			case REQUEST_LATEST: {
				List<T> dataLatest;
				// A null list counts as an empty page, which for a refresh leads to
				// STATE_EMPTY_ITEM.
				if (msg.obj == null) {
					dataLatest = new ArrayList<T>();
				} else {
					dataLatest = (List<T>) msg.obj;
				}
				// An arg1 of -100 keeps the scroll position, and any other value scrolls back to
				// the top.
				executeOnLoadDataSuccess(dataLatest, REQUEST_LATEST, msg.arg1 != -100, false);
				executeOnLoadFinish();
				loadLatestState = STATE_NONE;
				break;
			}
			case REQUEST_LASTPAGE: {
				List<T> dataMore;
				if (msg.obj == null) {
					dataMore = new ArrayList<T>();
				} else {
					dataMore = (List<T>) msg.obj;
				}
				// An arg1 of 1 keeps the footer in load-more state even when the page is short.
				executeOnLoadDataSuccess(dataMore, REQUEST_LASTPAGE, false, msg.arg1 == 1);
				executeOnLoadFinish();
				loadMoreState = STATE_NONE;
				break;
			}
			case REQUEST_INIT: {
				List<T> dataInit;
				if (msg.obj == null) {
					dataInit = new ArrayList<T>();
				} else {
					dataInit = (List<T>) msg.obj;
				}
				// Passes REQUEST_LATEST so initial data replaces the list and sets the footer the
				// same way a refresh does.
				executeOnLoadDataSuccess(dataInit, REQUEST_LATEST, msg.arg1 != -100, false);
				break;
			}
			default:
				break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutRes());
		initListView();
		initView();
	}
	
	private void initListView() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(getRefreshLayout());
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(
				R.color.swiperefresh_color1, R.color.swiperefresh_color2,
				R.color.swiperefresh_color3, R.color.swiperefresh_color4);

		mListView = (RecyclerView) findViewById(getListView());
		mListView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mListView.setLayoutManager(mLayoutManager);
		mListView.setItemAnimator(new DefaultItemAnimator()); //设置item增加和移除的动画

		mErrorLayout = (EmptyLayout) findViewById(getErrorLayout());

		mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView,
											 int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Paging is checked only when scrolling stops, the adapter has rows and no page
				// load is pending.
				if(newState == RecyclerView.SCROLL_STATE_IDLE
						&&mAdapter!=null
						&&mAdapter.getItemCount() != 0
						&& loadMoreState != STATE_LOADMORE) {

					//可见项目最后一个是数组长度时即滚动到底部
					boolean isBottom = false;
					try{
						// For example, 21 rows with last visible position 20 give 20 + 1 == 21, so
						// the footer is on screen. If anything throws, isBottom stays false.
						isBottom =
								mAdapter.getItemCount() == mLayoutManager.findLastVisibleItemPosition()+1;
					}catch(Exception e){

					}
					// Paging starts only from the load-more footer or after a failed page load, so
					// the NO_MORE and EMPTY_ITEM states send no further requests.
					if(loadMoreState == STATE_NONE
							&&isBottom
							&& (mAdapter.getState() == ListBaseAdapter.STATE_LOAD_MORE
								|| mAdapter.getState() == ListBaseAdapter.STATE_NETWORK_ERROR)){
						loadMoreState = STATE_LOADMORE;
						mAdapter.setFooterViewLoading();
						// The bottom item's create time is passed as the cursor for the next page.
						if(mAdapter.getDataSize()>0)
							requestData(REQUEST_LASTPAGE, getItemCreateTime(mAdapter.getBottomItem()),getPageCount());
					}


				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		mErrorLayout.setOnLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the error layout retries a refresh from scratch with timestamp 0.
				loadLatestState = STATE_REFRESH;
				mErrorLayout.setErrorType(2); // 加载中
				requestData(REQUEST_LATEST, 0,getPageCount());
			}
		});

		mAdapter = createListViewAdapter();
		mListView.setAdapter(mAdapter);
		
	}

	/**
	 * 实现加载完成事件
	 */
	public void executeOnLoadFinish() {
		if (mSwipeRefreshLayout != null) {
			// The change is posted to the view's queue, so it runs on the UI thread after the
			// current work.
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
	 * 线程加载数据成功的处理
	 * @param reqType 请求的类别
	 * @param needTop 是否放在顶部
	 * @param forceLoadMore 是否强制加载下一页
	 */
	private void executeOnLoadDataSuccess(List<T> data,int reqType,
			boolean needTop,boolean forceLoadMore) {
		mErrorLayout.setErrorType(4); // 隐藏错误布局
		if (reqType == REQUEST_LATEST) {
			// With a page size of 20, 0 items give EMPTY_ITEM, 12 give NO_MORE and 20 give
			// LOAD_MORE.
			if(data.size()==0){
				mAdapter.setState(ListBaseAdapter.STATE_EMPTY_ITEM);
			}
			else if(data.size() < getPageCount()){//只不满一页即无更多
				mAdapter.setState(ListBaseAdapter.STATE_NO_MORE);
			}
			else {
				mAdapter.setState(ListBaseAdapter.STATE_LOAD_MORE);
			}
		} else if (reqType == REQUEST_LASTPAGE) {
			// Once NO_MORE is set, later page results keep that state.
			if (mAdapter.getState() == ListBaseAdapter.STATE_NO_MORE) {
			} else {
				if (data.size() >= getPageCount()) {
					mAdapter.setState(ListBaseAdapter.STATE_LOAD_MORE);
				} else{
					if(forceLoadMore)
						mAdapter.setState(ListBaseAdapter.STATE_LOAD_MORE); //如果是强制模下一页数据也加载状态也设为加载更多
					else
						mAdapter.setState(ListBaseAdapter.STATE_NO_MORE);
				}
			}
		}
		// The state is set before setData or addDataMore, so their notifyDataSetChanged redraws
		// the rows with the new footer.
		if (reqType == REQUEST_LATEST) {
			mAdapter.setData(data);
			if (needTop)
				mListView.scrollToPosition(0); //回到列表顶部
		} else if (reqType == REQUEST_LASTPAGE) {
			mAdapter.addDataMore(data);
		}
	}
	
	/**
	 * 加载数据失败的处理
	 * @param reqType 请求类型
	 */
	private void executeOnLoadDataError(int reqType) {
		// A zero count happens only in LESS_ONE_PAGE with no data, and then the full-screen error
		// layout is shown. Otherwise the list stays, and only a failed page load switches the
		// footer to NETWORK_ERROR, with an explicit notify because setState does not notify.
		if (mAdapter.getItemCount() == 0) {
			mErrorLayout.setErrorType(1); // 网络错误
		} else {
			mErrorLayout.setErrorType(4); // 隐藏错误布局
			if(reqType == REQUEST_LASTPAGE){ //若加载下一页失败则在底部显示出错提示
				mAdapter.setState(ListBaseAdapter.STATE_NETWORK_ERROR);
				mAdapter.notifyDataSetChanged();
			}
		}
		// Only the flag of the failed request type is cleared.
		if (reqType == REQUEST_LATEST) {
			loadLatestState = STATE_NONE;
		} else if (reqType == REQUEST_LASTPAGE) {
			loadMoreState = STATE_NONE;
		}
	}

	private void setSwipeRefreshLoadingState() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.post(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(true);
					// Disabling the layout during a refresh blocks another pull gesture until
					// executeOnLoadFinish enables it again.
					mSwipeRefreshLayout.setEnabled(false);
				}
			});
		}
	}

	/** 设置 刷新状态时的一切 */
	protected void setStateRefresh() {
		mListView.scrollToPosition(0);
		setSwipeRefreshLoadingState();
		loadLatestState = STATE_REFRESH;
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Skips the call while a refresh is pending. With an empty list, getItemModifyTime
		// receives null as the first item.
		if (this.loadLatestState != STATE_REFRESH) {
			setStateRefresh();
			requestData(REQUEST_LATEST, getItemModifyTime(mAdapter.getFirstItem()),getPageCount());
		}
	}

	/** 获取布局文件 */
	protected abstract int getLayoutRes();


	/** 获取SwipeRefreshLayout布局ID **/
	protected abstract int getRefreshLayout();

	/** 获取ListView布局ID **/
	protected abstract int getListView();

	/** 获取ErrorLayout布局ID **/
	protected abstract int getErrorLayout();

	/** 初始化view **/
	protected abstract void initView();

	/** 创建适配器对象 **/
	protected abstract ListBaseAdapter<T> createListViewAdapter();
	
	/**
	 * Supplies the cursor sent on refresh, taken from the first item, which may be null.
	 */
	protected abstract long getItemModifyTime(T data);
	
	/**
	 * Supplies the cursor sent for the next page, taken from the bottom item.
	 */
	protected abstract long getItemCreateTime(T data);

	/** 每页数据条数 **/
	protected abstract int getPageCount();

	/** 请求数据 **/
	protected abstract void requestData( int reqType, long modifyTimeStamp, int pageSize);
}
