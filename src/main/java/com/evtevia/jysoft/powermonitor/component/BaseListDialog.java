/*
 * Shows a dialog holding a vertical RecyclerView list of ConditionBean items, each row showing the
 * item's value text, with no search box. A tap travels from the row's click listener to the
 * adapter's OnItemClickListener, and that listener is the dialog itself. The dialog then dismisses
 * itself and passes the position, the ConditionBean at that position and the tapped view to an
 * optional MenuItemClickListener. Callers fill the list through the protected itemAdapter.
 */
package com.evtevia.jysoft.powermonitor.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.OnItemClickListener;
import com.evtevia.jysoft.powermonitor.bean.ConditionBean;

/**
 * 统一的一个弹窗，不需要搜索类的
 */
public class BaseListDialog extends BaseDialog implements OnItemClickListener {
    protected ItemAdapter itemAdapter;//item适配器
    public MenuItemClickListener menuItemClickListener;

    /**
     * The view is built inside the constructor, so itemAdapter is non-null as soon as construction
     * returns and subclasses can use it at once.
     */
    public BaseListDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_list_dialog, null);
        setContentView(view);

        RecyclerView rvList = (RecyclerView) view.findViewById(R.id.rv_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        rvList.setLayoutManager(linearLayoutManager);
        itemAdapter = new ItemAdapter(getContext());
        // Registers the dialog as the adapter's listener, and without this call row taps would
        // reach no one.
        itemAdapter.setOnItemOnClickListener(this);
        rvList.setAdapter(itemAdapter);
    }

    @Override
    public void onItemClick(int position, View contentView) {
        // Dismisses before notifying, so the dialog is already closing when the listener runs.
        // With no MenuItemClickListener set, a tap only closes the dialog.
        dismiss();
        if (getMenuItemClickListener() != null) {
            getMenuItemClickListener().itemClick(position, itemAdapter.getItem(position), contentView);
        }
    }

    public class ItemAdapter extends ListBaseAdapter<ConditionBean> {
        private OnItemClickListener mListener;

        public ItemAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dialog_list, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void bindItemHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;
            ConditionBean item = getItem(position);
            holder.tvItem.setText(item.getValue());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row click is dropped when no adapter listener has been set.
                    if (getOnItemOnClickListener() != null) {
                        getOnItemOnClickListener().onItemClick(position, v);
                    }
                }
            });
        }



        public OnItemClickListener getOnItemOnClickListener() {
            return mListener;
        }

        public void setOnItemOnClickListener(OnItemClickListener listener) {
            mListener = listener;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            TextView tvItem;

            public ItemViewHolder(View itemView) {
                super(itemView);
                tvItem = (TextView) itemView.findViewById(R.id.tv_item);
            }
        }
    }

    /**
     * The field below is stored as a raw type, so T is unchecked, and the item actually passed is
     * the ConditionBean from itemAdapter.
     */
    public interface MenuItemClickListener<T> {
        void itemClick(int position, T t, View contentView);
    }


    public MenuItemClickListener getMenuItemClickListener() {
        return menuItemClickListener;
    }

    public void setMenuItemClickListener(MenuItemClickListener menuItemClickListener) {
        this.menuItemClickListener = menuItemClickListener;
    }


}
