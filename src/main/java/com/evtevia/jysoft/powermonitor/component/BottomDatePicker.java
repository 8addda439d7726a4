/*
 * Shows a bottom pop-up of cyclic wheels for year, month and day, plus hour and minute when
 * hasTime is set, and reports the chosen moment through OnDateSelectListener. The selection lives
 * in a single Calendar, selectCal. Every change replaces it with an adjusted clone and then copies
 * it into the title text. A user's wheel move is applied as the difference between the new and old
 * index. refreshDate and refreshDay move the wheels to match a given Calendar and detach this
 * listener while doing so, so that those moves don't feed back into onChanged. The day wheel is
 * rebuilt whenever the month length changes.
 */
package com.evtevia.jysoft.powermonitor.component;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.util.DateUtil;
import com.evtevia.jysoft.powermonitor.component.wheelview.OnWheelChangedListener;
import com.evtevia.jysoft.powermonitor.component.wheelview.WheelView;
import com.evtevia.jysoft.powermonitor.component.wheelview.adapter.StringWheelAdapter;

import java.util.Calendar;
import java.util.Date;

/*
 * 描述：【可重用】自定义底部弹出日期选择器
 */

public class BottomDatePicker extends BottomWindow implements OnWheelChangedListener {

	public interface OnDateSelectListener {
		public void onSelected(int year, int month, int day, int hour, int minute);
	}

	private TextView titleTv = null;
	private WheelView yearPickerView = null;
	private WheelView monthPickerView = null;
	private WheelView dayPickerView = null;
	private WheelView hourPickerView = null;
	private WheelView minutePickerView = null;
	private OnDateSelectListener dateSelectListener = null;
	private StringWheelAdapter yearAdapter = null;
	private StringWheelAdapter monthAdapter = null;
	private StringWheelAdapter dayAdapter = null;
	private StringWheelAdapter hourAdapter = null;
	private StringWheelAdapter minuteAdapter = null;

	private Calendar selectCal = null;
	private boolean hasTime = false;

	/**
	 * The order matters here: the layout must be set before initView looks up views, and hasTime
	 * must be set before initView decides whether to show the hour and minute wheels.
	 */
	public BottomDatePicker(Activity context, boolean hasTime) {
		super(context);
		this.setContentView(R.layout.date_picker);
		this.hasTime = hasTime;
		initView();

		// The selection starts at the current moment, and setTitle needs both selectCal and the
		// titleTv found by initView.
		selectCal = Calendar.getInstance();
		setTitle();

		// 设置可见条目数量
		yearAdapter = new StringWheelAdapter(context, DateUtil.getYearArray(), null);
		yearPickerView.setViewAdapter(yearAdapter);
		// Year wheel index is year minus START_YEAR, so index 0 is 1950; for 2024 the index is 74.
		yearPickerView.setCurrentItem(selectCal.get(Calendar.YEAR) - DateUtil.START_YEAR);
		yearPickerView.setVisibleItems(3);
		yearPickerView.setCyclic(true);

		monthAdapter = new StringWheelAdapter(context, DateUtil.getMonthArray(), null);
		monthPickerView.setViewAdapter(monthAdapter);
		// Calendar.MONTH is 0-based, so it maps straight to the wheel index. For example, March is
		// 2 and selects the entry at index 2.
		monthPickerView.setCurrentItem(selectCal.get(Calendar.MONTH));
		monthPickerView.setVisibleItems(3);
		monthPickerView.setCyclic(true);

		// The day wheel has one entry per day of the current month, for example 28 for February in
		// a non-leap year. Its index is the day minus 1.
		int maxdays = selectCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayAdapter = new StringWheelAdapter(context, DateUtil.getMonthDayArray(maxdays), null);
		dayPickerView.setViewAdapter(dayAdapter);
		dayPickerView.setCurrentItem(selectCal.get(Calendar.DAY_OF_MONTH) - 1);
		dayPickerView.setVisibleItems(3);
		dayPickerView.setCyclic(true);

		if (hasTime) {
			hourAdapter = new StringWheelAdapter(context, DateUtil.getHourArray(), null);
			hourPickerView.setViewAdapter(hourAdapter);
			// HOUR_OF_DAY (0-23) and, below, MINUTE (0-59) are used directly as indexes, so entry
			// i of each array must stand for hour i or minute i.
			hourPickerView.setCurrentItem(selectCal.get(Calendar.HOUR_OF_DAY));
			hourPickerView.setVisibleItems(3);
			hourPickerView.setCyclic(true);

			minuteAdapter = new StringWheelAdapter(context, DateUtil.getMinuteArray(), null);
			minutePickerView.setViewAdapter(minuteAdapter);
			minutePickerView.setCurrentItem(selectCal.get(Calendar.MINUTE));
			minutePickerView.setVisibleItems(3);
			minutePickerView.setCyclic(true);
			// The hour and minute wheels get listeners only when hasTime is set, so otherwise they
			// stay hidden and silent.
			hourPickerView.addChangingListener(this);
			minutePickerView.addChangingListener(this);
		}

		// Listeners are attached only after the initial positions are set, which follows the
		// detach-while-moving pattern in refreshDate.
		yearPickerView.addChangingListener(this);
		monthPickerView.addChangingListener(this);
		dayPickerView.addChangingListener(this);
	}

