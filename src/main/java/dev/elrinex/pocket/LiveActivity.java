/*
 * A single-screen player: it builds a black full-screen frame around a VideoView, attaches system
 * media controls, and starts the stream address on creation.
 */
package dev.elrinex.pocket;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/** Plays the Five Star Sports live stream full screen. */
public class LiveActivity extends Activity {
    // The broadcaster's stream address; a reserved host here, as SITE is.
    static final String STREAM = "https://live.smg.example/five-star-sports/index.m3u8";
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Dark background fills the area the video leaves empty when its aspect ratio differs from
        // the screen.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFF0D1017); setContentView(root);
        VideoView video = new VideoView(this); root.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        MediaController controller = new MediaController(this); controller.setAnchorView(video); video.setMediaController(controller);
        // start can be called before the stream is prepared; VideoView begins playback once
        // preparation completes.
        video.setVideoURI(Uri.parse(STREAM)); video.start();
    }
}
