/*
 * Pops up a one-button message and, when that button is pressed, hands the platform an intent
 * naming ServiceWa so that its live wallpaper preview screen opens. Nothing is kept after
 * construction.
 */
package com.valrarix.livewallpaper.Dialogs;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.valrarix.livewallpaper.R;
import com.valrarix.livewallpaper.ServiceWa;

/**
 * Shows itself on creation; its button opens the system's live wallpaper preview for ServiceWa,
 * where the user sets it as the wallpaper.
 */
public class SettingDialog {
    public SettingDialog(Context context, final Activity activity) {
        // context supplies the dialog's window, while activity starts the intent, and activity is
        // only used once the button is tapped.
        new AlertDialog.Builder(context)
                .setMessage(R.string.SettingMessage)
                .setPositiveButton(R.string.SettingButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        // The component is built from activity's package, so it points at the
                        // ServiceWa declared in this app.
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                                new ComponentName(activity, ServiceWa.class));
                        activity.startActivity(intent);
                    }
                })
                .show();
    }
}
