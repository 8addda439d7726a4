package com.evtevia.jysoft.powermonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every layout of the app inflates, with the app theme, into a plain parent. R.layout also holds the
 * support libraries' layouts (aapt merges their res in), so the loop keeps the names that have a file
 * under src/main/res/layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

    @Test
    public void everyAppLayoutInflates() throws Exception {
        List<String> files = new ArrayList<>();
        // The relative path needs the module directory as the working directory. Elsewhere list()
        // returns null and the loop throws.
        for (String name : new File("src/main/res/layout").list()) {
            // Drops the extension, so activity_main.xml becomes activity_main, the name of its
            // R.layout field.
            files.add(name.substring(0, name.lastIndexOf('.')));
        }
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        int inflated = 0;
        for (Field field : R.layout.class.getFields()) {
            // remove both filters the fields and ticks the file off, so any name still in files
            // has no generated field.
            if (!files.remove(field.getName())) {
                continue;
            }
            try {
                // Passing a parent with attachToRoot false lets the root's layout params resolve
                // without attaching the view.
                View view = inflater.inflate(field.getInt(null), new FrameLayout(context), false);
                assertNotNull(view);
                inflated++;
            } catch (Exception e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        assertTrue("no R.layout field for " + files, files.isEmpty());
        assertEquals("failed: " + failed, Arrays.asList(), failed);
        // Guards against the filter matching almost nothing and the test passing with little
        // inflated.
        assertTrue(inflated > 100);
    }
}
