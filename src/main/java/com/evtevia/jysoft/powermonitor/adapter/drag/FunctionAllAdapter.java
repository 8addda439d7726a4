/*
 * Lists FunctionItem entries in two kinds of row, chosen by each item's roleType. Rows with
 * roleType 1 show an icon, a name and an add/remove button, and other rows show only a title text.
 * setAdd shows or hides that button on every item row. Items of type 0 get the delete icon and
 * report isAdd false to the listener. Any other type gets the add icon and reports true.
 */
package com.evtevia.jysoft.powermonitor.adapter.drag;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.BaseAdapter;
import com.evtevia.jysoft.powermonitor.base.ViewHolder;
import com.evtevia.jysoft.powermonitor.bean.FunctionItem;

public class FunctionAllAdapter extends BaseAdapter<FunctionItem> {
    private boolean isAdd;
    private OnItemSelectListener mListener;

    public FunctionAllAdapter(Context context) {
        super(context);

    }

    @Override
    public int getLayoutId(int viewType) {
        // View type 1 picks the item layout, and any other value, including 0 or negative, picks
        // the title layout.
        return viewType==1? R.layout.item_all_function: R.layout.item_all_function_title;
    }

    @Override
    public int getItemViewType(int position) {
        // The item's roleType is used directly as the view type, so items with equal roleType
        // share recycled views.
        return getItem(position).getRoleType();
    }

    public void setAdd(boolean isAdd) {
        this.isAdd = isAdd;
        notifyDataSetChanged();
    }

    @Override
    public void initView(final int position, final View convertView) {
        // Checks the view type again here because title and item rows share this one bind method
        // but hold different child views.
        if(getItemViewType(position)==1){
            final FunctionItem item = getItem(position);
            final ImageView ivAdd = ViewHolder.getView(convertView, R.id.iv_add);

            TextView tvName = ViewHolder.getView(convertView, R.id.tv_name);
            ImageView icon=ViewHolder.getView(convertView,R.id.icon);
            icon.setImageResource(item.getUrl());
            tvName.setText(item.getName());
            // The button is GONE outside add mode, so its listener below cannot fire there even
            // though it is always attached.
            if(isAdd){
                ivAdd.setVisibility(View.VISIBLE);
                if (item.getType()==0){
                    ivAdd.setImageResource(R.drawable.icon_del);
                }else{
                    ivAdd.setImageResource(R.drawable.icon_add);
                }
            }else{
                ivAdd.setVisibility(View.GONE);
            }
            // mListener is read when the click happens, so a listener set after binding still gets
            // the click.
            ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener!=null){
                        // Uses the type of the item captured at bind time, the same value that
                        // chose the icon above.
                        if(item.getType()==0){
                            mListener.onItemSelect(position,convertView,false);
                        }else{
                            mListener.onItemSelect(position,convertView,true);
                        }

                    }
                }
            });
        }else{
            final FunctionItem item = getItem(position);
            TextView tvName = ViewHolder.getView(convertView, R.id.tv_edit);
            tvName.setText(item.getName());
        }
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        mListener = listener;
    }


}
