package com.dorriza.loremyr;

import android.content.ActivityNotFoundException;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

/**
 * Opens the web app as a trusted web activity in the user's browser.
 * If the browser gives no answer within WAIT_MS of the launch, the page
 * is opened in an ordinary custom tab of the picked provider instead.
 */
public class MainActivity extends LauncherActivity {

    /**
     * Wait of 8000 ms (8 s), restarted on every launch and resume, before a plain custom tab is
     * opened instead.
     */
    private static final long WAIT_MS = 8000;

    private static final int ASK_NOTIFICATIONS = 41;

    private static final String PREFS = "loremyr";
    private static final String ASKED = "asked_notifications";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable is kept in a field so removeCallbacks matches the one that was posted. A fresh
     * method reference would be a different object.
     */
    private final Runnable noAnswer = this::openInTabAfterNoAnswer;
    private boolean launched;
    private boolean asking;

    /** On Android 13 and later, POST_NOTIFICATIONS is asked for once per
     *  install before the launch; the launch then waits for the answer. */
    @Override
    protected boolean shouldLaunchImmediately() {
        // onCreate reads this after super.onCreate. It is true only on Android 13+, without the
        // grant, and if not yet asked.
        asking = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                && !getSharedPreferences(PREFS, MODE_PRIVATE)
                        .getBoolean(ASKED, false);
        return !asking;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (asking && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Stored before the request so the prompt is offered once even if it is dismissed or
            // the activity is recreated.
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putBoolean(ASKED, true).apply();
            requestPermissions(
                    new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
                    ASK_NOTIFICATIONS);
        }
    }

    /** The launch goes on whether the permission was granted or not. */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only this request code starts the launch, and only if a recreated instance has not
        // launched already.
        if (requestCode == ASK_NOTIFICATIONS && !launched) launchTwa();
    }

    @Override
    protected void launchTwa() {
        super.launchTwa();
        // Set only after the launch. waitForBrowser ignores resumes before this, such as the one
        // after the permission dialog.
        launched = true;
        waitForBrowser();
    }

    /** Tells the user the browser can't run the TWA, then falls back as usual. */
    @Override
    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        TwaLauncher.FallbackStrategy twa = super.getFallbackStrategy();
        return (context, twaBuilder, provider, onLaunched) -> {
            // The browser answered by refusing, so the no-answer timer must not open a second tab.
            handler.removeCallbacks(noAnswer);
            say(getString(R.string.browser_refused,
                    browserName(provider)));
            twa.launch(context, twaBuilder, provider, onLaunched);
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        waitForBrowser();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving for the browser cancels the timer. Coming back restarts the full wait.
        handler.removeCallbacks(noAnswer);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(noAnswer);
        super.onDestroy();
    }

    private void waitForBrowser() {
        if (!launched || isFinishing()) return;
        // Removing first keeps at most one timer pending.
        handler.removeCallbacks(noAnswer);
        handler.postDelayed(noAnswer, WAIT_MS);
    }

    private void openInTabAfterNoAnswer() {
        // The delayed run can fire after finishing has begun.
        if (isFinishing() || isDestroyed()) return;
        String browser = TwaProviderPicker.pickProvider(getPackageManager()).provider;
        // No provider means nothing on the device can show the page.
        if (browser == null) {
            say(getString(R.string.no_browser));
            finish();
            return;
        }
        CustomTabsIntent tab = new CustomTabsIntent.Builder().build();
        // Pins the tab to the picked browser instead of letting the system choose.
        tab.intent.setPackage(browser);
        try {
            tab.launchUrl(this, getLaunchingUrl());
            say(getString(R.string.browser_no_answer, browserName(browser)));
        } catch (ActivityNotFoundException e) {
            say(getString(R.string.no_browser));
        }
        // Every path ends the activity.
        finish();
    }

    private String browserName(String browser) {
        if (browser == null) return getString(R.string.your_browser);
        PackageManager pm = getPackageManager();
        try {
            return pm.getApplicationLabel(
                    pm.getApplicationInfo(browser, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // The package name is shown when no label is found.
            return browser;
        }
    }

    private void say(String text) {
        // The application context lets the toast stay up after this activity finishes.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
