/*
 * Static click and item-click listeners shared by the app's views, each turning a tap into a
 * content request or a system activity. Listeners that load content put a shallow copy of the
 * chosen item into NetworkHandler.selectedMenuItemHash and then call NetworkHandler.makeRequest
 * with a request type and a link. Listeners that open the camera, gallery, dialer or browser go
 * through the static mActivity. setActivity must run before any of those fire, or they fail with a
 * NullPointerException.
 */
package com.galrevex.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.AnimationPage;
import com.galrevex.common.windows.AudioPage;
import com.galrevex.common.windows.ImagePage;
import com.galrevex.common.windows.MenuPage;
import com.galrevex.common.windows.MyReportPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.StoryPage;
import com.galrevex.common.windows.VideoPage;

import java.io.File;
import java.util.Hashtable;

public class ActionListener {

    private static Activity mActivity;

    /**
     * Acts only when the weather item has a non-blank "link", so "  " counts as missing; any
     * exception, such as a bad cast, is swallowed and the tap does nothing.
     */
    public static OnClickListener WeatherBugClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //go to the weather menu when it has a link
            try {
                if (NetworkHandler.weatherMenuItemHash != null &&
                        NetworkHandler.weatherMenuItemHash.containsKey("link") &&
                        NetworkHandler.weatherMenuItemHash.get("link") != null &&
                        !NetworkHandler.weatherMenuItemHash.get("link").toString().trim().equals("")) {

                    // Two separate shallow clones: the local one is only read for the link, and
                    // selectedMenuItemHash gets its own table, so later puts or removes on
                    // weatherMenuItemHash do not change it.
                    Hashtable<String, Object> selectedItem = (Hashtable<String, Object>) NetworkHandler.weatherMenuItemHash.clone();

                    NetworkHandler.selectedMenuItemHash = (Hashtable<String, Object>) NetworkHandler.weatherMenuItemHash.clone();

                    String URL = (String) selectedItem.get("link");

                    NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_MENU, URL);
                }
            } catch (Exception e) {
                //Do nothing
            }
        }
    };

    public static OnClickListener RefreshButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no current menu page the refresh reloads the story page, taking its "link" and
            // item data from StoryPage.pageData.
            MenuPage currentMenuPage = PageManager.getCurrentPage();
            String link;

            if (currentMenuPage != null) {
                link = (String) currentMenuPage.pageData.get("link");
                // The selected item is recorded before makeRequest is called, so it is already set
                // when the request starts.
                NetworkHandler.selectedMenuItemHash = (Hashtable<String, Object>) currentMenuPage.pageData.clone();
            } else {
                link = (String) StoryPage.pageData.get("link");
                NetworkHandler.selectedMenuItemHash = (Hashtable<String, Object>) StoryPage.pageData.clone();
            }
            DebugLog.d("refreshing... " + link);
            DebugLog.d("selectedMenuItemHash " + NetworkHandler.selectedMenuItemHash);
            NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_MENU, link);
        }
    };

    public static OnItemClickListener MenuStoryClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, final View v, final int position, final long id) {

            // The tapped position indexes the current menu page's items; with no menu page the
            // position is ignored and the open story is used instead.
            MenuPage currentMenuPage = PageManager.getCurrentPage();
            Hashtable<String, Object> selectedHash;

            if (currentMenuPage != null) {
                selectedHash = currentMenuPage.items.elementAt(position);
            } else {
                selectedHash = StoryPage.pageData;
            }
            // Dispatch depends on "itemtype": a missing type throws a NullPointerException at the
            // first equals, and an unknown type falls through every branch and does nothing.
            String itemtype = (String) selectedHash.get("itemtype");
            String URL;

            NetworkHandler.selectedMenuItemHash = (Hashtable<String, Object>) selectedHash.clone();

            if (itemtype.equals("video")) {
                VideoPage.pageData = (Hashtable<String, Object>) selectedHash.clone();
                NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_VIDEO, "");
            } else if (itemtype.equals("animation")) {
                AnimationPage.pageData = (Hashtable<String, Object>) selectedHash.clone();
                NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_ANIMATION, "");
            } else if (itemtype.equals("image")) {
                ImagePage.pageData = (Hashtable<String, Object>) selectedHash.clone();
                NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_IMAGE, "");
            } else if (itemtype.equals("story")) {
                //set currentStory index
                if (currentMenuPage != null) {
                    // currentStory records where the story sits in the menu, and is -1 when the
                    // story was not opened from a menu page.
                    StoryPage.currentStory = currentMenuPage.indexForStory(selectedHash);
                } else {
                    StoryPage.currentStory = -1;
                }
                URL = (String) selectedHash.get("link");
                NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_STORY, URL);
            } else if (itemtype.equals("audio")) {
                // The old audio data is cleared, the new item is copied in, and the image request
                // is issued before the START_AUDIO broadcast is sent.
                AudioPage.pageData.clear();
                AudioPage.pageData = (Hashtable<String, Object>) selectedHash.clone();
                NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_AUDIOIMAGE, "");
                mActivity.sendBroadcast(new Intent("START_AUDIO"));
            } else if (itemtype.equals("menu")) {
                URL = (String) selectedHash.get("link");
                NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_MENU, URL);
            } else if (itemtype.equals("web")) {
                // Opens the item's link in an external browsable activity; a failure, for example
                // when no app can handle the link, is only logged.
                try {
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    Uri uri = Uri.parse((String) selectedHash.get("link"));
                    i.setData(uri);
                    mActivity.startActivity(i);
                } catch (Exception e) {
                    DebugLog.e("Error Starting Browser", e);
                }
            }
        }
    };

    public static OnClickListener TakePhotoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // mkdir creates only the last directory level and returns false instead of throwing
            // when the folder already exists, so the catch handles only unexpected errors.
            File outdir = new File(MyReportPage.getContentUriRoot());
            try {
                outdir.mkdir();
            } catch (Exception ex) {
                DebugLog.e("Error creating output directory", ex);
            }
            // EXTRA_OUTPUT makes the camera write the photo to the file named by
            // generatePhotoFileName, not return it as a thumbnail.
            camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(MyReportPage.generatePhotoFileName())));
            // The result comes back to the activity's onActivityResult with request code 8002.
            mActivity.startActivityForResult(camera, 8002);
        }
    };

    public static OnClickListener RecordVideoClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // No EXTRA_OUTPUT is given, so the capture app chooses where to save the video and the
            // result carries its location.
            mActivity.startActivityForResult(camera, 8001);
        }
    };

    public static OnClickListener SelectFromGalleryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"video/*", "image/*"});
            // All three gallery listeners use request code 8000, so the result handler cannot tell
            // them apart by code and must check the returned content instead.
            mActivity.startActivityForResult(intent, 8000);
        }
    };

    public static OnClickListener SelectImageFromGalleryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            mActivity.startActivityForResult(intent, 8000);
        }
    };

    public static OnClickListener SelectVideoFromGalleryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            mActivity.startActivityForResult(intent, 8000);
        }
    };

    public static OnClickListener CallNewsroomClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", MyReportPage.contactPhone, null));
            mActivity.startActivity(dialer);
        }
    };

    /**
     * Must be called before any listener that starts an activity or sends a broadcast.
     */
    public static void setActivity(Activity activity) {
        mActivity = activity;
    }
}
