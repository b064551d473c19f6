package com.dorriza.loremyr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Takes a device key from the "key" query parameter of the opening link.
 * A key with the right shape is stored and the live wallpaper preview
 * opens. If a different key is already stored, the user is asked before
 * it gets replaced.
 */
public class WallpaperSetup extends Activity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Uri link = getIntent().getData();
        String key = link == null ? null : link.getQueryParameter("key");
        // Must be "lmd_" plus exactly 64 lowercase hex digits, since matches() tests the whole
        // string. Otherwise nothing is stored.
        if (key == null || !key.matches("lmd_[0-9a-f]{64}")) {
            finish();
            return;
        }

        String known = getSharedPreferences("loremyr", MODE_PRIVATE)
                .getString("device_key", null);
        // The same key again skips the question and goes straight to the preview.
        if (known != null && !known.equals(key)) {
            // Declining or dismissing the dialog closes without storing.
            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle(R.string.replace_title)
                    .setMessage(R.string.replace_message)
                    .setPositiveButton(R.string.replace_yes,
                            (d, w) -> use(key))
                    .setNegativeButton(R.string.replace_no, (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        } else {
            use(key);
        }
    }

    private void use(String key) {
        // Stored before the preview starts, so the key is kept even if no preview opens.
        getSharedPreferences("loremyr", MODE_PRIVATE).edit()
                .putString("device_key", key).apply();

        Intent preview = new Intent(
                WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                .putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(this, MapWallpaper.class));
        try {
            startActivity(preview);
            // The toast appears only when the preview started.
            Toast.makeText(this, R.string.setup_done, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // no preview available: open the live wallpaper chooser instead
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
        // Finishes in both branches.
        finish();
    }
}
