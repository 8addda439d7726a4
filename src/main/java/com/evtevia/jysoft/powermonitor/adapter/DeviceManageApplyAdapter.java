/*
 * Lists pending device applications, either claim or return requests, with the applicant's name
 * and phone. Tapping the phone area dials the number when one exists. A long press offers a pass /
 * no-pass choice, and the chosen index is forwarded to the registered `OnApplyApproveListener`.
 * The adapter itself never acts on the decision.
 */
package com.evtevia.jysoft.powermonitor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.DeviceApplyBean;

/**
 * 设备管理未通过的申请列表
 */
public class DeviceManageApplyAdapter extends ListBaseAdapter<DeviceApplyBean> {
    /**
     * Optional. While it is null, choices made in the long-press dialog are discarded.
     */
    private OnApplyApproveListener mListener;

    public DeviceManageApplyAdapter(Context context) {
        super(context);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View view=getLayoutInflater().inflate(R.layout.list_devices_apply,parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final DeviceApplyBean item=getItem(position);
        ItemViewHolder holder=(ItemViewHolder) viewHolder;
        holder.tvEquipName.setText(item.getDeviceName());
        holder.tvClaimName.setText(item.getApplyerName());
        holder.tvClaimPhone.setText(item.getApplyerMobilePhone());
        // The phone icon is hidden when there is no number. The click handler on `rlPhone` tests
        // that visibility, so rows without a number never dial.
        holder.ivPhone.setVisibility(TextUtils.isEmpty(item.getApplyerMobilePhone())?
                View.GONE:View.VISIBLE);
        holder.rlPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打电话
                if (holder.ivPhone.getVisibility()==View.VISIBLE) {
                    // `ACTION_CALL` places the call directly rather than opening the dialer, which
                    // on Android requires the `CALL_PHONE` permission.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + item.getApplyerMobilePhone()));
                    mContext.startActivity(intent);
                }
            }
        });

        // Apply type 1 is a claim request and 2 is a return request. Any other type clears the
        // text but keeps the holder's previous background.
        switch (item.getApplyType()){
            case 1:
                holder.tvStatus.setText("领用申请");
                holder.tvStatus.setBackgroundResource(R.drawable.status_stop_work);
                break;
            case 2:
                holder.tvStatus.setText("归还申请");
                holder.tvStatus.setBackgroundResource(R.drawable.status_device_checking);
                break;
            default:
                holder.tvStatus.setText("");
                break;
        }

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // `which` is the index into this array: 0 for "通过" (pass) and 1 for "不通过" (no
                // pass). It is handed unchanged to the listener together with the row's item.
                AlertDialog.Builder builder = DialogHelper.getSelectDialog(mContext, new String[]
                        {"通过", "不通过"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null)
                            mListener.onGetBackDevice(item, which);
                    }
                }, false);
                builder.show();
                // Returning false leaves the long press unconsumed, so other handlers on the view
                // may still react to the same gesture.
                return false;
            }
        });

    }

    static class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView tvEquipName;
        TextView tvClaimName;
        TextView tvClaimPhone;
        TextView tvStatus;
        View rlPhone;
        View ivPhone;

        public ItemViewHolder(View itemView) {
            super(itemView);
            tvEquipName=(TextView) itemView.findViewById(R.id.tv_equip_name);
            tvClaimName=(TextView) itemView.findViewById(R.id.tv_claim_name);
            tvClaimPhone=(TextView) itemView.findViewById(R.id.tv_claim_phone);
            tvStatus=(TextView) itemView.findViewById(R.id.tv_status);
            rlPhone=itemView.findViewById(R.id.rl_phone);
            ivPhone=itemView.findViewById(R.id.iv_phone);
        }
    }

    public void setOnApplyApproveListener(OnApplyApproveListener listener){
        this.mListener=listener;
    }

    /**
     * The listener receives the application and the selected dialog index: 0 means pass, 1 means
     * no pass.
     */
    public interface OnApplyApproveListener{
        void onGetBackDevice(DeviceApplyBean item,int which);
    }
}
