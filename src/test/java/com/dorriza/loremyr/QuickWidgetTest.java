/*
 * Places QuickWidget through Robolectric's AppWidgetManager shadow with the widget layout, clicks
 * each of its two buttons and checks that the started intent carries the app URL with the #jot or
 * #sent fragment and lands on MainActivity.
 */
package com.dorriza.loremyr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuickWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theTwoButtonsOpenMainActivityAtJotAndSent() {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(QuickWidget.class, R.layout.widget);
        View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);

        widget.findViewById(R.id.widget_jot).performClick();
        assertOpensMainActivity("https://notes.example/app#jot");
        widget.findViewById(R.id.widget_send).performClick();
        assertOpensMainActivity("https://notes.example/app#sent");
    }

    private void assertOpensMainActivity(String url) {
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        // Resolved through the package manager, so the check holds for an implicit VIEW intent as
        // long as MainActivity is where it lands.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }
}
