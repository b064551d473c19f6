/*
 * Fills each home screen widget with two buttons that open the web app's address at a different
 * fragment, handled only by this app's package. onUpdate gives every id it receives the same
 * views, and open builds one PendingIntent per button.
 */
package com.dorriza.loremyr;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * The home screen widget: two buttons that open the web app through this
 * app, one at #jot and one at #sent.
 */
public class QuickWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager,
            int[] ids) {
        for (int id : ids) {
            RemoteViews view = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            view.setOnClickPendingIntent(R.id.widget_jot,
                    open(context, "#jot", 1));
            view.setOnClickPendingIntent(R.id.widget_send,
                    open(context, "#sent", 2));
            manager.updateAppWidget(id, view);
        }
    }

    private static PendingIntent open(Context context, String where,
            int code) {
        // Setting the package keeps the link inside this app, and NEW_TASK lets the widget host
        // start an activity outside any task.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://notes.example/app" + where))
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // IMMUTABLE stops the host from filling in the intent, and UPDATE_CURRENT refreshes an
        // existing matching PendingIntent.
        return PendingIntent.getActivity(context, code, intent,
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