	public void setTitle() {
		String timeStr = null;
		if (hasTime) {
			timeStr = DateUtil.formatDate2String(selectCal.getTime(), "yyyy-MM-dd HH:mm");
		} else {
			timeStr = DateUtil.formatDate2String(selectCal.getTime(), "yyyy-MM-dd");
		}
		titleTv.setText(timeStr);
	}

	/**
	 * A null date is ignored and the current selection stays.
	 */
	public void setDate(Date date) {
		if (date != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			refreshDate(cal);
		}
	}

	public void setOnDateSelectListener(OnDateSelectListener listener) {
		this.dateSelectListener = listener;
	}

	private void initView() {
		titleTv = (TextView) this.getContentView().findViewById(R.id.picker_title_tv);
		yearPickerView = (WheelView) this.getContentView().findViewById(R.id.year_picker);
		monthPickerView = (WheelView) this.getContentView().findViewById(R.id.month_picker);
		dayPickerView = (WheelView) this.getContentView().findViewById(R.id.day_picker);
		hourPickerView = (WheelView) this.getContentView().findViewById(R.id.hour_picker);
		minutePickerView = (WheelView) this.getContentView().findViewById(R.id.minute_picker);
		if (hasTime) {
			this.getContentView().findViewById(R.id.date_time_seperator).setVisibility(View.VISIBLE);
			hourPickerView.setVisibility(View.VISIBLE);
			minutePickerView.setVisibility(View.VISIBLE);
		}

		this.getContentView().findViewById(R.id.btn_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The Now button moves the wheels and the selection to the current time without
				// closing the picker.
				refreshDate(Calendar.getInstance());
			}
		});
		this.getContentView().findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes first, then reports. Hour and minute are always passed from selectCal,
				// even when no time wheels are shown.
				dismiss();
				if(dateSelectListener != null){
					dateSelectListener.onSelected(selectCal.get(Calendar.YEAR), selectCal.get(Calendar.MONTH) + 1, //月份是从0开始的，即0-11月
							selectCal.get(Calendar.DAY_OF_MONTH), selectCal.get(Calendar.HOUR_OF_DAY), selectCal.get(Calendar.MINUTE));
				}
			}
		});
		this.getContentView().findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// Each branch adds the index difference to a clone. For example, a day wheel moving from
		// index 4 to 6 adds 2 days. A month change can shorten the day: adding one month to 31
		// January gives the last day of February, and refreshDay then resizes the day wheel.
		if (wheel.getId() == R.id.year_picker) {
			// The change is made on a clone because refreshDay must compare the old selectCal's
			// month length with the new one before replacing it.
			Calendar newCal = (Calendar) selectCal.clone();
			newCal.add(Calendar.YEAR, newValue - oldValue);
			refreshDay(newCal);
		} else if (wheel.getId() == R.id.month_picker) {
			Calendar newCal = (Calendar) selectCal.clone();
			newCal.add(Calendar.MONTH, newValue - oldValue);
			refreshDay(newCal);
		} else if (wheel.getId() == R.id.day_picker) {
			Calendar newCal = (Calendar) selectCal.clone();
			newCal.add(Calendar.DAY_OF_MONTH, newValue - oldValue);
			// Both day indexes lie in 0..length-1 of the same month, so the change stays inside
			// the month and the day list needs no rebuild. The same holds for hours within a day
			// and minutes within an hour.
			selectCal = newCal;
			setTitle();
		} else if (wheel.getId() == R.id.hour_picker) {
			Calendar newCal = (Calendar) selectCal.clone();
			newCal.add(Calendar.HOUR_OF_DAY, newValue - oldValue);
			selectCal = newCal;
			setTitle();
		} else if (wheel.getId() == R.id.minute_picker) {
			Calendar newCal = (Calendar) selectCal.clone();
			newCal.add(Calendar.MINUTE, newValue - oldValue);
			selectCal = newCal;
			setTitle();
		}
	}

	/**
	 * Only wheels whose field differs are moved. The listener is detached around each move so
	 * onChanged does not add the difference a second time. Day and title handling is left to
	 * refreshDay.
	 */
	private void refreshDate(Calendar newCal) {
		// 判断年是否发生变化
		if (newCal.get(Calendar.YEAR) != selectCal.get(Calendar.YEAR)) {
			yearPickerView.removeChangingListener(this);
			yearPickerView.setCurrentItem(newCal.get(Calendar.YEAR) - DateUtil.START_YEAR);
			yearPickerView.addChangingListener(this);
		}

		// 判断月是否发生变化
		if (newCal.get(Calendar.MONTH) != selectCal.get(Calendar.MONTH)) {
			monthPickerView.removeChangingListener(this);
			monthPickerView.setCurrentItem(newCal.get(Calendar.MONTH));
			monthPickerView.addChangingListener(this);
		}

		if (hasTime) {
			if (newCal.get(Calendar.HOUR_OF_DAY) != selectCal.get(Calendar.HOUR_OF_DAY)) {
				hourPickerView.removeChangingListener(this);
				hourPickerView.setCurrentItem(newCal.get(Calendar.HOUR_OF_DAY));
				hourPickerView.addChangingListener(this);
			}

			if (newCal.get(Calendar.MINUTE) != selectCal.get(Calendar.MINUTE)) {
				minutePickerView.removeChangingListener(this);
				minutePickerView.setCurrentItem(newCal.get(Calendar.MINUTE));
				minutePickerView.addChangingListener(this);
			}
		}

		refreshDay(newCal);
	}

	/**
	 * When the month length changes, for example from March (31) to April (30), a new 30-entry
	 * adapter replaces the day list. When the length is the same, the wheel is only repositioned
	 * if the day differs.
	 */
	private void refreshDay(Calendar newCal) {
		int oldDays = selectCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		int newDays = newCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (oldDays != newDays) {
			dayPickerView.removeChangingListener(this);
			dayAdapter = new StringWheelAdapter(mActivity, DateUtil.getMonthDayArray(newDays), null);
			dayPickerView.setViewAdapter(dayAdapter);
			int newIdx = newCal.get(Calendar.DAY_OF_MONTH) - 1;
			dayPickerView.setCurrentItem(newIdx);
			dayPickerView.addChangingListener(this);
		} else if (newCal.get(Calendar.DAY_OF_MONTH) != selectCal.get(Calendar.DAY_OF_MONTH)) {
			dayPickerView.removeChangingListener(this);
			dayPickerView.setCurrentItem(newCal.get(Calendar.DAY_OF_MONTH) - 1);
			dayPickerView.addChangingListener(this);
		}
		// selectCal is replaced only after both comparisons above, because they read its old
		// value.
		selectCal = newCal;
		setTitle();
	}

}
