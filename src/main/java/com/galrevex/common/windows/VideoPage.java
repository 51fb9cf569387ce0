/*
 * An activity that plays the video at pageData's link with standard media controls. The caller
 * passes the layout id and the VideoView id as the LayoutID and VideoViewID extras.
 */
package com.galrevex.common.windows;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Hashtable;

// Plays the selected video item; layout and view ids come as extras
public class VideoPage extends Activity {
    public static Hashtable<String, Object> pageData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required, because the layout and the view are found only through them.
        setContentView(getIntent().getIntExtra("LayoutID", 0));

        VideoView videoView = (VideoView) findViewById(getIntent().getIntExtra("VideoViewID", 0));
        // pageData must be set, with a link, before this activity starts.
        videoView.setVideoURI(Uri.parse((String) pageData.get("link")));
        videoView.setMediaController(new MediaController(this));
        videoView.start();
    }
}
