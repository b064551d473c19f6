/*
 * Stand-in for the library's LauncherActivity. The androidbrowserhelper 2.0.0 that Maven Central
 * serves has no shouldLaunchImmediately() and no launchTwa(), which MainActivity overrides, so its
 * own LauncherActivity is left out of the build and this one takes its place. It holds only what
 * MainActivity overrides or calls; the launch goes through the library's real TwaLauncher.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
    private TwaLauncher launcher;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (shouldLaunchImmediately()) launchTwa();
    }

    /** Subclasses that must do something first return false and call launchTwa() later. */
    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        if (launcher == null) launcher = new TwaLauncher(this);
        launcher.launch(new TrustedWebActivityIntentBuilder(getLaunchingUrl()), null, null,
                getFallbackStrategy());
    }

    /** The link that opened the activity, else the manifest's DEFAULT_URL. */
    protected Uri getLaunchingUrl() {
        Uri link = getIntent().getData();
        return link != null ? link : Uri.parse(LauncherActivityMetadata.parse(this).defaultUrl);
    }

    protected TwaLauncher.FallbackStrategy getFallbackStrategy() {
        // Always the custom-tab fallback here, whatever the manifest sets; the library's
        // LauncherActivity chooses a WebView fallback when its metadata asks for one.
        return TwaLauncher.CCT_FALLBACK_STRATEGY;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (launcher != null) launcher.destroy();
    }
}
