/*
 * Drives the launcher activity through Robolectric the way a user would: it taps cells in the free
 * and premium grids, fires toolbar menu items, and reads back the database rows, shared
 * preferences and started intents. The helpers find views by grid id and cell position, so every
 * check depends on both grids being expanded and fully laid out. Each launch builds a fresh
 * activity over the same database and preferences within a test, and that is how persistence
 * across launches is checked.
 */
package com.valrarix.livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.valrarix.livewallpaper.Functional.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest names as the launcher, as a launcher would. */
    static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolving the launcher intent from the manifest also checks that MainActivity is the
        // declared launcher; otherwise the cast below fails.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, so the grids are
        // measured and their cells exist as children.
        return (MainActivity) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The view with id view in the cell at position of the grid with id grid. */
    static View cell(MainActivity activity, int grid, int position, int view) {
        // getChildAt counts only laid-out children, so position matches a clip only because
        // expanded grids lay out every row.
        return ((GridView) activity.findViewById(grid)).getChildAt(position).findViewById(view);
    }

    static void tap(MainActivity activity, int grid, int position, int view) {
        cell(activity, grid, position, view).performClick();
    }

    /**
     * Runs the item as if it had been chosen from the toolbar menu, without opening that menu.
     */
    static void menu(MainActivity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        // Opens its own helper on the same database name the app uses, so it sees the rows the
        // activity wrote; it is closed once reading is done.
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication(), DBHelper.Selected);
        Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT nameRaw FROM Selected", null);
        while (cursor.moveToNext()) names.add(cursor.getString(0));
        cursor.close();
        helper.close();
        return names;
    }

    private static int icon(MainActivity activity) {
        // getCreatedFromResId tells which drawable resource the icon came from, which is how icons
        // are compared here.
        return shadowOf(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.volume).getIcon())
                .getCreatedFromResId();
    }

    private static boolean ticked(MainActivity activity, int grid, int position) {
        return ((CheckBox) cell(activity, grid, position, R.id.checkVideo)).isChecked();
    }

    @Test
    public void browseShowsTheFreeAndThePremiumClips() throws Exception {
        MainActivity activity = launch();
        assertEquals(activity.getString(R.string.MenuTitleToolbar), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        GridView free = activity.findViewById(R.id.gridView);
        GridView premium = activity.findViewById(R.id.gridViewPremium);
        // Expanded grids lay out every row, though the page scrolls.
        assertEquals(7, free.getChildCount());
        assertEquals(7, premium.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textPremium).getVisibility());
        assertEquals(View.VISIBLE, premium.getVisibility());
        ImageView picture = (ImageView) cell(activity, R.id.gridViewPremium, 6, R.id.imageVideo);
        // Premium cell k holds clip number 8 + k; for example, cell 6 gives s14.
        assertEquals(R.drawable.s14, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tickingStoresTheClipOnceAndTheNextLaunchShowsItTicked() throws Exception {
        MainActivity activity = launch();
        // The tap ticks free cell 1, which is clip s2. The direct OnCheck call after it repeats
        // that report, showing that a duplicate tick still leaves a single row.
        tap(activity, R.id.gridView, 1, R.id.checkVideo);
        activity.OnCheck(1, true, false);
        assertEquals(Arrays.asList("s2"), stored());
        // A second tap unticks the box, and the row is removed.
        tap(activity, R.id.gridView, 1, R.id.checkVideo);
        assertEquals(Arrays.asList(), stored());
        tap(activity, R.id.gridView, 2, R.id.checkVideo);
        // A fresh launch reads the ticks back from the database: cell 2 was stored and cell 1 was
        // removed.
        MainActivity next = launch();
        assertTrue(ticked(next, R.id.gridView, 2));
        assertFalse(ticked(next, R.id.gridView, 1));
    }

    @Test
    public void tappingAPicturePreviewsItsClipFromEitherGrid() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.gridViewPremium, 2, R.id.imageVideo);
        // A preview starts VideoActivity with the raw id in "Res" and a slide transition; premium
        // cell 2 maps to s10, while free cell 2 maps to s3.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, VideoActivity.class), started.getComponent());
        assertEquals(R.raw.s10, started.getIntExtra("Res", 0));
        assertEquals(R.anim.slide_from_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.slide_to_left, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        tap(activity, R.id.gridView, 2, R.id.imageVideo);
        assertEquals(R.raw.s3, shadowOf(activity).getNextStartedActivity().getIntExtra("Res", 0));

        // Feeding the captured intent to VideoActivity closes the loop: the URI is the package
        // name plus the id, and playback has started.
        VideoView video = Robolectric.buildActivity(VideoActivity.class, started).setup().get().findViewById(R.id.videoView);
        assertEquals("android.resource://com.valrarix.livewallpaper/" + R.raw.s10, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    }

    @Test
    public void theVolumeItemFlipsTheSoundSettingAndItsIcon() throws Exception {
        MainActivity activity = launch();
        assertEquals(R.drawable.volume_up, icon(activity));
        menu(activity, R.id.volume);
        // A default of true means a missing key would fail this check, so it proves that false was
        // written; the later check uses a default of false for the same reason.
        assertFalse(activity.getSharedPreferences("shareSettingsWallPapper", 0).getBoolean("volume", true));
        assertEquals(R.drawable.volume_off, icon(activity));
        // A new launch shows the muted icon too, so the icon follows the stored setting and not
        // just the last tap.
        assertEquals(R.drawable.volume_off, icon(launch()));
        menu(activity, R.id.volume);
        assertTrue(activity.getSharedPreferences("shareSettingsWallPapper", 0).getBoolean("volume", false));
        assertEquals(R.drawable.volume_up, icon(activity));
    }

    @Test
    public void tickingAPremiumClipUnlocksNothingWithoutPlayBilling() throws Exception {
        MainActivity activity = launch();
        // Without a completed purchase, ticking a premium cell leaves the box clear, stores
        // nothing and writes no "boolResult" flag, and the grids stay seven and seven.
        tap(activity, R.id.gridViewPremium, 0, R.id.checkVideo);
        // Idling the main looper lets any work posted by the tap run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ticked(activity, R.id.gridViewPremium, 0));
        assertEquals(Arrays.asList(), stored());
        assertFalse(activity.getSharedPreferences("shareSettingsWallPapper", 0).contains("boolResult"));
        assertEquals(7, ((GridView) activity.findViewById(R.id.gridView)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridViewPremium).getVisibility());
    }

    @Test
    public void aReportedPurchasePutsAllClipsInTheMainGridFromThenOn() throws Exception {
        MainActivity activity = launch();
        // Reports the upgrade product as bought without any purchase flow, with null passed as the
        // details.
        activity.onProductPurchased("wallpaper_upgrade", null);
        shadowOf(Looper.getMainLooper()).idle();
        // All 14 clips now sit in the main grid, and the premium label and grid are gone.
        assertEquals(14, ((GridView) activity.findViewById(R.id.gridView)).getChildCount());
        assertEquals(View.GONE, activity.findViewById(R.id.textPremium).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.gridViewPremium).getVisibility());
        // Premium clip k now sits at 7 + k, is stored when ticked and previews its own clip.
        tap(activity, R.id.gridView, 9, R.id.checkVideo);
        // Cell 9 is premium clip 2, which is s10, and it is now stored like a free tick.
        assertEquals(Arrays.asList("s10"), stored());
        tap(activity, R.id.gridView, 9, R.id.imageVideo);
        assertEquals(R.raw.s10, shadowOf(activity).getNextStartedActivity().getIntExtra("Res", 0));
        // A relaunch still shows all 14, so the unlock was stored.
        assertEquals(14, ((GridView) launch().findViewById(R.id.gridView)).getCount());
    }

    @Test
    public void settingsOpensTheLiveWallpaperPreviewOfServiceWa() throws Exception {
        MainActivity activity = launch();
        menu(activity, R.id.settings);
        // The latest dialog is the one the settings item just showed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the button's click run before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        // This is the same component that ServiceWaTest finds through the manifest and starts.
        assertEquals(new ComponentName(activity, ServiceWa.class),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }
}
