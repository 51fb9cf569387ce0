/*
 * Drives the app from its menu into each kind of media item under Robolectric and checks what the
 * resulting page shows or plays. Every test starts with launchToMenu. It reaches an item either by
 * its title in the story list or by its guid through the options menu, then waits with idleUntil
 * on static state such as ScreenManager's current screen id, a page's pageData table or the shared
 * wait dialog. The helpers at the end read that state back: the private MediaPlayer inside a
 * StreamingMediaPlayer by reflection, the resource an ImageButton's icon was made from, and bitmap
 * widths. Several tests first edit the menu item's live Hashtable, so the next open of that item
 * requests something different.
 */
package com.galrevex.wofl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galrevex.common.windows.AnimationPage;
import com.galrevex.common.windows.AudioPage;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.MenuPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.VideoPage;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** Image, animation, video and audio items. */
@RunWith(RobolectricTestRunner.class)
public class MediaItemsTest extends AppHarness {
    /**
     * The radio page's SeekBar and the volume keys are expected to move this stream, so every
     * volume read and write in the audio test uses it.
     */
    static final int MUSIC = AudioManager.STREAM_MUSIC;

    @Test
    public void imageItemShowsTitleCaptionImageAndAd() {
        WOFL activity = launchToMenu();
        click(activity, "Photo of the Day");
        // The page appears only after the item's data has been fetched, so the test waits on the
        // screen id rather than asserting right after the click.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.imagepage);

        assertEquals("Photo of the Day", text(activity, R.id.image_title));
        assertEquals("Sunrise over the lake, sent in by a viewer.", text(activity, R.id.image_caption));
        assertEquals(480, width(activity, R.id.image_imageview));
        assertNotNull(((ImageView) activity.findViewById(R.id.adbanner_imagebutton)).getDrawable());
    }

    @Test
    public void animationItemAnimatesAndPausesOverItsStill() {
        WOFL activity = launchToMenu();
        // 108 is the animation item's guid, which MenusTest also maps to the animation page;
        // clicking it through the options menu skips the story list.
        shadowOf(activity).clickMenuItem(108);
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.animationpage);
        View box = activity.findViewById(R.id.animation_container);
        Button button = (Button) activity.findViewById(R.id.animation_button);
        // The page keeps the built AnimationDrawable in its static pageData under
        // animation:content, and the still bitmap under animation:content2, which assertStill
        // compares with the container background.
        AnimationDrawable movie = (AnimationDrawable) AnimationPage.pageData.get("animation:content");

        assertEquals("Radar Loop", text(activity, R.id.animation_title));
        assertEquals("The last hour of radar.", text(activity, R.id.animation_caption));
        // Five frames are expected, each lasting the frame rate read from the string resource, so
        // the last frame (index 4) is checked for both its duration and a decoded bitmap.
        assertEquals(5, movie.getNumberOfFrames());
        assertEquals(Integer.parseInt(activity.getString(R.string.Animation_Frame_Rate)), movie.getDuration(4));
        assertNotNull(((BitmapDrawable) movie.getFrame(4)).getBitmap());
        assertStill(box);
        assertEquals("Animate", button.getText().toString());

        // The first click puts that same AnimationDrawable instance behind the container and
        // starts it; the second stops it and brings the still back, so the button toggles between
        // the two states.
        button.performClick();
        assertEquals("Pause", button.getText().toString());
        assertSame(movie, box.getBackground());
        assertTrue(movie.isRunning());

