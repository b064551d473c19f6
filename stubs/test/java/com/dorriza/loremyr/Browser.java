/*
 * Stand-in for a browser on the device, for runs under Robolectric. install() makes Robolectric's
 * package manager know a package with a VIEW activity for web links and a Custom Tabs service;
 * binding to that service reaches Tabs below, which opens sessions. The service either takes
 * trusted web activities or custom tabs only; one kind refuses every session, and a browser that
 * never answers refuses the binding.
 */
package com.dorriza.loremyr;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

final class Browser {
    static final String PACKAGE = "org.example.browser";
    static final String LABEL = "Example Browser";

    enum Kind { TRUSTED_WEB_ACTIVITIES, CUSTOM_TABS_ONLY, REFUSES_SESSIONS, NO_ANSWER }

    private Browser() {}

    static void install(Kind kind) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.nonLocalizedLabel = LABEL;
        // Signed like any installed app; the trusted web activity's token is made from it.
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0a1b2c3d")});
        pm.installPackage(info);

        ComponentName view = new ComponentName(PACKAGE, PACKAGE + ".Open");
        pm.addActivityIfNotPresent(view);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addCategory(Intent.CATEGORY_BROWSABLE);
        links.addDataScheme("http");
        links.addDataScheme("https");
        pm.addIntentFilterForActivity(view, links);

        ComponentName tabs = new ComponentName(PACKAGE, PACKAGE + ".Tabs");
        pm.addServiceIfNotPresent(tabs);
        IntentFilter connect = new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        if (kind != Kind.CUSTOM_TABS_ONLY) {
            connect.addCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY);
        }
        pm.addIntentFilterForService(tabs, connect);

        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        if (kind == Kind.NO_ANSWER) {
            shadowOf(RuntimeEnvironment.getApplication())
                    .declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        } else {
            shadowOf(RuntimeEnvironment.getApplication())
                    .setComponentNameAndServiceForBindServiceForIntent(bind, tabs,
                            new Tabs(kind != Kind.REFUSES_SESSIONS).onBind(bind));
        }
    }

    /** The browser's Custom Tabs service: it warms up and opens sessions, or refuses them all. */
    static final class Tabs extends CustomTabsService {
        private final boolean opens;

        Tabs(boolean opens) { this.opens = opens; }

        @Override protected boolean warmup(long flags) { return true; }
        @Override protected boolean newSession(CustomTabsSessionToken session) { return opens; }
        /**
         * Only warmup and newSession can succeed. Prefetch, visuals, messaging, origin checks and
         * files are all turned down, as no launch here needs them.
         */
        @Override protected boolean mayLaunchUrl(CustomTabsSessionToken s, Uri url, Bundle extras,
                List<Bundle> others) { return false; }
        @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
        @Override protected boolean updateVisuals(CustomTabsSessionToken s, Bundle b) { return false; }
        @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken s, Uri origin) {
            return false;
        }
        @Override protected int postMessage(CustomTabsSessionToken s, String message, Bundle extras) {
            return RESULT_FAILURE_DISALLOWED;
        }
        @Override protected boolean validateRelationship(CustomTabsSessionToken s, int relation,
                Uri origin, Bundle extras) { return false; }
        @Override protected boolean receiveFile(CustomTabsSessionToken s, Uri uri, int purpose,
                Bundle extras) { return false; }
    }
}
