/*
 * Binds a list of unbundling requests into RecyclerView rows through ListBaseAdapter, which
 * supplies getItem, the layout inflater and mContext. Each row shows the applicant, organisation,
 * time and reason. It also shows an approval block and a status badge, both chosen by getSfty().
 * Tapping a row whose getSfty() is 0 opens an approval dialog. Confirming it passes the reason, a
 * result code, the record id and the applicant id to the callback stored by
 * setOnLongClickListener, so that callback must be set before the tap for a result to leave the
 * adapter.
 */
package com.evtevia.jysoft.powermonitor.adapter.accountManage;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.ListBaseAdapter;
import com.evtevia.jysoft.powermonitor.base.util.DialogHelper;
import com.evtevia.jysoft.powermonitor.bean.UnbundlingBean;
import com.evtevia.jysoft.powermonitor.component.ScrollEditText;
import com.evtevia.jysoft.powermonitor.util.ToastUtil;

public class UnbundlingAdapter extends ListBaseAdapter<UnbundlingBean> {

	/**
	 * 审批结果回调
	 */
	private LongClickListener listener;

	public UnbundlingAdapter(Context context) {
		super(context);
	}

	@Override
	public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
		// The row is inflated against the parent without attaching it, so its layout params fit
		// the RecyclerView while the RecyclerView itself adds the view.
		View view = getLayoutInflater().inflate(R.layout.list_unbundling, parent, false);
		return new ItemViewHolder(view);
	}

	@Override
	public void bindItemHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final UnbundlingBean bean = getItem(position);
		ItemViewHolder holder = (ItemViewHolder) viewHolder;

		holder.tvApplyName.setText(bean.getSqrxm());
		holder.tvOrg.setText(bean.getOrgname());
		holder.tvTime.setText(bean.getSqsj());
		holder.tvReason.setText(bean.getSqsy());

		// Only the second and third comma-separated fields are shown, so "a,b,c,d" becomes "b,c".
		// With fewer than three fields, or a null value, the text is cleared so a recycled row
		// keeps nothing from its previous item.
		String mobileInfo = bean.getMobileInfo();
		if (mobileInfo != null) {
			String[] split = mobileInfo.split(",");
			if (split.length > 2) {
				holder.tvMobileInfo.setText(split[1] + "," + split[2]);
			} else {
				holder.tvMobileInfo.setText("");
			}
		} else {
			holder.tvMobileInfo.setText("");
		}


		// The approval block is shown only for states 1 and 2, and 0 or any other value hides it.
		// A reason equal to the literal text "null" is shown as blank, the same as an empty one.
		if (bean.getSfty() == 1 || bean.getSfty() == 2) {
			holder.llExamine.setVisibility(View.VISIBLE);
			holder.tvExamineName.setText(bean.getSprxm());
			holder.tvExamineTime.setText(bean.getSpsj());
			holder.tvExamineReason.setText(!TextUtils.isEmpty(bean.getSpsy()) && !"null".equals(bean.getSpsy()) ? bean.getSpsy() : "");
		} else {
			holder.llExamine.setVisibility(View.GONE);
		}

		// Statuses 0, 1 and 2 each pick a label string and a badge background. No other value is
		// handled here.
		switch (bean.getSfty()) {
			case 0:
				holder.tvStatus.setText(mContext.getResources().getString(R.string.unbund_no_process));
				holder.tvStatus.setBackgroundResource(R.drawable.status_wait_work);
				break;
			case 1:
				holder.tvStatus.setText(mContext.getResources().getString(R.string.unbund_agree));
				holder.tvStatus.setBackgroundResource(R.drawable.status_stop_work);
				break;
			case 2:
				holder.tvStatus.setText(mContext.getResources().getString(R.string.unbund_unagree));
				holder.tvStatus.setBackgroundResource(R.drawable.status_audit_fail);
				break;
		}

		// A listener is set on every row, but only a row still at status 0 reacts. The bean is
		// captured, so the dialog acts on the item bound at this moment.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bean.getSfty() == 0) {
					AlertDialog.Builder builder = DialogHelper.getDialog(mContext);
					View inputView = getLayoutInflater().inflate(R.layout.dialog_examine, null);
					final ScrollEditText etReason = (ScrollEditText) inputView.findViewById(R.id.et_reason);
					final AppCompatCheckBox cbYes = (AppCompatCheckBox) inputView.findViewById(R.id.cb_yes);
					final AppCompatCheckBox cbNo = (AppCompatCheckBox) inputView.findViewById(R.id.cb_no);

					// The two checkboxes act as a pair: checking one unchecks the other.
					// Unchecking one leaves the other alone, so both can end up cleared.
					cbYes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								cbNo.setChecked(!isChecked);
							}
						}
					});
					cbNo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								cbYes.setChecked(!isChecked);
							}
						}
					});

					final View tvCancel = inputView.findViewById(R.id.tv_cancel);
					final View tvConfirm = inputView.findViewById(R.id.tv_confirm);

					builder.setView(inputView);
					// The dialog is created before the button listeners so they can capture it and
					// dismiss it.
					final AlertDialog dialog = builder.create();

					tvCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					tvConfirm.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Confirm needs one choice, and a refusal (cbNo) also needs a
							// non-empty reason; otherwise the field's hint is shown as a toast and
							// the dialog stays open. An approval may have an empty reason. The
							// result is "1" for approval and "2" for refusal, and the dialog
							// closes even when no listener is set.
							if (cbNo.isChecked() || cbYes.isChecked()) {

								if (!(cbNo.isChecked() && TextUtils.isEmpty(etReason.getText().toString()))) {
									if (listener != null) {
										listener.onExamine(etReason.getText().toString(), cbYes.isChecked() ? "1" : "2", bean.getId(), bean.getSqrid());
									}
									dialog.dismiss();
								} else {
									ToastUtil.showToast(etReason.getHint().toString());
								}
							} else {
								ToastUtil.showToast("请选择同意或不同意");
							}
						}
					});
					dialog.show();
				}
			}
		});
	}

	/**
	 * Stores the callback used by the confirm button, and a later call replaces the earlier one.
	 */
	public void setOnLongClickListener(LongClickListener listener) {
		this.listener = listener;
	}

	public interface LongClickListener {

		/**
		 * Receives the typed reason, "1" or "2", the item's getId() and its getSqrid().
		 */
		void onExamine(String reason, String result, int id, String applyerId);
	}

	/**
	 * Looks up each row view once at creation, so binding only sets text and visibility.
	 */
	static class ItemViewHolder extends RecyclerView.ViewHolder {
		TextView tvApplyName;
		TextView tvOrg;
		TextView tvTime;
		TextView tvReason;

		View llExamine;
		TextView tvExamineName;
		TextView tvExamineTime;
		TextView tvExamineReason;

		TextView tvStatus;
		TextView tvMobileInfo;

		public ItemViewHolder(View itemView) {
			super(itemView);
			tvApplyName = (TextView) itemView.findViewById(R.id.tv_apply_name);
			tvOrg = (TextView) itemView.findViewById(R.id.tv_org);
			tvTime = (TextView) itemView.findViewById(R.id.tv_apply_time);
			tvReason = (TextView) itemView.findViewById(R.id.tv_apply_reason);

			llExamine = itemView.findViewById(R.id.ll_examine);
			tvExamineName = (TextView) itemView.findViewById(R.id.tv_examine_name);
			tvExamineTime = (TextView) itemView.findViewById(R.id.tv_examine_time);
			tvExamineReason = (TextView) itemView.findViewById(R.id.tv_examine_reason);

			tvStatus = (TextView) itemView.findViewById(R.id.tv_status);
			tvMobileInfo = (TextView) itemView.findViewById(R.id.tv_mobileInfo);
		}
	} /*end ItemViewHolder */

}
