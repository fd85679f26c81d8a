/*
 * Runs the live wallpaper engine against Robolectric's media player. MainActivityTest's helpers
 * first tick clips and toggle sound through the real screen, so the engine reads the same database
 * and preferences. Each test finds the wallpaper service through the manifest, creates its engine
 * and gives it a surface. It then drives completion, visibility and touch callbacks and inspects
 * the player that the engine holds. That player is read by reflection from the field mediaPlayer,
 * so renaming that field breaks these tests.
 */
package com.valrarix.livewallpaper;

import static com.valrarix.livewallpaper.MainActivityTest.launch;
import static com.valrarix.livewallpaper.MainActivityTest.menu;
import static com.valrarix.livewallpaper.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ServiceWaTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned on every startEngine, so later calls act on the newest engine.
     */
    private ServiceWa.VideoEngine engine;

    @Before
    public void decoder() {
        // Robolectric's player stands in for the decoder: every clip lasts a second, and a clip
        // opened from its raw file is known by its place in the resource apk.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
    }

    /** The host finds the wallpaper service in the manifest, creates it and gives its engine a surface. */
    private ServiceInfo startEngine() throws Exception {
        // Querying the wallpaper interface checks the manifest entry itself; the first match is
        // taken.
        ServiceInfo info = app.getPackageManager().queryIntentServices(new Intent(WallpaperService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo;
        WallpaperService service = Robolectric.buildService(Class.forName(info.name).asSubclass(WallpaperService.class)).create().get();
        // The cast fails if the service's engine is not a ServiceWa.VideoEngine.
        engine = (ServiceWa.VideoEngine) service.onCreateEngine();
        // The tests expect STARTED straight after this surface is given.
        engine.onSurfaceCreated(new SurfaceView(app).getHolder());
        return info;
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(engine, "mediaPlayer");
    }

    private State state() {
        return shadowOf(player()).getState();
    }

    /** The raw name of the clip playing, whether opened by id or from its raw file. */
    private String playing() throws Exception {
        DataSource source = shadowOf(player()).getDataSource();
        // Tries s1 to s14 in both forms the engine may use to open a clip: a resource URI, or a
        // descriptor whose source string is its offset under the transform set in decoder.
        for (int i = 1; i <= 14; i++) {
            int id = app.getResources().getIdentifier("s" + i, "raw", app.getPackageName());
            // Each descriptor is opened only to read its offset, and try-with-resources closes it.
            try (AssetFileDescriptor file = app.getResources().openRawResourceFd(id)) {
                if (source.equals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id))
                        || source.equals(DataSource.toDataSource("at " + file.getStartOffset()))) {
                    return "s" + i;
                }
            }
        }
        throw new AssertionError("no clip playing");
    }

    private void end() {
        // Acts as though the clip reached its end, so the engine moves on as it would after
        // playback.
        shadowOf(player()).invokeCompletionListener();
    }

    private void doubleTap(long at) {
        // Two taps 100 ms apart, each a down and then an up 10 ms later at the same point; calls
        // at 0 and 1000 stay far enough apart to count as separate double taps.
        for (long down : new long[]{at, at + 100}) {
            engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
            engine.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 10, 10, 0));
        }
    }

    @Test
    public void playsEveryPickedClipOnceBeforeAnyRepeats() throws Exception {
        MainActivity activity = launch();
        // Cells 0, 3 and 5 are clips s1, s4 and s6.
        for (int position : new int[]{0, 3, 5}) tap(activity, R.id.gridView, position, R.id.checkVideo);
        ServiceInfo info = startEngine();
        assertEquals(Manifest.permission.BIND_WALLPAPER, info.permission);
        assertEquals(R.xml.wallpaper, info.metaData.getInt(WallpaperService.SERVICE_META_DATA));
        assertEquals(State.STARTED, state());
        String last = playing();
        HashSet<String> played = new HashSet<>(Arrays.asList(last));
        // Two more completions must bring up the other two picks, so all three play before any
        // repeats.
        for (int i = 0; i < 2; i++) {
            end();
            assertEquals(State.STARTED, state());
            played.add(playing());
        }
        assertEquals(new HashSet<>(Arrays.asList("s1", "s4", "s6")), played);
        last = playing();
        // Once the round is over, the next clip differs from the last one, so a new round never
        // opens with the clip just played.
        end();
        assertNotEquals(last, playing());
    }

    @Test
    public void hidingPausesAndShowingReloadsThePicksAndTheSound() throws Exception {
        MainActivity activity = launch();
        tap(activity, R.id.gridView, 0, R.id.checkVideo);
        // Muting before the engine starts; the volume of 0 must hold across a clip change too.
        menu(activity, R.id.volume);
        startEngine();
        assertEquals("s1", playing());
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);
        end();
        assertEquals(0f, shadowOf(player()).getLeftVolume(), 0);

        // While the wallpaper is hidden, the picks change to s2 alone and the sound comes back on;
        // showing it again must pick up both changes.
        engine.onVisibilityChanged(false);
        assertEquals(State.PAUSED, state());
        tap(activity, R.id.gridView, 0, R.id.checkVideo);
        tap(activity, R.id.gridView, 1, R.id.checkVideo);
        menu(activity, R.id.volume);
        engine.onVisibilityChanged(true);
        assertEquals(State.STARTED, state());
        assertEquals(1f, shadowOf(player()).getLeftVolume(), 0);
        end();
        // After the current clip ends, s2 is the only pick left to play.
        assertEquals("s2", playing());
    }

    @Test
    public void withNothingPickedTheFirstFreeClipPlays() throws Exception {
        MainActivity activity = launch();
        startEngine();
        assertEquals("s1", playing());
        tap(activity, R.id.gridView, 1, R.id.checkVideo);
        // A second engine starts with s2 ticked; s2 is then unticked while hidden, so the reload
        // finds nothing picked and falls back to s1 again.
        startEngine();
        engine.onVisibilityChanged(false);
        tap(activity, R.id.gridView, 1, R.id.checkVideo);
        engine.onVisibilityChanged(true);
        end();
        assertEquals(State.STARTED, state());
        assertEquals("s1", playing());
    }

    @Test
    public void aDoubleTapPausesAndTheNextResumes() throws Exception {
        tap(launch(), R.id.gridView, 0, R.id.checkVideo);
        startEngine();
        // The engine's window flags must leave FLAG_NOT_TOUCHABLE clear for touches to reach
        // onTouchEvent.
        int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        doubleTap(0);
        assertEquals(State.PAUSED, state());
        engine.onVisibilityChanged(false);
        // Hiding and then showing again must keep a pause made by the user.
        engine.onVisibilityChanged(true);
        assertEquals(State.PAUSED, state());
        doubleTap(1000);
        assertEquals(State.STARTED, state());
    }
}
