/*
 * Plays one stored video file. onCreate reads the path from the "videopath" extra and attaches a
 * media controller, and onStart starts playback when a path was given. Back does not close the
 * activity, but the end of playback does.
 */
package de.jalvivan.q.android.video;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.jalvivan.q.android.R;

import java.io.File;

/**
 * to show stored videos
 */
public class Player extends Activity implements MediaPlayer.OnCompletionListener {

    private VideoView vv;
    String videopath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoplayer);
        vv = (VideoView) findViewById(R.id.videoview);
        vv.setMediaController(new MediaController(this));
        vv.setOnCompletionListener(this);
        // get intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videopath = extras.getString("videopath");
        }
    }

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videopath != null) {
            // The path names a local file, so it is turned into a file URI.
            Uri uri = Uri.fromFile(new File(videopath));
            vv.setVideoURI(uri);
            vv.requestFocus();
            vv.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        finish();
    }
}