        button.performClick();
        assertEquals("Animate", button.getText().toString());
        assertFalse(movie.isRunning());
        assertStill(box);
    }

    @Test
    public void videoItemPlaysItsUrlInVideoPage() {
        WOFL activity = launchToMenu();
        click(activity, "Evening Newscast");
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The video item starts a separate activity rather than switching screens, and Robolectric
        // does not launch it, so the test takes the started Intent and builds VideoPage from it.
        VideoPage page = Robolectric.buildActivity(VideoPage.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowVideoView video = shadowOf((VideoView) page.findViewById(R.id.video_view));
        assertEquals(stationUrl("/video/clip.mp4"), video.getVideoURIString());
        // START means the VideoView was told to play as soon as the page was set up.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    @Test
    public void audioItemPlaysWithVolumeAndStopsOnAPhoneCall() throws Exception {
        WOFL activity = launchToMenu();
        String cache = new File(activity.getCacheDir(), "streaming_audio.dat").getPath();
        // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it.
        // Registering 20000 ms for streaming_audio.dat in the cache dir is what lets the streaming
        // player's MediaPlayer reach the playing state.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache), new ShadowMediaPlayer.MediaInfo(20000, 0));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 shows that the SeekBar takes its initial progress from the current stream
        // volume.
        audio.setStreamVolume(MUSIC, 5, 0);
        ImageButton play = openRadio(activity);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.RadioStreamVolBar);

        assertEquals(300, width(activity, R.id.radio_image));
        assertEquals(audio.getStreamMaxVolume(MUSIC), bar.getMax());
        assertEquals(5, bar.getProgress());
        // Volume moves both ways. Dragging the bar to 9 sets the stream to 9, Volume Up is
        // consumed and raises it to 10, and Volume Down brings both the stream and the bar back to
        // 9.
        bar.setProgress(9);
        assertEquals(9, audio.getStreamVolume(MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null));
        assertEquals(10, audio.getStreamVolume(MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
        assertEquals(9, bar.getProgress());
        assertEquals(9, audio.getStreamVolume(MUSIC));

        play.performClick();
        // Play shows the wait dialog and swaps the icon to stop at once, before any audio is
        // ready.
        assertTrue(shadowOf(ScreenManager.dialog).getMessage().toString().startsWith("Please wait"));
        assertEquals(R.drawable.stop, icon(play));
        idleUntil(() -> !ScreenManager.dialog.isShowing());
        MediaPlayer player = player(ScreenManager.mScreenManager.buffPlayer);
        assertTrue(player.isPlaying());

        // A ringing call reported by the shadowed TelephonyManager must release the player (END
        // state), restore the play icon and clear ScreenManager.isPlaying.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.drawable.play, icon(play));
        assertFalse(ScreenManager.isPlaying);
    }

    @Test
    public void imageThatFailsToLoadStillShowsThePage() {
        WOFL activity = launchToMenu();
        // Pointing the enclosure at missing.png makes the image load fail. The page must still
        // appear with its title, no drawable and no dialog left showing.
        item("Photo of the Day").put("enclosure", stationUrl("/missing.png"));
        click(activity, "Photo of the Day");
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.imagepage);

        assertEquals("Photo of the Day", text(activity, R.id.image_title));
        assertNull(((ImageView) activity.findViewById(R.id.image_imageview)).getDrawable());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void animationWithOneFrameOrNoneShowsAndToggles() throws Exception {
        WOFL activity = launchToMenu();
        Hashtable<String, Object> loop = HomePage.guidTableGet("108");
        // media:frames holds a JSON array of frame URLs with each slash escaped as \/. Changing it
        // in the guid table before the click gives the page exactly one frame.
        loop.put("media:frames", "[\"" + stationUrl("/img/frame.png?w=320&h=240&n=1").replace("/", "\\/") + "\"]");
        shadowOf(activity).clickMenuItem(108);
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.animationpage);
        AnimationDrawable one = (AnimationDrawable) AnimationPage.pageData.get("animation:content");
        assertEquals(1, one.getNumberOfFrames());
        assertNotNull(((BitmapDrawable) one.getFrame(0)).getBitmap());

        // An empty array must still yield an AnimationDrawable, with zero frames. The wait looks
        // for a new instance because the one-frame drawable stays in pageData until the page
        // rebuilds.
        loop.put("media:frames", "[]");
        shadowOf(activity).clickMenuItem(108);
        idleUntil(() -> AnimationPage.pageData.get("animation:content") instanceof AnimationDrawable
                && AnimationPage.pageData.get("animation:content") != one);
        settle();
        assertEquals(0, ((AnimationDrawable) AnimationPage.pageData.get("animation:content")).getNumberOfFrames());
        Button button = (Button) activity.findViewById(R.id.animation_button);
        // Two clicks with no frames must leave the button on Animate and the still showing.
        button.performClick();
        button.performClick();
        assertEquals("Animate", button.getText().toString());
        assertStill(activity.findViewById(R.id.animation_container));
    }

    @Test
    public void aacStreamGoesThroughTheAacPlayer() throws Exception {
        WOFL activity = launchToMenu();
        // The audio/aac type routes playback to ScreenManager.aacPlayer instead of buffPlayer. The
        // hit count taken before play proves the stream was really requested.
        item("Listen Live").put("media:type", "audio/aac");
        ImageButton play = openRadio(activity);
        int before = station.hits("/audio/stream");

        play.performClick();
        idleUntil(() -> ScreenManager.aacPlayer != null && station.hits("/audio/stream") > before);
        assertNull(ScreenManager.mScreenManager.buffPlayer);
        assertEquals(R.drawable.stop, icon(play));

        play.performClick();
        assertNull(ScreenManager.aacPlayer);
    }

    @Test
    public void playlistWithoutEntriesPlaysNothingAndLeavesNoWait() throws Exception {
        WOFL activity = launchToMenu();
        // A playlist with zero entries gives the player nothing to open. Play must leave no wait
        // dialog and no MediaPlayer, and the next click turns the icon back to play.
        item("Listen Live").put("link", serve("/empty.pls", 200, "[playlist]\nNumberOfEntries=0\nVersion=2\n"));
        ImageButton play = openRadio(activity);

        play.performClick();
        idle();
        assertFalse(ScreenManager.dialog.isShowing());
        assertNull(player(ScreenManager.mScreenManager.buffPlayer));
        play.performClick();
        assertEquals(R.drawable.play, icon(play));
    }

    @Test
    public void stopWhileBufferingDropsTheStreamAndTheWait() throws Exception {
        // sent fires once the local server has written headers and 1000 bytes; dropped fires when
        // the app closes the connection, which is how the test sees Stop drop the stream.
        CountDownLatch sent = new CountDownLatch(1), dropped = new CountDownLatch(1);
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) { // sends a little of the stream, then stalls
                // If the app never closes the socket, the 20-second read timeout ends the thread.
                // The exception is swallowed, so dropped is never counted and the await below
                // fails.
                c.setSoTimeout(20000);
                c.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + "x".repeat(1000)).getBytes());
                sent.countDown();
                // Reads until end of stream, which arrives only when the client side closes.
                while (c.getInputStream().read() != -1) { }
                dropped.countDown();
            } catch (Exception timedOut) {
            }
        }).start();
        WOFL activity = launchToMenu();
        item("Listen Live").put("link", serve("/slow.pls", 200, "[playlist]\nFile1=http://127.0.0.1:" + server.getLocalPort() + "/stream\n"));
        ImageButton play = openRadio(activity);

        play.performClick();
        // Once bytes have been sent the player is buffering. buffPlayer is captured here so it can
        // still be inspected after Stop.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        StreamingMediaPlayer streaming = ScreenManager.mScreenManager.buffPlayer;
        assertTrue(ScreenManager.dialog.isShowing());
        play.performClick();
        idle();
        assertFalse(ScreenManager.dialog.isShowing());
        assertEquals(R.drawable.play, icon(play));
        assertTrue(dropped.await(10, TimeUnit.SECONDS));
        assertNull(player(streaming));
    }

    static void click(WOFL activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.story_list);
        idleUntil(() -> list.getCount() > 0);
        // Finds the titled item's position in the current MenuPage's items and clicks that row.
        // The row view comes from getChildAt, so the item must be among the rows the list has laid
        // out.
        int i = ((MenuPage) PageManager.getCurrentPage()).items.indexOf(item(title));
        list.performItemClick(list.getChildAt(i), i, i);
    }

    /** The current menu's item with this title, as the server sent it. */
    static Hashtable<String, Object> item(String title) {
        // Returns the live Hashtable, not a copy, so tests can put new values into it before
        // opening the item; null when no title matches.
        for (Hashtable<String, Object> h : ((MenuPage) PageManager.getCurrentPage()).items) {
            if (title.equals(h.get("title"))) return h;
        }
        return null;
    }

    /** Opens the audio item and waits for its page with the radio image (request 18). */
    static ImageButton openRadio(WOFL activity) throws Exception {
        click(activity, "Listen Live");
        // The screen id alone is not enough, so the test also waits for audio:audioimage in
        // AudioPage.pageData, then settles before returning the play button.
        idleUntil(() -> ScreenManager.getCurrentScreenId() == R.layout.radiostream && AudioPage.pageData.get("audio:audioimage") != null);
        settle();
        return (ImageButton) activity.findViewById(R.id.button_play);
    }

    static MediaPlayer player(StreamingMediaPlayer streaming) throws Exception {
        // mPlayer is read reflectively and may be null, which tests use to check that no
        // MediaPlayer exists or that it was released.
        Field f = StreamingMediaPlayer.class.getDeclaredField("mPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(streaming);
    }

    static int icon(ImageButton button) {
        // Icons are compared by the resource they were created from, e.g. R.drawable.stop while
        // playing and R.drawable.play otherwise.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static void assertStill(View box) {
        // The still is a Bitmap stored under animation:content2, and the container's
        // BitmapDrawable must wrap that same instance.
        assertSame(AnimationPage.pageData.get("animation:content2"), ((BitmapDrawable) box.getBackground()).getBitmap());
    }

    static int width(WOFL activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap().getWidth();
    }

    static String text(WOFL activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
