/*
 * An activity with no screen of its own: it broadcasts SHOW_LARGER_IMAGE and finishes at once.
 */
package com.galrevex.common.windows;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// Started by the story page's "+" tap: WOFL shows the larger image (dialog 5), so this only asks for it
public class StoryMediaViewer extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendBroadcast(new Intent("SHOW_LARGER_IMAGE"));
        // Finishing right away returns the user to the story screen without showing a page of its
        // own.
        finish();
    }
}
