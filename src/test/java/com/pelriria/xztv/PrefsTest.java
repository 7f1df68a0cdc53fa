/*
 * Checks Prefs against the Robolectric application's shared preferences: the interface choice
 * gated by admin mode, the bad-channel list, the last good line per channel, and the backup file
 * used across an update. One test reads the stored 'xztv' preferences directly to check the saved
 * format.
 */
package com.pelriria.xztv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Prefs prefs = new Prefs(ctx);

    @Test
    public void interfaceIsLockedToDefaultOutsideAdminMode() {
        // Setting interface 1 outside admin mode leaves 0. Leaving admin mode and entering it
        // again must also reset the choice to 0, not bring back the 1 set while admin.
        prefs.setIface(1);
        assertEquals(0, prefs.getIface());
        prefs.setAdmin(true);
        prefs.setIface(1);
        assertEquals(1, prefs.getIface());
        prefs.setAdmin(false);
        prefs.setAdmin(true);
        assertEquals(0, prefs.getIface());
    }

    @Test
    public void badChannelsMatchWholeNamesWithoutDuplicates() {
        // Whole-name matching: CCTV1 is bad but its prefix CCTV is not. The repeated CCTV1 and the
        // empty name are not stored, so the stored value is the two names in insertion order
        // joined by a newline.
        prefs.addBadChannel("CCTV1高清");
        prefs.addBadChannel("CCTV1");
        prefs.addBadChannel("CCTV1");
        prefs.addBadChannel("");
        assertTrue(prefs.isBadChannel("CCTV1"));
        assertFalse(prefs.isBadChannel("CCTV"));
        assertEquals("CCTV1高清\nCCTV1", ctx.getSharedPreferences("xztv", 0).getString("bad_channels", null));
        prefs.clearBadChannels();
        assertFalse(prefs.isBadChannel("CCTV1高清"));
    }

    @Test
    public void lastGoodLineIsKeptPerChannel() {
        prefs.setLastGoodLine("甲", "http://a/1");
        prefs.setLastGoodLine("乙", "http://b/2");
        // A null URL must not erase 甲's stored line; an unknown channel gives null.
        prefs.setLastGoodLine("甲", null);
        assertEquals("http://a/1", prefs.lastGoodLine("甲"));
        assertEquals("http://b/2", prefs.lastGoodLine("乙"));
        assertNull(prefs.lastGoodLine("丙"));
    }

    @Test
    public void backupIsRestoredOnlyOntoWipedPreferencesThenRemoved() {
        File backup = new File(ctx.getFilesDir(), "update_backup.txt");
        prefs.setAdmin(true);
        prefs.setIface(1);
        prefs.setAspect(1);
        prefs.setShowTime(false);
        // The backup goes to update_backup.txt in the files directory; restore must delete it
        // whether it applies the backup or not.
        prefs.backupForUpdate(ctx);
        prefs.setShowTime(true);
        prefs.restoreAfterUpdate(ctx);             // 偏好还在：不覆盖
        assertTrue(prefs.showTime());
        assertFalse(backup.exists());

        prefs.setShowTime(false);
        prefs.backupForUpdate(ctx);
        // Clearing the 'xztv' preferences is the wiped state; only then does restore bring back
        // admin, interface 1, aspect 1 and showTime false.
        ctx.getSharedPreferences("xztv", 0).edit().clear().commit();
        Prefs fresh = new Prefs(ctx);
        fresh.restoreAfterUpdate(ctx);
        assertTrue(fresh.isAdmin());
        assertEquals(1, fresh.getIface());
        assertEquals(1, fresh.getAspect());
        assertFalse(fresh.showTime());
        assertFalse(backup.exists());
    }
}
