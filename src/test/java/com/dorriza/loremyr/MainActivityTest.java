/*
 * Launches MainActivity under Robolectric with a test browser installed and checks which tab it
 * starts, which toast it shows and whether it finishes. start() installs the chosen Browser.Kind,
 * grants the notification permission and idles the main looper so that posted launch steps run.
 * assertTab() then takes the next started intent and checks its package, its URL and the
 * trusted-web-activity extra. Timers run only when the looper is idled by a set time, so the
 * eight-second no-answer deadline is tested as seven seconds with nothing started, then two
 * seconds more.
 */
package com.dorriza.loremyr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * assertTab reads this extra with false as the default, so a plain custom tab, which lacks it,
     * counts as not trusted.
     */
    private static final String AS_TWA = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensTheWebAppInTheBrowserAtLaunchUrlOrAtTheOpeningLink() {
        open(Browser.Kind.TRUSTED_WEB_ACTIVITIES, launcher());
        assertTab(true, "https://notes.example/app");

        // With null, the browser installed above stays in place. The VIEW link's data, fragment
        // included, is the URL the tab opens instead of the default.
        open(null, new Intent(Intent.ACTION_VIEW, Uri.parse("https://notes.example/app#jot")));
        assertTab(true, "https://notes.example/app#jot");
    }

    @Test
    public void asksForNotificationsOnceAndLaunchesAfterTheAnswer() {
        // Installed directly rather than through start(), so the notification permission is not
        // granted and the activity has to ask for it.
        Browser.install(Browser.Kind.TRUSTED_WEB_ACTIVITIES);
        MainActivity first = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);
        // Nothing opens before the answer.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next().getAction());

        // A denial still lets the launch go ahead: the tab below opens after the answer whatever
        // it was.
        first.onRequestPermissionsResult(41, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTab(true, "https://notes.example/app");

        // A second activity in the same run finds the question already asked, so it requests
        // nothing and the tab opens at once.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(second).getLastRequestedPermission());
        assertTab(true, "https://notes.example/app");
    }

    @Test
    public void aCustomTabsOnlyBrowserGetsACustomTabWithAToastNamingIt() {
        open(Browser.Kind.CUSTOM_TABS_ONLY, launcher());
        assertTab(false, "https://notes.example/app");
        assertEquals(app.getString(R.string.browser_refused, Browser.LABEL), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedSessionFallsBackAndCancelsTheNoAnswerTimer() {
        MainActivity activity = open(Browser.Kind.REFUSES_SESSIONS, launcher());
        assertTab(false, "https://notes.example/app");
        assertEquals(app.getString(R.string.browser_refused, Browser.LABEL), ShadowToast.getTextOfLatestToast());

        // Nine seconds passes the eight-second deadline. Nothing more starts and the activity
        // stays open, which shows the fallback cancelled the timer.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(next());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aBrowserThatGivesNoAnswerGetsAPinnedTabAfterEightSeconds() {
        MainActivity activity = open(Browser.Kind.NO_ANSWER, launcher());
        // Seven seconds is still short of the deadline, so no tab has opened yet.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertNull(next());

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTab(false, "https://notes.example/app");
        assertEquals(app.getString(R.string.browser_no_answer, Browser.LABEL), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutABrowserTheToastsSaySoAndTheActivityFinishes() {
        // No browser is installed, so the refusal toast names the app's own "your browser" string
        // instead of a browser label.
        MainActivity activity = open(null, launcher());
        assertEquals(app.getString(R.string.browser_refused, app.getString(R.string.your_browser)),
                ShadowToast.getTextOfLatestToast());

        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheAppCancelsTheNoAnswerTimer() {
        ActivityController<MainActivity> controller = start(Browser.Kind.NO_ANSWER, launcher());
        // Pausing before the deadline must cancel the timer, so nothing opens even nine seconds
        // later.
        controller.pause();

        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNull(next());
        assertFalse(controller.get().isFinishing());
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private MainActivity open(Browser.Kind browser, Intent intent) {
        return start(browser, intent).get();
    }

    /**
     * Grants the permission before setup so that the prompt never delays the launch; null leaves
     * any installed browser as it is.
     */
    private ActivityController<MainActivity> start(Browser.Kind browser, Intent intent) {
        if (browser != null) Browser.install(browser);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Returns null once no started intent is left, so assertTab fails with a NullPointerException
     * when no tab opened.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertTab(boolean trusted, String url) {
        Intent tab = next();
        assertEquals(Browser.PACKAGE, tab.getPackage());
        assertEquals(url, tab.getDataString());
        assertEquals(trusted, tab.getBooleanExtra(AS_TWA, false));
    }
}
