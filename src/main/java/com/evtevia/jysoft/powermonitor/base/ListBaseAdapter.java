/*
 * A RecyclerView adapter base that shows a list of items and, in most states, one footer row after
 * them reporting load-more progress, end of data, an empty list or a load error. The state field
 * drives getItemCount, getItemViewType and footer binding together: EMPTY_ITEM, LOAD_MORE, NO_MORE
 * and NETWORK_ERROR add one row past the data, while LESS_ONE_PAGE, the initial value, shows data
 * rows only. Subclasses supply item holders through createViewHolder and bindItemHolder. setData
 * replaces the data list and addDataMore extends it, and both notify the view. setState does not
 * notify, so callers redraw the view themselves.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.util.LogUtil;
import com.evtevia.jysoft.powermonitor.base.util.NetWorkUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class ListBaseAdapter<T> extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	// view状态
	public final static int STATE_EMPTY_ITEM = 0;
	public final static int STATE_LOAD_MORE = 1;
	public final static int STATE_NO_MORE = 2;
	public final static int STATE_LESS_ONE_PAGE = 4;
	public final static int STATE_NETWORK_ERROR = 5;

	/**
	 * These are the view types. A footer type is returned only for the last position, and only in
	 * the four footer-bearing states.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_FOOTER = 1;

	/**
	 * A fresh adapter shows no footer row until a caller sets another state.
	 */
	protected int state = STATE_LESS_ONE_PAGE;
	protected List<T> mDatas = new ArrayList<T>();
	private LayoutInflater mInflater;

	/**
	 * These are string resource ids for the footer text, and subclasses may replace them.
	 */
	protected int _loadmoreText = R.string.loading;
	protected int _loadFinishText = R.string.loading_no_more;
	protected int _noDateText = R.string.error_view_no_data;
	/**
	 * This holds the most recently inflated footer, and setFooterViewLoading works on this view.
	 */
	private LinearLayout mFooterView;
	protected Context mContext;

	public ListBaseAdapter() {

	}

	public ListBaseAdapter(Context context) {
		this();
		this.mContext = context;
	}

	/**
	 * The inflater is created lazily from mContext, so the context constructor must have been used
	 * before any holder is created.
	 */
	protected LayoutInflater getLayoutInflater() {
		if (mInflater == null) {
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		return mInflater;
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 *            状态
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * 获得状态
	 * 
	 * @return 状态
	 */
	public int getState() {
		return state;
	}

	/**
	 * 获取条目实体
	 * 
	 * @param position
	 *            列表位置
	 * @return 条目实体
	 */
	public T getItem(int position) {
		// Returns null instead of throwing when position is at or past the end of the data, such
		// as the footer position.
		return mDatas.size() > position ? mDatas.get(position) : null;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		 RecyclerView.ViewHolder holder = null;
		if (viewType == TYPE_ITEM) {
			holder = createViewHolder(parent);
		} else if (viewType == TYPE_FOOTER) {
			// getItemViewType yields the footer type only in these same four states, so this check
			// matches it.
			if(getState()== STATE_LOAD_MORE
					|| getState() == STATE_NO_MORE||getState() == STATE_EMPTY_ITEM
					|| getState() == STATE_NETWORK_ERROR){
				holder = createFooterHolder();
			}
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
			final int position) {
		
		// Footer holders are recognised by their class, not by position, and every other holder
		// goes to the subclass binder.
		if(viewHolder instanceof FooterViewHolder){
			LogUtil.d("FooterViewHolder:"+position);
			if(getState()==  STATE_LOAD_MORE
					|| getState() == STATE_NO_MORE||getState() == STATE_EMPTY_ITEM
					|| getState() == STATE_NETWORK_ERROR){ //根据状态来显示View
				FooterViewHolder holder = (FooterViewHolder) viewHolder;
				switch(getState()){
				case STATE_EMPTY_ITEM:
					holder.itemView.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.GONE);
					holder.text.setText(_noDateText);
					break;
				case STATE_LOAD_MORE: //加载更多
					holder.itemView.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.VISIBLE);
					holder.text.setVisibility(View.VISIBLE);
					holder.text.setText(_loadmoreText);
					break;
				case STATE_NO_MORE: //没有更多数据
					holder.itemView.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.GONE);
					holder.text.setVisibility(View.VISIBLE);
					holder.text.setText(_loadFinishText);
					break;
				case STATE_NETWORK_ERROR: //网络错误
					holder.itemView.setVisibility(View.VISIBLE);
					holder.progress.setVisibility(View.GONE);
					holder.text.setVisibility(View.VISIBLE);
					// The wording depends on connectivity at bind time: with a network the failure
					// reads as a load error, and without one as no available network.
					if(NetWorkUtil.isNetworkConnected())  //有可用的网络
						holder.text.setText("加载出错了");
					else  //没有可用的网络
						holder.text.setText("没有可用的网络");
					break;
				default:
					holder.progress.setVisibility(View.GONE);
					holder.itemView.setVisibility(View.GONE);
					holder.text.setVisibility(View.GONE);
				}
			}
		} else {
			bindItemHolder(viewHolder, position);
		}
	}

	public int getDataSize() {
		return mDatas.size();
	}
	
	public T getFirstItem() {
		return ((mDatas != null && mDatas.size() > 0) ? mDatas.get(0) : null);
	}

	public T getBottomItem() {
		return ((mDatas != null && mDatas.size() > 0) ? mDatas.get(mDatas
				.size() - 1) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemCount() {
		// For example, 20 items in LOAD_MORE give 21 rows with the footer last, while the same 20
		// items in LESS_ONE_PAGE give 20 rows.
		int dataSize = getDataSize();
		switch (getState()) {
		case STATE_EMPTY_ITEM:
		case STATE_LOAD_MORE:
		case STATE_NO_MORE:
		case STATE_NETWORK_ERROR:
			return ++dataSize;
		case STATE_LESS_ONE_PAGE:
			return dataSize;
		default:
			return  dataSize;
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		// Only the final row can be a footer: with 20 items plus a footer, position 20 passes
		// because 20 + 1 == 21.
		if (position + 1 == getItemCount()) {
			switch (getState()) {
			case STATE_EMPTY_ITEM:
			case STATE_LOAD_MORE:
			case STATE_NO_MORE:
			case STATE_NETWORK_ERROR:
				type = TYPE_FOOTER;
				break;
			case STATE_LESS_ONE_PAGE:
			default:
				break;
			}
		}
		return type;
	}

	public void setData(List<T> datas) {
		// Stores the caller's list itself, so later changes to that list show here and addDataMore
		// appends to it.
		this.mDatas = datas;
		notifyDataSetChanged();
	}

	public List<T> getData() {
		if (mDatas == null) {
			mDatas = new ArrayList<T>();
		}
		return mDatas;
	}

	/**
	 * Null or empty input leaves the list as it is, but the view is still notified.
	 */
	public void addDataMore(List<T> datas) {
		if (mDatas != null && datas != null && !datas.isEmpty()) {
			mDatas.addAll(datas);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * 判断加载更多时是否有背景提示
	 * @return 是否保留背景
	 */
	protected boolean loadMoreHasBg() {
		// Keeps the footer layout's background by default, and overriding this to false makes
		// createFooterHolder clear it.
		return true;
	}

	private FooterViewHolder createFooterHolder() {
		// The view is inflated without a parent, so its layout params are set explicitly to fill
		// the width and wrap the height.
		mFooterView = (LinearLayout) getLayoutInflater().inflate(
				 R.layout.list_cell_footer, null);
		mFooterView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
			 RecyclerView.LayoutParams.WRAP_CONTENT));
		if(!loadMoreHasBg()){
			mFooterView.setBackgroundDrawable(null);
		}
		return new FooterViewHolder(mFooterView);
	}
	
	public void setFooterViewLoading(String loadMsg) {
		// Changes the stored footer view directly, outside binding, so a footer must already have
		// been created. A null or empty message falls back to _loadmoreText.
		ProgressBar progress = (ProgressBar) mFooterView.findViewById(R.id.progressbar);
		TextView text = (TextView) mFooterView.findViewById(R.id.text);
		mFooterView.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		text.setVisibility(View.VISIBLE);
		if(TextUtils.isEmpty(loadMsg))
			text.setText(_loadmoreText);
		else
			text.setText(loadMsg);
	}
	
	public void setFooterViewLoading() {
		// The empty string selects the default loading text.
		setFooterViewLoading("");
	}

	/**
	 * Looks up the progress bar and text once for each footer view so binding reuses them.
	 */
	static class FooterViewHolder extends  RecyclerView.ViewHolder {
		View rootView;
		ProgressBar progress;
		TextView text;

		public FooterViewHolder(View view) {
			super(view);
			rootView = view;
			progress = (ProgressBar) view.findViewById(R.id.progressbar);
			text = (TextView) view.findViewById(R.id.text);
		}
	}

	 public  abstract  RecyclerView.ViewHolder createViewHolder(
			ViewGroup parent);

	/**
	 * Called for each non-footer row with its adapter position, which indexes mDatas directly.
	 */
	public abstract void bindItemHolder( final  RecyclerView.ViewHolder viewHolder,
										 final int position);
}
