/*
 * Live wallpaper that plays the clips ticked in MainActivity, reading their entry names from the
 * Selected table. Each engine owns one MediaPlayer drawn onto the wallpaper surface. The
 * constructor prepares a random clip, onSurfaceCreated attaches and starts it, and onCompletion
 * loads another random clip not yet in history. Each return to view reloads the playlist and the
 * volume flag from the shared preferences. A double tap toggles the pause state in isPause, and
 * visibility changes respect that state.
 */
package com.valrarix.livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.valrarix.livewallpaper.Functional.DBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

public class ServiceWa extends WallpaperService {

    /**
     * Static, so it is shared by every engine; written each time a surface is destroyed.
     */
    protected static int playheadTime = 0;
    /**
     * Set only by the double-tap handler and held on the service, so all engines of this service
     * share it.
     */
    protected boolean isPause;

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }
    class VideoEngine extends Engine implements  MediaPlayer.OnCompletionListener{
        SurfaceHolder holder;
        private final String TAG = getClass().getSimpleName();
        private MediaPlayer mediaPlayer;
        /**
         * Indices into videos already played in the current round, not resource ids.
         */
        HashSet<Integer>history= new HashSet<Integer>();
        /**
         * Raw resource ids of the playlist, rebuilt by fillArray.
         */
        ArrayList<Integer> videos;
        int currId = 0;
        boolean volume = true;
        SharedPreferences sharedPref;

        Bitmap bg;
        Context context;

        public VideoEngine() {
            super();
            Log.i(TAG, "( VideoEngine )");
            // Touch events are off by default; the double tap in onTouchEvent needs them.
            setTouchEventsEnabled(true);
            context = getApplicationContext();
            videos=new ArrayList<Integer>();
            fillArray();
            // fillArray leaves at least one clip, because nextInt(0) throws.
            int res = new Random().nextInt(videos.size());
            history.add(res);
            currId=videos.get(res);
            // MediaPlayer.create returns an already prepared player, so onSurfaceCreated can start
            // it without calling prepare.
            mediaPlayer = MediaPlayer.create(ServiceWa.this.getBaseContext(), videos.get(res));
            sharedPref = getSharedPreferences("shareSettingsWallPapper",MODE_PRIVATE);
            volume = sharedPref.getBoolean("volume",true);
            mediaPlayer.setOnCompletionListener(this);
            Log.i(TAG,res+" res "+mediaPlayer.getDuration());
        }



        /**
         * Rebuilds the playlist from Selected, turning each stored entry name back into a raw
         * resource id. history is cleared as well so its indices match the new list. With nothing
         * ticked, the first free clip plays, so the list is never empty.
         */
        private void fillArray(){
            history.clear();
            videos.clear();
            DBHelper dbHelper = new DBHelper(context,  DBHelper.Selected);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor=db.rawQuery("SELECT * FROM Selected",null);
            if(cursor.moveToFirst()){
                do{
                    String name=cursor.getString(cursor.getColumnIndex("nameRaw"));
                    // getIdentifier turns the stored name back into an id; a name with no matching
                    // raw resource yields 0.
                    int resID= context.getResources().getIdentifier(name, "raw",
                            context.getPackageName());
                    videos.add(resID);
                }
                while (cursor.moveToNext());
            }
            cursor.close();
            dbHelper.close();
            if(videos.isEmpty())
                videos.add(R.raw.s1);
        }


        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "onSurfaceCreated");
            this.holder = holder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                }
                mediaPlayer.setSurface(holder.getSurface());
                if(!volume) {
                    mediaPlayer.setVolume(0f, 0f);
                    Log.i("volumeErrror","volumeOfff");
                }
                mediaPlayer.start();

        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "( INativeWallpaperEngine ): onSurfaceDestroyed");
            // The position is read before reset and release, because after release the player can
            // no longer be queried.
            playheadTime = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Reloading the playlist here picks up ticks made in MainActivity while the wallpaper
            // was hidden.
            if (visible) {
                fillArray();
                sharedPref = getSharedPreferences("shareSettingsWallPapper",MODE_PRIVATE);
                volume = sharedPref.getBoolean("volume",true);
                if(volume){
                    mediaPlayer.setVolume(1f, 1f);
                    Log.i("VolumeInfo","unmute");
                }else{
                    mediaPlayer.setVolume(0f, 0f);
                    Log.i("VolumeInfo","mute");
                }
                mediaPlayer.setOnCompletionListener(this);
                // A clip the user paused by double tap stays paused.
                if(isPause)
                    mediaPlayer.pause();
                else
                    mediaPlayer.start();
            } else
            {
                // If the user already paused by double tap, pause is not called again.
                if(!isPause)
                    mediaPlayer.pause();
            }
            }



        @Override
        public void onTouchEvent(MotionEvent event) {
            // Forwards to the detector first so it can see double taps.
            gestureDetector.onTouchEvent(event);
            super.onTouchEvent(event);
        }
        private GestureDetector gestureDetector = new GestureDetector(ServiceWa.this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles playback; isPause also tells onVisibilityChanged whether to resume.
                if (isPause) {
                    mediaPlayer.start();
                    isPause = false;
                }else{
                    mediaPlayer.pause();
                    isPause=true;
                }
                return super.onDoubleTap(e);
            }
        });


        @Override
        public void onCompletion(MediaPlayer mp) {
            int res;
            AssetFileDescriptor afd;
            try {
                if(videos.size()>1){
                    // pick a random clip that has not been played since the history was last cleared
                    Random rnd=new Random();
                    // Once history holds as many entries as the playlist, a new round starts,
                    // seeded with currId.
                    if(history.size()==videos.size()){
                        history.clear();
                        history.add(currId);
                        Log.d("myLog","CLEAR LASTNEXT "+currId);
                    }
                    // The check above keeps history smaller than videos, so some index is free and
                    // the loop ends. With three clips and history {0,2}, draws repeat until 1. On
                    // the next completion, history {0,1,2} is full and reset to {1}, so the pick
                    // is 0 or 2.
                    do {
                        res=rnd.nextInt(videos.size());
                    }
                    while (history.contains(res));

                    Log.d("mylog","historyContaons "+res);
                    history.add(res);

                }else{
                    // With a single clip there is no other to choose, so index 0 replays.
                    res=videos.size()-1;
                }
                    currId=res;
                    afd = getApplicationContext().getResources().openRawResourceFd(videos.get(res));
                    // reset returns the player to idle, the only state where setDataSource is
                    // allowed; prepare must then finish before start.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());

                    afd.close();
                    mediaPlayer.prepare();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                    }
                    // The surface kept from onSurfaceCreated is attached again after the reset.
                    mediaPlayer.setSurface(holder.getSurface());
                    mediaPlayer.start();
                }catch(IOException e){
                    e.printStackTrace();
                }
        }
    }
}
