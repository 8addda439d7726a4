package com.evtevia.jysoft.powermonitor.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evtevia.jysoft.powermonitor.R;
import com.evtevia.jysoft.powermonitor.base.component.photoview.ViewPhotosActivity;
import com.evtevia.jysoft.powermonitor.component.wheelview.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import uk.co.senab.photoview.PhotoView;

/**
 * The date picker's wheels and the photo viewer (ViewPhotosActivity lives in base.component.photoview;
 * it is tested here so both share one sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * The picker is built on a plain Activity, and setup() takes it through create, start and
     * resume, so the dialog has a live window to attach to.
     */
    @Test
    public void bottomDatePickerReturnsTheDatePickedOnItsWheels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomDatePicker picker = new BottomDatePicker(activity, false);
        Calendar start = Calendar.getInstance();
        // clear() drops the time of day and milliseconds, so the picker starts from midnight on
        // the set date only.
        start.clear();
        start.set(2020, Calendar.JANUARY, 31);
        picker.setDate(start.getTime());
        // The picked values go into an array because the anonymous listener can only write through
        // a final reference.
        final int[] picked = new int[3];
        picker.setOnDateSelectListener(new BottomDatePicker.OnDateSelectListener() {
            @Override
            public void onSelected(int year, int month, int day, int hour, int minute) {
                picked[0] = year;
                picked[1] = month;
                picked[2] = day;
            }
        });
        picker.show();
        // The main looper is paused, so the dialog's show and the wheels' first layout run only
        // when it is idled here.
        idle();

        // Month wheel to February: Jan 31 + 1 month is Feb 29 2020 and the day wheel shrinks to 29 days.
        WheelView monthWheel = (WheelView) picker.getContentView().findViewById(R.id.month_picker);
        // Wheel items count from 0 while the listener reports months from 1: item 1 comes back as
        // month 2. Moving from Jan 31 clamps the day to 29.
        monthWheel.setCurrentItem(1);
        // Drag the day wheel down by one row: the previous day (28) comes to the centre.
        WheelView dayWheel = (WheelView) picker.getContentView().findViewById(R.id.day_picker);
        // The wheel shows 3 rows; measured freely its height is 3 row heights. (The host clips the
        // bottom-anchored dialog window, so the laid-out height can't be used.)
        dayWheel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // One third of the free height is one row. Dragging down by one row brings the day before
        // the current one to the centre: 29 becomes 28.
        drag(dayWheel, dayWheel.getMeasuredHeight() / 3f);
        // After the finger lifts, the wheel settles on the nearest item. Idling lets that scroll
        // finish before the confirm button reads it.
        idle();

        picker.getContentView().findViewById(R.id.btn_confirm).performClick();
        // The arrays are compared as strings so that a failure prints all three fields at once.
        assertEquals(Arrays.toString(new int[]{2020, 2, 28}), Arrays.toString(picked));
    }

    @Test
    public void viewPhotosActivityOpensOnTheSelectedPhoto() {
        ArrayList<String> urls = new ArrayList<String>(Arrays.asList(
                "http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/b.jpg", "http://127.0.0.1:1/c.jpg"));
        Intent intent = new Intent();
        intent.putStringArrayListExtra("photos_list", urls);
        // Index 1 counts from 0, so it is the second of three photos and the indicator reads
        // "2/3".
        intent.putExtra("photos_select_index", 1);
        Activity activity = Robolectric.buildActivity(ViewPhotosActivity.class, intent).setup().get();
        idle();

        ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
        assertNotNull(pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertNotNull(find(pager, PhotoView.class));
        TextView indicator = find((View) pager.getParent(), TextView.class);
        assertEquals("2/3", indicator.getText().toString());

        // The page changes without smooth scrolling, so the indicator updates at once without
        // idling.
        pager.setCurrentItem(2, false);
        assertEquals("3/3", indicator.getText().toString());
    }

    private static void idle() {
        // Runs every main-looper task due within the next two seconds of the paused clock,
        // including delayed animation steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A slow drag (no fling) from the wheel's centre by dy pixels. */
    private static void drag(View view, float dy) {
        // All events share downTime t. Ten moves 100 ms apart spread dy over one second, which
        // keeps the speed low enough that the wheel does not fling.
        long t = SystemClock.uptimeMillis();
        float x = view.getMeasuredWidth() / 2f;
        float y = view.getMeasuredHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        // The lift comes one second after the last move, at the same point, so the release speed
        // is about zero and only the settle scroll follows.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /**
     * Depth-first search that checks the root first. It returns the first view of the type, or
     * null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
