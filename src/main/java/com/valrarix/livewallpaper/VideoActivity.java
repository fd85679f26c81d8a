/*
 * Plays a single bundled clip by building an android.resource URI from the package name and the
 * raw id, then starting playback at once.
 */
package com.valrarix.livewallpaper;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Previews one clip: plays the raw resource whose id comes in extra "Res".
 */
public class VideoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = findViewById(R.id.videoView);
        // With no "Res" extra the id falls back to 0, which gives a URI that names no resource.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/"
                + getIntent().getIntExtra("Res", 0)));
        videoView.start();
    }
}
