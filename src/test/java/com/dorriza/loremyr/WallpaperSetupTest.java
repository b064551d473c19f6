package com.dorriza.loremyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSetupTest {
    /**
     * "lmd_" followed by 64 lowercase hex digits. OTHER has the same form but all f, so it is
     * valid and different from KEY.
     */
    static final String KEY = "lmd_" + "0123456789abcdef".repeat(4);
    static final String OTHER = "lmd_" + "f".repeat(64);

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aGoodKeyIsStoredAndThePreviewOpens() {
        WallpaperSetup setup = open(KEY);
        assertEquals(KEY, storedKey());
        assertPreview();
        assertTrue(setup.isFinishing());
    }

    @Test
    public void aMalformedKeyStoresNothing() {
        // In turn a wrong prefix, uppercase hex, and one digit too few. Each makes the activity
        // finish with nothing stored and nothing started.
        for (String key : new String[] {"lmx_" + "0".repeat(64), "lmd_" + "A".repeat(64), "lmd_" + "0".repeat(63)}) {
            assertTrue(open(key).isFinishing());
            assertNull(storedKey());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }

    @Test
    public void aDifferentKeyIsReplacedOnlyAfterYes() {
        store(OTHER);
        open(KEY);
        // No keeps the old key.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(OTHER, storedKey());

        open(KEY);
        // Dismissing the dialog counts as no as well: the key stays and no preview starts.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(OTHER, storedKey());
        assertNull(shadowOf(app).getNextStartedActivity());

        open(KEY);
        // Only yes replaces the key, and the preview follows as with a first key.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(KEY, storedKey());
        assertPreview();
    }

    @Test
    public void theSameKeyGoesStraightToThePreview() {
        store(KEY);
        open(KEY);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertPreview();
    }

    @Test
    public void withoutAPreviewTheChooserOpens() {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // preview fails and the chooser registered below is the only way out.
        shadowOf(app).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "Chooser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);

        open(KEY);
        assertEquals(KEY, storedKey());
        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER,
                shadowOf(app).getNextStartedActivity().getAction());
    }

    private WallpaperSetup open(String key) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("loremyr://wallpaper?key=" + key));
        // Checks that the link reaches WallpaperSetup through the manifest's filter, not only by
        // naming the class.
        assertEquals(WallpaperSetup.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        return Robolectric.buildActivity(WallpaperSetup.class, link).setup().get();
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.replace_title), shadowOf(dialog).getTitle());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertPreview() {
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
        assertEquals(new ComponentName(app, MapWallpaper.class),
                preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(app.getString(R.string.setup_done), ShadowToast.getTextOfLatestToast());
    }

    static void store(String key) {
        // commit() writes synchronously, so the key is in place before the next activity or engine
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("loremyr", Context.MODE_PRIVATE).edit().putString("device_key", key).commit();
    }

    static String storedKey() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("loremyr", Context.MODE_PRIVATE).getString("device_key", null);
    }
}
