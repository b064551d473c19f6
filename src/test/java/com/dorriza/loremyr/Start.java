/*
 * Entry points run by hand rather than assertions: each test plays Android's part in one way into
 * the app and prints what happened. Components are found through package manager queries against
 * the manifest and loaded by class name, so a renamed component is still picked up. open()
 * resolves and builds an activity. report() drains the started intents and prints them in start
 * order with their data, package, trusted-web-activity flag, wallpaper component and the latest
 * toast. wallpaper() first goes through the setup link to store the key, then runs the declared
 * wallpaper service and prints the cached files.
 */
package com.dorriza.loremyr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Android's part for each way into the app, under Robolectric, and prints what the app did.
 * Run one at a time: mvn -q test -Dtest=Start#app (or #widget, #link, #wallpaper).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageManager pm = app.getPackageManager();

    /** The launcher icon, with the stand-in browser installed; the notification prompt is granted. */
    @Test
    public void app() throws Exception {
        Browser.install(Browser.Kind.TRUSTED_WEB_ACTIVITIES);
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        Activity activity = open(launch);
        // Answers only if the activity asked. The grant goes both into the shadow application and
        // into the callback, so that a later permission check agrees with the answer.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("asked for " + Manifest.permission.POST_NOTIFICATIONS + ": granted");
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Passes back the request code the activity used, so that it recognises the answer as
            // its own.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        report();
    }

    /** A home screen places the widget that the manifest declares and taps each button. */
    @Test
    public void widget() throws Exception {
        // Takes the first receiver for APPWIDGET_UPDATE in this package; get(0) throws if the
        // manifest declares none.
        ActivityInfo receiver = pm.queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0).activityInfo;
        XmlResourceParser info = receiver.loadXmlMetaData(pm, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (info.next() != XmlResourceParser.START_TAG) continue;
        // The loop above stops at the first start tag, the root of the provider XML, which holds
        // initialLayout; a missing attribute gives 0.
        int layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(
                Class.forName(receiver.name).asSubclass(AppWidgetProvider.class), layout);
        View widget = shadowOf(manager).getViewFor(id);
        for (int button : new int[] {R.id.widget_jot, R.id.widget_send}) {
            widget.findViewById(button).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            // opened.getData() prints as null for an intent without data.
            System.out.println("tapped " + app.getResources().getResourceEntryName(button) + ": opens "
                    + pm.resolveActivity(opened, 0).activityInfo.name + " at " + opened.getData());
        }
    }

    /** A link given as -Dlink=..., opened as Android opens a VIEW link. */
    @Test
    public void link() throws Exception {
        openLink(System.getProperty("link"));
    }

    private void openLink(String link) throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Read after the link has been handled, so it shows what the link stored, or what was
        // there before.
        String key = WallpaperSetupTest.storedKey();
        System.out.println("stored key: " + (key != null ? key : "nothing stored"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null) System.out.println("dialog: " + shadowOf(dialog).getTitle());
        report();
    }

    /**
     * The wallpaper that the manifest declares, shown with the key given as -Dkey=... (stored
     * through the setup link) and the graph server given as -Dloremyr.graph=...
     */
    @Test
    public void wallpaper() throws Exception {
        openLink("loremyr://wallpaper?key=" + System.getProperty("key"));
        // The first service answering WallpaperService.SERVICE_INTERFACE in this package, as a
        // wallpaper picker would find it.
        String name = pm.queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), 0).get(0).serviceInfo.name;
        WallpaperService service = (WallpaperService) Robolectric.setupService(
                Class.forName(name).asSubclass(Service.class));
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        File graph = new File(app.getFilesDir(), "wallpaper-graph.json");
        File positions = new File(app.getFilesDir(), "wallpaper-positions.json");
        // Waits up to 50 sleeps of 100 ms, five seconds, for the positions file. The looper is not
        // idled here, so only off-main-thread work can progress.
        for (int i = 0; i < 50 && !positions.exists(); i++) Thread.sleep(100);
        for (File file : new File[] {graph, positions}) {
            System.out.println(file.getName() + ": "
                    + (file.exists() ? Files.readString(file.toPath()) : "nothing cached"));
        }
    }

    private Activity open(Intent intent) throws Exception {
        String name = pm.resolveActivity(intent, 0).activityInfo.name;
        System.out.println("opening " + name + " with " + intent);
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private void report() {
        ShadowLooper.idleMainLooper();
        List<Intent> started = new ArrayList<>();
        // Intents come back newest first, so inserting each at the front puts the list back in the
        // order they were started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started.add(0, i);
        for (Intent i : started) {
            ComponentName wallpaper = i.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
            System.out.println("started: " + i.getAction() + (i.getData() != null ? " " + i.getData() : "")
                    + (i.getPackage() != null ? " in " + i.getPackage() : "")
                    + (i.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false)
                            ? " as a trusted web activity" : "")
                    + (wallpaper != null ? " for " + wallpaper.flattenToShortString() : ""));
        }
        // The latest toast of the whole run, which may come from an earlier step than the last
        // intent.
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}
