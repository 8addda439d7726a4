package com.evtevia.jysoft.powermonitor.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The login password digest as the server checks it, and the typed preference store.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseUtilTest {

    @Test
    public void passwordEncryptIsRepeatableAndDependsOnAccountAndPassword() {
        // The same account, password and static salt must always give the same digest, or the
        // server's recomputed value would not match.
        String sent = PasswordUtil.encrypt("zhangsan", "Pwd#2024", PasswordUtil.getStaticSalt());
        // the server recomputes it from the stored password and compares
        assertEquals(sent, PasswordUtil.encrypt("zhangsan", "Pwd#2024", PasswordUtil.getStaticSalt()));
        // Lowercase hex of at least 16 chars; the plain password must not appear in it.
        assertTrue(sent, sent.matches("[0-9a-f]{16,}"));
        assertFalse(sent.contains("Pwd#2024"));
        assertNotEquals(sent, PasswordUtil.encrypt("zhangsan", "Pwd#2025", PasswordUtil.getStaticSalt()));
        assertNotEquals(sent, PasswordUtil.encrypt("lisi", "Pwd#2024", PasswordUtil.getStaticSalt()));
    }

    @Test
    public void spUtilReturnsTheTypeOfTheDefaultAndStoresDoublesAsText() {
        Context context = RuntimeEnvironment.getApplication();
        SPUtil.put(context, "login_name", "zhangsan");
        SPUtil.put(context, "user_checkInStatus", 1);
        SPUtil.put(context, "user_checkInTime", 1714982400000L);
        SPUtil.put(context, "flag", true);
        // A double is stored as text. It is read back with a String default, then parsed.
        SPUtil.put(context, "data_key_loc_lat", 31.820591);

        assertEquals("zhangsan", SPUtil.get(context, "login_name", ""));
        assertEquals(1, (int) SPUtil.get(context, "user_checkInStatus", 2));
        // get returns the type of the default, so a Long default gives a Long that must be
        // unboxed.
        assertEquals(1714982400000L, (long) (Long) SPUtil.get(context, "user_checkInTime", 0L));
        assertEquals(Boolean.TRUE, SPUtil.get(context, "flag", false));
        // a double is read back the way TaskMapActivity does: as a String, then parsed
        assertEquals("31.820591", SPUtil.get(context, "data_key_loc_lat", "0"));
        assertEquals(31.820591, Double.parseDouble((String) SPUtil.get(context, "data_key_loc_lat", "0")), 0);
        // A missing key yields the default unchanged.
        assertEquals(2, (int) SPUtil.get(context, "missing", 2));

        assertTrue(SPUtil.containKey(context, "login_name"));
        SPUtil.remove(context, "login_name");
        assertFalse(SPUtil.containKey(context, "login_name"));
        // After remove, the key reads as its default again.
        assertEquals("", SPUtil.get(context, "login_name", ""));
        SPUtil.clear(context);
        assertFalse(SPUtil.containKey(context, "user_checkInStatus"));
    }
}
