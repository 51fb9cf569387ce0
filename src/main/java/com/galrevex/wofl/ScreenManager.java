/*
 * Builds and switches every screen of one activity. changeScreen records the layout id in
 * mCurrentScreen, sets the content view and calls the matching layout method, which binds widgets
 * to static data held by the page classes and starts NetworkHandler requests. setupMenu and
 * respondToMenuItem run the options menu, and handleBackKey and handleBackEvent walk the
 * PageManager stack back toward startScreen. The radar screen shares a reused MapView, bootLink,
 * frames and flags such as mapChanged and animated with the renderOverlay that draws fetched radar
 * bitmaps. The constructor must run before anything else, because the static helpers read
 * mActivity.
 */
package com.galrevex.wofl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.prividex.ForecastActivity;
import com.prividex.InfoActivity;
import com.prividex.RSSFeed;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.galrevex.common.ActionListener;
import com.galrevex.common.DebugLog;
import com.galrevex.common.Globals;
import com.galrevex.common.PopupManager;
import com.galrevex.common.Resources;
import com.galrevex.common.network.EmailHandler;
import com.galrevex.common.network.FacebookHandler;
import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.network.SMSPostActivity;
import com.galrevex.common.network.TwitterHandler;
import com.galrevex.common.windows.AboutPage;
import com.galrevex.common.windows.AnimationPage;
import com.galrevex.common.windows.AudioPage;
import com.galrevex.common.windows.ForecastPage;
import com.galrevex.common.windows.FutureCastPage;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.ImagePage;
import com.galrevex.common.windows.MenuPage;
import com.galrevex.common.windows.MyReportPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.RadarPage;
import com.galrevex.common.windows.SelectProviderPage;
import com.galrevex.common.windows.SettingsPage;
import com.galrevex.common.windows.StoryPage;
import com.galrevex.common.windows.VideoPage;
import com.opp.simpletwitteractivity.SimpleTwitterActivity;
import com.spoledge.aacplayer.AACFileChunkPlayer;
import com.spoledge.aacplayer.AACPlayer;
import com.spoledge.aacplayer.ArrayAACPlayer;
import com.spoledge.aacplayer.ArrayDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds the shared screen state in fields, many of them static, so the adapters, listeners and
 * worker threads below all read and write the same values.
 */
public class ScreenManager {

	/**
	 * Sentinel meaning no orientation has been recorded yet; it is only used as the initial value
	 * of oldOrientation.
	 */
	public static final int SCREEN_ORIENTATION_DUMMY = -5000;
	/**
	 * Layout id the back key returns to once the page stack is empty; -1 means there is none, and
	 * back then broadcasts QUIT_APP or finishes the activity instead.
	 */
	public static int startScreen = -1;

	/**
	 * Last constructed instance; the AAC decoder thread reaches start() through it.
	 */
	public static ScreenManager mScreenManager;

	/**
	 * Layout id of the screen most recently passed to changeScreen; menus, back handling, the
	 * network receiver and Searcher all branch on it.
	 */
	public static int mCurrentScreen;
	/**
	 * Static so that static members such as layoutAdBanner, openInBrowser and the adCall task can
	 * reach the activity without an instance.
	 */
	public static Activity mActivity;
	/**
	 * Progress dialog shown while StreamingMediaPlayer begins buffering a stream.
	 */
	public static ProgressDialog dialog;

	/**
	 * Assigned in layoutAudioStreamPage; handleVolumeDown and handleVolumeUp depend on that page
	 * having been laid out first.
	 */
	private AudioManager AM;
	static ImageButton playButton;
	/**
	 * Flipped on every play-button click, whichever branch the click took.
	 */
	static boolean isPlaying;

	/**
	 * Fixed menu ids are negative so they never collide with the positive guid ids that
	 * respondToMenuItem looks up in HomePage.
	 */
	public static final int MENU_ITEM_EXIT = -15;
	public static final int MENU_ITEM_MORE = -14;
	private static final int MENU_ITEM_SETTINGS = -13;
	private static final int MENU_ITEM_ABOUT = -12;
	public static final int MENU_ITEM_SELECT_PROVIDER = -16;

	/**
	 * Ids of the items in the story Share sub-menu.
	 */
	private static final int SHARE_ITEM_EMAIL = -60;
	private static final int SHARE_ITEM_FACEBOOK = -61;
	private static final int SHARE_ITEM_TWITTER = -62;
	private static final int SHARE_ITEM_SMS = -63;

	/**
	 * Ids of the story-screen options menu items.
	 */
	private static final int STORY_ITEM_PREVIOUS = -45;
	private static final int STORY_ITEM_NEXT = -46;
	private static final int STORY_ITEM_SHARE = -47;
	private static final int STORY_ITEM_REFRESH = -48;
	private static final int STORY_ITEM_FONT = -49;

	/**
	 * Written by the adCall background task and by layoutAdBanner; the ad button's click listener
	 * reads it at click time, so a click always opens the most recently stored link.
	 */
	private static String site_url = null;

	private int dfeatures;
	public InfoActivity IA;
	private AACFileChunkPlayer aacFileChunkPlayer;
	/**
	 * Non-null while an AAC stream plays; the play button and closeMediaResources use it to decide
	 * what to stop.
	 */
	public static AACPlayer aacPlayer;
	private String audioStreamLink;
	/**
	 * Set by prepareMediaPlayer only for .pls links whose media type contains "audio/aac"; it
	 * selects the AAC player over MediaPlayer.
	 */
	private boolean aacLibraryNeeded;
	private String audioType;

	/**
	 * Value radarView is reset to when back returns to startScreen; on the radar start screen,
	 * back quits only when radarView already equals it.
	 */
	public static boolean WxStartScreenRadar = true;

	ImageButton play;
	/**
	 * Index into frames kept as a double and cast to int; renderOverlay steps it modulo 10.
	 */
	double framePos;
	/**
	 * When true, renderOverlay draws the static radarimage; a map drag or a failed fetch clears
	 * it.
	 */
	boolean visibleRadar;
	/**
	 * Equals the isRefreshing argument while changeScreen lays a screen out and true otherwise;
	 * layout methods use it to keep search text and to skip the ad banner.
	 */
	public static boolean refreshing = true;
	/**
	 * True between a finger going down on the map and lifting; the delayed refresh only fires if
	 * it is still false.
	 */
	boolean maptouch;
	/**
	 * When true, renderOverlay cycles the downloaded frames instead of drawing the static image.
	 */
	boolean animated;
	TextView timedate;
	/**
	 * Frame time strings in GMT from the inventory feed; setupTimes replaces the whole list.
	 */
	ArrayList<String> times;
	/**
	 * Local-time captions kept in step with frames, one per frame index.
	 */
	ArrayList<String> localTimes;
	RSSFeed feed;
	SeekBar volControl;
	MediaPlayer mp;
	int curVolume;
	AnimationDrawable mMovie = null;
	BitmapDrawable mBitmap = null;
	String radarLink;
	String bootLink;
	Drawable marker;
	int oldOrientation = SCREEN_ORIENTATION_DUMMY;
	/**
	 * Up to ten bitmaps filled by prepRadarAnimationFrames on a worker thread and read by
	 * renderOverlay.draw; a failed frame is stored as null so positions match localTimes.
	 */
	ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
	Bitmap radarimage;
	/**
	 * Set on the UI thread 1.5 seconds after the finger lifts; renderOverlay then runs its refresh
	 * passes.
	 */
	boolean mapRefresh = false;
	/**
	 * True until the first forecast layout, which calls ForecastActivity.init; later layouts
	 * rebuild the ViewFlipper from the stored views.
	 */
	public boolean firstCallFA = true;
	Dialog animDialog;
	AlertDialog networkAlert;
	private String link = "";
	Drawable legendD;
	ImageView legend;
	/**
	 * Shared by the map-touch delay and the deferred forecast layout; the map and play buttons
	 * cancel it when a finger goes down.
	 */
	Timer delayTimer;
	/**
	 * True for the radar map and false for futurecast; it selects the feed, legend, ad, time end
	 * and menu dialog.
	 */
	boolean radarView=false;
	/**
	 * Draw-clock value of the last refresh pass or frame step, compared against the when argument
	 * of renderOverlay.draw.
	 */
	long startTime;
	int refreshCount;
	/**
	 * Map centre captured on each static draw; the zoom clamp re-centres on it.
	 */
	GeoPoint center;
	/**
	 * Created once on the first radar screen and reused; it is detached from its old layout each
	 * time the radar screen is laid out again.
	 */
	MapView mapview;
	String fc_var;
	/**
	 * renderOverlay fetches a new static radar image on its next draw only while this is true,
	 * then clears it.
	 */
	boolean mapChanged;
	/**
	 * When set during frame preparation, the loop discards the frames and stops.
	 */
	boolean configChange=false;
	int sdk_version;
	boolean firstCall;
	/**
	 * Non-null while a StreamingMediaPlayer stream is active.
	 */
	StreamingMediaPlayer buffPlayer;
	Handler tempHandler = new Handler();
	/**
	 * Layout currently holding mapview, so it can be removed before the view is added to a new
	 * parent.
	 */
	RelativeLayout RL;
	private String radioLink;
	/**
	 * Armed whenever a network is active, so losing connectivity shows at most one alert until the
	 * network returns.
	 */
	boolean showNetworkDialog;
	/**
	 * Registered by every radar layout and unregistered by changeScreen, the exit menu item or
	 * back handling when the radar screen is left.
	 */
	BroadcastReceiver networkStateReceiver;
	
	/**
	 * Constructor for the ScreenManager
	 * 
	 * @param Activity - the activity that this manager layouts
	 */
	public ScreenManager(Activity activity) {
		// Sets the statics first, because every layout method and static helper reads mActivity;
		// the SDK level is cached once for the radar checks.
		ScreenManager.mActivity = activity;
		mScreenManager = this;
		sdk_version = getSdkInt();
	}

	/**
	 * This method sets the activity to be managed by this class. Some
	 * activities may need to use a custom contentview, which requires a custom
	 * activity.
	 * 
	 * @param activity
	 *            to be managed
	 */
	public void setActivity(Activity activity) {
		// Only the static activity is replaced; all later view lookups go to the new one.
		ScreenManager.mActivity = activity;
	}
	
	private void layoutBanner() {
		// Default banner: refresh button hidden and the second banner button active.
		layoutBanner(false, true);
	}
	
	private void layoutBanner(boolean showRefresh, boolean enableWeatherBug) {
		// Binds the banner views of the current content view to HomePage's banner, icon and
		// temperature, so the layout must contain these ids.
		ImageButton ib = (ImageButton) mActivity
				.findViewById(R.id.refresh_button);
		// A hidden refresh button stays in the layout but is unclickable and fully transparent,
		// keeping its space.
		if (!showRefresh) {
			ib.setClickable(false);
			ib.setAlpha(0);
			ib.setBackgroundColor(0x00000000);
		} else {
			ib.setOnClickListener(ActionListener.RefreshButtonClickListener);
			ib.setClickable(true);
		}
		
		View weatherbug = mActivity.findViewById(R.id.weatherbug_button);
		// The second banner button is wired only when enabled; otherwise GONE removes it from the
		// layout.
		if (enableWeatherBug) {
			weatherbug.setOnClickListener(ActionListener.WeatherBugClickListener);
		} else {
			weatherbug.setVisibility(View.GONE);
		}
				
		ImageView iv = (ImageView) mActivity.findViewById(R.id.station_logo);
		iv.setImageBitmap(HomePage.banner);

		ImageView weatherIcon = (ImageView) mActivity
				.findViewById(R.id.weather_icon);
		weatherIcon.setImageBitmap(HomePage.icon);

		TextView tv = (TextView) mActivity.findViewById(R.id.weather_temp_f);
		tv.setText(HomePage.temp_f);
		tv.setTextColor(Color.WHITE);
	}

	/**
	 * This method layouts the screen which is the initial page.
	 */
	private void layoutSplashScreen() {
		ImageView splash = (ImageView) mActivity
				.findViewById(R.id.station_splash_screen);

		int orientation = mActivity.getResources().getConfiguration().orientation;

		mActivity.getResources().getConfiguration();
		// The splash image follows the current orientation: landscape gets the landscape resource,
		// any other value the portrait one.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			splash.setImageResource(R.drawable.station_splash_landscape);
		} else {
			splash.setImageResource(R.drawable.station_splash_portrait);
		}
		
		splash.setVisibility(View.GONE);
		splash.setVisibility(View.VISIBLE);

	}

	
	private void layoutSelectProviderCityPage() {
		// The help text is set here, while updateCitiesList decides whether it is visible.
		TextView hint = (TextView) mActivity.findViewById(R.id.hintview);
		hint.setText(mActivity.getString(R.string.MNP_Help_Text));
		
		EditText search_edittext = (EditText) mActivity
				.findViewById(R.id.search_edittext);
		
		// A fresh visit clears the stored search; a refresh restores what was typed.
		if (!refreshing) SelectProviderPage.searchCityString="";
		// The text is restored before the watcher is attached, so restoring it does not start a
		// city search.
		search_edittext.setText(SelectProviderPage.searchCityString);
		search_edittext.addTextChangedListener(new Searcher());
		search_edittext.requestFocus();

	
		updateCitiesList();
	}
	

	private void updateCitiesList() {
		// Rebuilds the city list from SelectProviderPage.provider_cities each time; entries use
		// the "zip###city" form that CityListArrayAdapter splits.
		final ArrayList<String> cityList = new ArrayList<String>();
		TextView hint = (TextView) mActivity.findViewById(R.id.hintview);
		
		// The hint is shown only while there are no cities; any result also hides the GPS error
		// view.
		if (hint != null){
			if (SelectProviderPage.provider_cities.length > 0) {
				hint.setVisibility(View.GONE);
				TextView error = (TextView) mActivity
						.findViewById(R.id.gps_error);
				error.setVisibility(View.GONE);
			} else {
				hint.setVisibility(View.VISIBLE);
			}
		}

		for (int i = 0; i < SelectProviderPage.provider_cities.length; i++) {
			cityList.add(SelectProviderPage.provider_cities[i]);
		}

		ListView lv = (ListView) mActivity.findViewById(R.id.citylist);
		CityListArrayAdapter adapter = new CityListArrayAdapter(mActivity,
				R.layout.city_list_item, R.id.city_state, cityList);
		lv.setAdapter(adapter);
		// A tapped row yields its zip code from the row view, the keyboard is hidden, and stations
		// are requested with that zip as the query.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				TextView zipcode = (TextView) view.findViewById(R.id.zipcode);

				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mActivity.findViewById(
						R.id.search_edittext).getWindowToken(), 0);

				NetworkHandler
						.getInstance()
						.makeRequest(
								NetworkHandler.GET_STATIONS,
								NetworkHandler.Market_URL
										+ "?zipcode=" + zipcode.getText());
			}
		});

		ImageButton compass = (ImageButton) mActivity
				.findViewById(R.id.compass_button);
		// The compass button asks for stations near the current fix; a latitude or longitude
		// string of "0" counts as no fix and shows the GPS error instead.
		compass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mActivity.findViewById(
						R.id.search_edittext).getWindowToken(), 0);

				TextView error = (TextView) mActivity
						.findViewById(R.id.gps_error);

				if (!SelectProviderPage.getCurrentLatitude().equals("0")
						&& !SelectProviderPage.getCurrentLongitude().equals("0")) {
					NetworkHandler
							.getInstance()
							.makeRequest(
									NetworkHandler.GET_STATIONS,
									NetworkHandler.Market_URL
											+ "?lat=" + SelectProviderPage.getCurrentLatitude() + "&lng="
											+ SelectProviderPage.getCurrentLongitude());
					error.setVisibility(View.GONE);
				} else {
					error.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void layoutSelectProviderStationPage() {
		// Nothing is bound when there are no stations, so the list stays empty and unclickable.
		if (SelectProviderPage.provider_stations != null
				&& SelectProviderPage.provider_stations.size() > 0) {
			ListView lv = (ListView) mActivity.findViewById(R.id.station_list);
			StationArrayAdapter adapter = new StationArrayAdapter(mActivity,
					R.layout.station_item, R.id.text_station,
					SelectProviderPage.provider_stations);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Choosing a station clears the page stack, stores its link as the bootstrap
					// URL and requests the initial data from that link.
					Hashtable<String, Object> selectedHash = SelectProviderPage.provider_stations
							.get(position);
					PageManager.clearPageStack();
					SelectProviderPage.setBootstrapUrl((String) selectedHash
							.get("link"));
					NetworkHandler.getInstance().makeRequest(
							NetworkHandler.GET_INITIAL,
							(String) selectedHash.get("link"));
				}
			});
		}
	}

	/**
	 * Shows an ad image on the banner button and remembers its target link in site_url for the
	 * click listener.
	 */
	private static void layoutAdBanner(Bitmap image, String url) {
		
		ImageButton adButton = (ImageButton) mActivity
				.findViewById(R.id.adbanner_imagebutton);
		try {
			
			site_url = url;
			adButton.setBackgroundColor(0);
			adButton.setImageBitmap(image);

			adButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (site_url != null) {
						openInBrowser(site_url);
					}

				}
			});
			
			// The button is made visible only for a non-null image; with a null image it keeps the
			// visibility the layout gave it.
			if (image != null) {
				adButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			// Any failure while binding hides the button, provided the layout has one.
			if (adButton != null) {
				adButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Each call starts a new task; several tasks may run at once and apply their results in the
	 * order they finish.
	 */
	private static void makeAdCall(String ad_url){
		adCall newAdCall = new adCall();
		newAdCall.execute(ad_url);
	}
	
	/**
	 * Fetches ad markup in the background, takes the first href and src attribute values from it,
	 * and downloads the image named by src.
	 */
	private static class adCall extends AsyncTask<String, Void, Bitmap> {
		
		/**
		 * doInBackground is called after onPreExecute to handle the asyncronous portion
		 * of the task.  It sometimes takes parameters depending on the usage of the
		 * AsyncTask and so using varargs is common as well.
		 */
		@Override
		protected Bitmap doInBackground(String... url) {
			DebugLog.v(" +++ doInBackground("+url+") +++ ");
			Bitmap bitmap = null;

			try {
				DebugLog.d("Add URL -> " + url[0]);
				// The markup is scanned as plain text: for markup holding href="X" and src="Y",
				// site_url becomes X and the image link Y, with "&amp;" turned back into "&".
				String adData = NetworkHandler.getInstance().hitUrl(url[0]);
				DebugLog.d("Ad Data -> " + adData);
				site_url = adData.substring(adData.indexOf("href=\"") + 6, 
						adData.indexOf("\"", adData.indexOf("href=\"") + 7)).replaceAll("&amp;", "&");
				
				String img = adData.substring(adData.indexOf("src=\"") + 5, 
						adData.indexOf("\"", adData.indexOf("src=\"") + 5)).replaceAll("&amp;", "&");
				
				DebugLog.v(" --- doInBackground() --- ");
				bitmap = NetworkHandler.getInstance().
						getBitmapFromURL(img);
			} catch (Exception e) {
				DebugLog.e("Invalid Ad Data", e);
			}

			return bitmap;
		}

		/**
		 * onPreExecute is called on the UI thread before the asyncronous task begins.
		 */
		@Override
		protected void onPreExecute() {
			// nothing to prepare
		}

		/**
		 * onPostExecute is called after doInBackground returns. You can return parameters
		 * from doInBackground to this function and use it to update the UI.
		 */
		@Override
		protected void onPostExecute(Bitmap image) {
			// Runs on the UI thread with the link stored by doInBackground.
			layoutAdBanner(image, site_url);
		}
	}

	private void layoutSettingsPage() {
		// The orientation spinner is built in code; option 0 is free rotation and option 1 is
		// locked portrait, matching the index SettingsPage stores.
		Spinner spinner = new Spinner(mActivity);

		String[] options = {
				"Free (Based on Device-Orientation)",
				"Locked (Always Portrait)" };
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
				R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(SettingsPage.getCurrentOrientation());
		LinearLayout ll = (LinearLayout) mActivity
				.findViewById(R.id.settingspage_spinner_layout);
		ll.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Spinner can report its initial selection to the listener, which then just stores the
		// current value again.
		spinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
	}

	public class MyOnItemSelectedListener implements OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The selected position goes straight to SettingsPage as the orientation mode.
			SettingsPage.setOrientation(pos);
		}

		public void onNothingSelected(AdapterView parent) {
			// Do nothing.
		}
	}

	// Warning: JavaScript alert() is ignored.
	final class MyWebChromeClient extends WebChromeClient {
		/**
		 * Confirming at once lets the page script continue without a dialog; returning true marks
		 * the alert as handled.
		 */
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			result.confirm();
			return true;
		}
	}

	/**
	 * This method will layout the story
	 */
	private void layoutStoryPage() {
		layoutBanner();
		
		// The ad banner is bound only when both the image and its link are present.
		if (StoryPage.pageData.get("story:adimage") != null &&
				StoryPage.pageData.get("story:siteurl") != null) {
			Bitmap bitmap = (Bitmap)StoryPage.pageData.get("story:adimage");
			String siteurl = (String)StoryPage.pageData.get("story:siteurl");
			layoutAdBanner(bitmap, siteurl);
		}
		
		if (StoryPage.pageData.get("stats_url") != null) {
		}

		// Page HTML is generated with the SDK level, so it can vary by platform.
		String body = StoryPage.generatePageContent(getSdkInt());
		WebView wv = (WebView) mActivity.findViewById(R.id.story_webview);
		wv.getSettings().setJavaScriptEnabled(true);
		final StoryPage.StoryMediaJavaScriptInterface mediaInterface = new StoryPage.StoryMediaJavaScriptInterface(
				mActivity);

		wv.setWebChromeClient(new MyWebChromeClient());
		// The "+" link is a storypage: link handled here, so the story's own script gets no Java
		// object; other links go to the browser, as without a client
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("storypage:")) {
					mediaInterface.onClickAndroid();
				} else {
					openInBrowser(url);
				}
				// Returning true for every link means the WebView never navigates away from the
				// story itself.
				return true;
			}
		});
		wv.loadData(body, "text/html", "utf-8");
		
		// The text size from StoryPage, which the font dialog can change, is applied after the
		// content is loaded.
		wv.getSettings().setTextSize(StoryPage.webviewTextSize);

	}

	/**
	 * This method will layout the menu page for the currently active menu page
	 */
	private void layoutMenuPage() {
		MenuPage currentPage = PageManager.getCurrentPage();
		// On the page reached from the weather menu item the second banner button is hidden;
		// equals compares the two tables by content.
		if (NetworkHandler.weatherMenuItemHash != null && 
				currentPage.pageData.equals(NetworkHandler.weatherMenuItemHash)) {
			layoutBanner(true, false);
		} else {
			layoutBanner(true, true);
		}
		
		// On a refresh the content view is kept, so the existing ad stays and is not bound again.
		if (currentPage.pageData.get("menu:adimage") != null &&
				currentPage.pageData.get("menu:siteurl") != null
				&& !refreshing) {
			Bitmap bitmap = (Bitmap)currentPage.pageData.get("menu:adimage");
			String siteurl = (String)currentPage.pageData.get("menu:siteurl");
			layoutAdBanner(bitmap, siteurl);
		}
		
		if (currentPage.pageData.get("stats_url") != null) {
		}

		// A page without items returns before a list is built, leaving any earlier list untouched.
		if (currentPage.items == null || currentPage.items.size() <= 0) {
			return;
		}

		ArrayList<Hashtable<String, Object>> list = new ArrayList<Hashtable<String, Object>>();
		ListView lv = (ListView) mActivity.findViewById(R.id.story_list);
		for (int i = 0; i < currentPage.items.size(); i++) {
			// Each item is cloned so that adding a default icon does not modify the page's own
			// item data.
			Hashtable<String, Object> tempObj = (Hashtable)currentPage.items.get(i).clone();
			if (!tempObj.containsKey("icon")) {
				// Default icons by type: menu gets the folder bitmap, video the video bitmap and
				// anything else the content bitmap, each only if HomePage loaded it.
				String itemtype = (String) tempObj.get("itemtype");
				if (itemtype.equals("menu")) {
					if (HomePage.folder != null) {
						tempObj.put("icon", HomePage.folder);
					}
					
				} else if (itemtype.equals("video")){
					if (HomePage.video != null) {
						tempObj.put("icon", HomePage.video);
					}
					
				} else {
					if (HomePage.content != null) {
						tempObj.put("icon", HomePage.content);
					}
					
				}
			} 

			list.add(tempObj);
			
		}
		StoryArrayAdapter adapter = new StoryArrayAdapter(mActivity,
				R.layout.story_item, R.id.text_title, list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(ActionListener.MenuStoryClickListener);

	}

	/**
	 * This method draws the screen layout for showing the movie resource.
	 */
	private void layoutAnimationPage() {
		layoutBanner();
		// Animation state is reset on every layout, so the button always starts as "Animate" and
		// the still image is shown first.
		AnimationPage.movieIsAnimating = false;
		AnimationPage.moviePauseTime = 0;

		mMovie = null;
		mBitmap = null;

		
		if (AnimationPage.pageData.get("animation:adimage") != null &&
				AnimationPage.pageData.get("animation:siteurl") != null) {
			Bitmap bitmap = (Bitmap)AnimationPage.pageData.get("animation:adimage");
			String siteurl = (String)AnimationPage.pageData.get("animation:siteurl");
			layoutAdBanner(bitmap, siteurl);
		}
		
		
		// content2 is the still bitmap used while stopped; content is the AnimationDrawable played
		// on request.
		if (AnimationPage.pageData.get("animation:content2") != null) {
			mBitmap = new BitmapDrawable(
					(Bitmap) AnimationPage.pageData.get("animation:content2"));
		}

		TextView tv = (TextView) mActivity.findViewById(R.id.animation_title);
		tv.setText((String) AnimationPage.pageData.get("title"));

		TextView caption = (TextView) mActivity
				.findViewById(R.id.animation_caption);
		caption.setText((String) AnimationPage.pageData.get("image_caption"));

		// Without animation content the button gets no listener and the container keeps the
		// layout's background.
		if (AnimationPage.pageData.get("animation:content") != null) {

			mMovie = (AnimationDrawable) AnimationPage.pageData
					.get("animation:content");
			mMovie.setVisible(true, true);
			mMovie.setOneShot(false);

			final Button b = (Button) mActivity
					.findViewById(R.id.animation_button);
			b.setText(AnimationPage.movieIsAnimating ? "Pause" : "Animate");
			if (mBitmap != null) {
				mActivity.findViewById(R.id.animation_container)
						.setBackgroundDrawable(mBitmap);
			} else {
				mActivity.findViewById(R.id.animation_container)
						.setBackgroundDrawable(mMovie);
			}

			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AnimationPage.movieIsAnimating = !AnimationPage.movieIsAnimating;
					Button b = (Button) mActivity
							.findViewById(R.id.animation_button);
					b.setText(AnimationPage.movieIsAnimating ? "Pause"
							: "Animate");

					// Stopping before start makes the animation restart from its first frame each
					// time play is pressed.
					if (AnimationPage.movieIsAnimating) {
						mMovie.stop();
						mActivity.findViewById(R.id.animation_container)
								.setBackgroundDrawable(mMovie);
						mMovie.start();
					} else {
						mMovie.stop();
						// When paused with no still bitmap, the stopped animation stays as the
						// background.
						if (mBitmap != null) {
							mActivity.findViewById(R.id.animation_container)
									.setBackgroundDrawable(mBitmap);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Downloads a URL with a GET request that carries a Referer header and decodes the body into a
	 * Bitmap; a body that is not an image, such as an error document, gives null.
	 */
	private Bitmap drawableFromUrl(String url) throws MalformedURLException, IOException
	{

	  URL aURL = new URL(url);
	  HttpResponse resp = null;
	  HttpGet httpRequest = null;
	  try {
	    httpRequest = new HttpGet(aURL.toURI());
	  } catch (URISyntaxException e1) {
		e1.printStackTrace();
	  }
	  
	  // Referer header sent with every map image request.
	  httpRequest.addHeader("Referer", "http://referer.example/");

	  DefaultHttpClient httpclient = new DefaultHttpClient();
	  // The DefaultHttpClient will then connect to the URI we built in
	    // httpGet's constructor using the .execute() method. This returns
	    // an HttpResponse object. From this we will get the response code* and
	    // perhaps an entity if the request is a success.
	  resp = httpclient.execute(httpRequest);
	  HttpEntity entity = resp.getEntity();


	  // The whole entity is buffered before decoding, so the decoder reads from memory rather than
	  // the connection.
	  BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	  InputStream input = bufHttpEntity.getContent();
	 
	  Bitmap bitmap = BitmapFactory.decodeStream(input); // each caller's own: the frame thread and the draw both call this
	  if (bitmap == null) Log.d("Bitmap", "Bad");
	 
	  input.close();

	  Log.d("Bitmap", "Good");
	  return bitmap;
	}
	
    /**
     * Copies a stream into a byte array in 1 KB chunks until read returns -1; an IOException ends
     * the copy and returns whatever was read so far.
     */
    public static byte[] streamToBytes(InputStream is) {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);

        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = is.read(buffer)) >= 0) {
                os.write(buffer, 0, len);
            }
        } catch (java.io.IOException e) {}

        return os.toByteArray();
    }
    
    void setupTimes() {
    	// The time list comes from an inventory feed: the tile link from bootLink, with
    	// "&type=tile" replaced by "&type=inventory", names it.
    	feed = new RSSFeed();
    	String feedLink = bootLink.replace("&type=tile","&type=inventory");
		feed = feed.getMapTimesFeed(feedLink);
		
		// Each call installs a new list, empty when the feed fails; it runs on the UI thread and
		// also from the overlay refresh thread and frame preparation.
		times = new ArrayList<String>();
		if (feed != null) {
			for(int i = 0; i < feed.getItemCount(); i++) {
				 times.add(feed.getItem(i).getTime());
			}
		}
		
	}
    
    String getCurrentTime() {
    	// An empty list yields an empty caption instead of an index error.
    	if (times.isEmpty()) return ""; // the times feed failed
    	// Radar shows its newest step and futurecast its first; with steps t0 to t9, radar gives
    	// t9 and futurecast t0.
    	return (radarView ? GMT2Local(times.get(times.size()-1)) : GMT2Local(times.get(0)));
    }
    
    /**
     * Reformats a GMT "yyyy-MM-dd'T'HH:mm:ss" stamp as local "MM/dd/yyyy hh:mm a z", then drops
     * leading zeros: a month of 03 becomes 3 and an hour of 09 becomes 9.
     */
    String GMT2Local(String GMT) {
    	  String DATE_FORMAT_GMT   = "yyyy-MM-dd'T'HH:mm:ss";
    	  String DATE_FORMAT_LOCAL = "MM/dd/yyyy hh:mm a z";
    	  SimpleDateFormat sdfgmt = new SimpleDateFormat(DATE_FORMAT_GMT);
    	  SimpleDateFormat sdflocal = new SimpleDateFormat(DATE_FORMAT_LOCAL);
    	  sdfgmt.setTimeZone(TimeZone.getTimeZone("GMT"));
    	  Date date;
    	  String dateString = "";
    	try {
    		date = sdfgmt.parse(GMT);
    		sdflocal.setTimeZone(TimeZone.getDefault());
    		dateString = sdflocal.format(date);
    		if (dateString.startsWith("0")) {
    			dateString = dateString.substring(1);
    		}
    		// " 0" strips a zero-padded hour and "/0" a zero-padded day; minutes after ':' are
    		// left alone.
    		dateString = dateString.replace(" 0", " ");
    		dateString = dateString.replace("/0", "/");
    		dateString = dateString.trim();

    	} catch (ParseException e) {
    		// On a parse failure the method returns an empty string.
    		e.printStackTrace();
    	}
		return dateString;
    }

	/**
	 * This method will draw the weather radar page for IC weather stations.
	 * Zoom levels are restricted to prevent problems with large portions sizes.
	 * A custom overlay is used to render the radar images and is then set on
	 * top of the map overlay list.Current location is identified using an
	 * overlay.
	 */
	private void layoutRadarPage() { 
		
		// Only extra-large screens get a banner here, with both banner buttons hidden.
		if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
			layoutBanner(false, false);
		}
		
		networkStateReceiver = new BroadcastReceiver(){
			
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        ConnectivityManager connectivityManager = (ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);

		        NetworkInfo activeNetInfo = connectivityManager
		                .getActiveNetworkInfo();

		        // A reachable network re-arms the alert; losing it while the radar screen is
		        // current shows the alert once and disarms it.
		        if (activeNetInfo != null) {	       		            

		        	showNetworkDialog = true;

		        }else if (showNetworkDialog && getCurrentScreenId() == R.layout.radar) {
		        	
		        	showNetworkAlert();
		        	
		        	showNetworkDialog = false;

				}
		        
		        return;
		    }
		};
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// A new receiver is registered on every radar layout; changeScreen unregisters the
		// previous one first, even when the radar screen is laid out again.
		mActivity.registerReceiver(networkStateReceiver, filter);
		
		 // These flags make the first overlay draw fetch and show a static image rather than
		 // animate.
		 mapChanged=true;
		 visibleRadar = true;
		 animated = false;
		
		// A view can have only one parent, so the shared MapView is taken out of the old layout;
		// index 0 places it under the layout's other children.
		if (RL != null) RL.removeView(mapview);
		RL = (RelativeLayout)mActivity.findViewById(R.id.radarlayout);
		RL.addView(mapview, 0);
		
		mapview.setClickable(true);
		mapview.invalidate();

		final MapController controller = mapview.getController();
 
		
		/*
		 * Get last known location with best accuracy for the current radar page
		 * location marker.
		 */
		LocationManager loc_manager = (LocationManager) mActivity
				.getSystemService(Context.LOCATION_SERVICE);
		List<String> provs = loc_manager.getAllProviders();

		Iterator<String> iter_provider = provs.listIterator();

		Location myloc = null;
		// Of the enabled providers' last known fixes, the one with the smallest accuracy radius
		// wins; a fix at 10 m beats one at 50 m.
		float accuracy = Float.MAX_VALUE;
		while (iter_provider.hasNext()) {
			String provider = iter_provider.next();

			if (loc_manager.isProviderEnabled(provider)) {
				Location tempLoc = loc_manager.getLastKnownLocation(provider);
				DebugLog.d("Provider - " + provider +
						", Location = " + (null != tempLoc ? tempLoc.toString() : "UNKOWN"));
				
				if (tempLoc != null) {
					
					if (tempLoc.getAccuracy() < accuracy) {
						myloc = tempLoc;
						accuracy = tempLoc.getAccuracy();
					}
				}
			}
		}
		
		/*
		 * set current location coordinates if they are valid otherwise use
		 * defaults.
		 */
		int latitudeE6 = (int) (Double.parseDouble(mActivity
				.getString(R.string.Default_WxLat)) * 1E6);
		int longitudeE6 = (int) (Double.parseDouble(mActivity
				.getString(R.string.Default_WxLong)) * 1E6);
		GeoPoint p = new GeoPoint(latitudeE6, longitudeE6);
		GeoPoint p1 = null;

		// The device fix only places the marker; the map is always centred on the default point.
		if (myloc != null) {
			latitudeE6 = (int) (myloc.getLatitude() * 1E6);
			longitudeE6 = (int) (myloc.getLongitude() * 1E6);
			p1 = new GeoPoint(latitudeE6, longitudeE6);
		}
	
		// radarView picks both the feed link that frames and static images are built from and the
		// ad that is requested.
		if (radarView) {
			bootLink = RadarPage.radarUrl; 
			makeAdCall(RadarPage.ad_url);//Make a call to get the new ad for the layout.
		} else {
			bootLink = FutureCastPage.clouds_and_radar_Url; 
			makeAdCall(FutureCastPage.ad_url);//Make a call to get the new ad for the layout.
		}
		
		setupTimes();
		timedate = (TextView) mActivity.findViewById(R.id.radartime);
		timedate.setText(getCurrentTime());
		
		mapview.setSatellite(true);
		
		controller.setCenter(p);
		controller.setZoom(8);

		/*
		 * Set the custom overlay to use for static and animated radar images
		 */
		renderOverlay overlay = new renderOverlay();
		mapview.getOverlays().clear();
		mapview.getOverlays().add(overlay);
		if (p1 != null) {
			Drawable currentMarker = mActivity.getResources().getDrawable(
					R.drawable.ic_maps_indicator_current_position);

			currentLocation curLoc = new currentLocation(currentMarker, p1);
			mapview.getOverlays().add(curLoc);
		}

		// Returning false from onTouch lets MapView still pan and zoom after these flags are
		// updated.
		mapview.setOnTouchListener(new OnTouchListener() //Event listener for touches on the map widget 
		{
			// Waits 1.5 seconds after the finger lifts, then sets mapRefresh on the UI thread, but
			// only if no new touch began in the meantime.
			public void delayRefresh() {
				delayTimer = new Timer();
				final Handler handler = new Handler();
				delayTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								if (!maptouch) {
									mapRefresh = true;
								}
							}
						});
					}
				}, 1500);
			}
			
			public void cancelDelay() {
				delayTimer.cancel();
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isOnline()) {
						maptouch = false;
						delayRefresh();
					} else {
						showNetworkAlert();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					animated = false;
					maptouch = true;
					if (delayTimer != null) {
						cancelDelay();
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Dragging hides the static image and stops animation, since both match the
					// old map bounds.
					visibleRadar = false;
					mapChanged = false;
					animated = false;
					maptouch = true;
					break;
				}
				return false;
			}
		});
		
		String legendLink;
		
		// Legend sizes depend on the screen: extra-large screens ask for 10 pt text at 500 by 30,
		// others 8 pt at 220 by 20.
		if (radarView) {
			if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
				legendLink = RadarPage.radarlegendUrl+"&fontsize=10&height=30&width=500";
			} else { 						
				legendLink = RadarPage.radarlegendUrl+"&fontsize=8&height=20&width=220";
			}
		} else {
			if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
				legendLink = FutureCastPage.clouds_and_radar_legendUrl+"&fontsize=10&height=30&width=500";
			} else { 						
				legendLink = FutureCastPage.clouds_and_radar_legendUrl+"&fontsize=8&height=20&width=220";
			}
		}
		
		// If the legend download fails, legendD keeps its previous value, which is null on the
		// first failure.
		try {
			legendD = new BitmapDrawable(drawableFromUrl(legendLink));
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		legend = (ImageView)mActivity.findViewById(R.id.legend);
		legend.setBackgroundDrawable(legendD);
		
		/* Info button opens the dialog for choosing which map to display */
		ImageButton info = (ImageButton)mActivity.findViewById(R.id.radarinfo);
		// On a finger lift while online, builds a fresh dialog listing the radar/satellite maps or
		// the futurecast maps, depending on radarView.
		info.setOnTouchListener(new OnTouchListener() {
			
			Button cancel, radar, satellite; //buttons for radar_select dialog box
			Dialog castDialog; //dialog type for radar_select
			// This field shadows the outer sdk_version and is read again on every touch.
			int sdk_version;
			
			Button fc_cloudsradar, fc_temperature, fc_feelslike, fc_rain, fc_snow, fc_ice, fc_wind;//Futurecast choice buttons
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				sdk_version = getSdkInt();
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isOnline()) {
						castDialog = new Dialog(mActivity);
						if(radarView) {
							castDialog.setContentView(R.layout.radar_select);
							castDialog.setCanceledOnTouchOutside(true);
							castDialog.setTitle("Select which map to display:");
							
							radar = (Button) castDialog.findViewById(R.id.radarselect);
							satellite = (Button) castDialog.findViewById(R.id.satelliteselect);
							cancel = (Button)castDialog.findViewById(R.id.cancelselect);
							
							radar.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Each choice switches bootLink, fetches that map's legend,
									// stops animation and sets mapChanged, so the next overlay
									// draw fetches the new static image.
									bootLink = RadarPage.radarUrl;
									mapChanged=true;
									String legendLink;

									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = RadarPage.radarlegendUrl+"&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = RadarPage.radarlegendUrl+"&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									animated = false;

									mapChanged=true;
									
									castDialog.cancel();
								}
							});
							
							satellite.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = RadarPage.satelliteUrl;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = RadarPage.satellitelegendUrl+"&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = RadarPage.satellitelegendUrl+"&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {									
									castDialog.cancel();
								}
							});
						} else {
							castDialog.setContentView(R.layout.futurecast_select);
							castDialog.setCanceledOnTouchOutside(true);
							castDialog.setTitle("Select which map to display:");
							
							fc_cloudsradar = (Button) castDialog.findViewById(R.id.cloudsandradarselect);
							fc_temperature = (Button) castDialog.findViewById(R.id.temperatureselect);
							fc_feelslike = (Button) castDialog.findViewById(R.id.feelslikeselect);
							fc_rain = (Button) castDialog.findViewById(R.id.rainselect);
							fc_snow = (Button) castDialog.findViewById(R.id.snowselect);
							fc_ice = (Button) castDialog.findViewById(R.id.iceselect);
							fc_wind = (Button) castDialog.findViewById(R.id.windselect);
							cancel = (Button)castDialog.findViewById(R.id.fccancelselect);
							
							fc_cloudsradar.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.clouds_and_radar_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = FutureCastPage.clouds_and_radar_legendUrl+"&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.clouds_and_radar_legendUrl+"&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							fc_temperature.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.temperature_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = FutureCastPage.temperature_legendUrl+"&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.temperature_legendUrl+"&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							fc_feelslike.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.feels_like_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										// The feels-like, rain, snow, ice and wind legends pass
										// extra range, value and label parameters built into the
										// legend link.
										legendLink = FutureCastPage.feels_like_legendUrl+"&range=-20,115&labels=-15,-5,10,25,40,55,70,85,100&format=blended&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.feels_like_legendUrl+"&range=-20,115&labels=-15,-5,10,25,40,55,70,85,100&format=blended&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							fc_rain.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.rain_acc_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = FutureCastPage.rain_acc_legendUrl+"&range=0.1,10.0&labels=1%22,2%22,3%22,4%22,5%22,6%22,7%22,8%22,9%22&values=1.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0&format=blended&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.rain_acc_legendUrl+"&range=0.1,10.0&labels=1%22,2%22,3%22,4%22,5%22,6%22,7%22,8%22,9%22&values=1.0,2.0,3.0,4.0,5.0,6.0,7.0,8.0,9.0&format=blended&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							fc_snow.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.snow_acc_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = FutureCastPage.snow_acc_legendUrl+"&values=5,10,20,30,40&labels=0-5%22,5-10%22,10-20%22,20-30%22,30-40%22&format=explicit&range=0,40&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.snow_acc_legendUrl+"&values=5,10,20,30,40&labels=0-5%22,5-10%22,10-20%22,20-30%22,30-40%22&format=explicit&range=0,40&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							fc_ice.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.ice_acc_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = FutureCastPage.ice_acc_legendUrl+"&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.ice_acc_legendUrl+"&range=0.0,2.0&format=explicit&values=0.1,0.5,1.0,1.5,2.0&labels=0.1%22,0.5%22,1.0%22,1.5%22,2.0%22&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							fc_wind.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bootLink = FutureCastPage.wind_Url;
									mapChanged=true;
									String legendLink;
									
									if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
										legendLink = FutureCastPage.wind_legendUrl+"&format=blended&range=5,65&values=10,20,30,40,50&labels=10mph,20mph,30mph,40mph,50mph&fontsize=10&height=30&width=500";
									} else { 						
										legendLink = FutureCastPage.wind_legendUrl+"&format=blended&range=5,65&values=10,20,30,40,50&labels=10mph,20mph,30mph,40mph,50mph&fontsize=8&height=20&width=220";
									}
									try {
										legendD = new BitmapDrawable(drawableFromUrl(legendLink));
									} catch (MalformedURLException e1) {
										e1.printStackTrace();
									} catch (IOException e1) {
										e1.printStackTrace();
									}
									legend.setBackgroundDrawable(legendD);
									
									animated = false;
									mapChanged = true;

									castDialog.cancel();
								}
							});
							
							cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {									
									castDialog.cancel();
								}
							});
						}
						// The highlight set on finger down is cleared before the dialog opens, and
						// also when offline.
						info.setSelected(false);
						
						castDialog.show();
					} else {
						showNetworkAlert();
						info.setSelected(false);
					}
					break;
				case MotionEvent.ACTION_DOWN:
					info.setSelected(true);
					break;
				}
				return false;
			}
		});
		
		/* Play button for radar animation */
		play = (ImageButton) mActivity.findViewById(R.id.radarplay);
		// Finger down cancels any pending map refresh and toggles the highlight; finger up starts
		// or stops the animation.
		play.setOnTouchListener(new OnTouchListener() {
			
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					if (isOnline()) {
						if (!animated) {
							// Frames are built on a worker thread behind a non-cancelable progress
							// dialog so the UI thread stays free while each frame downloads.
							framePos = 0.0;
							
							animDialog = createDialog(3);
							showDialog(animDialog);
							Thread thread = new Thread(new Runnable() // Start animating radar images
							{
								@Override 
								public void run() {
									// Cleared first, so a flag left from earlier cannot abort this
									// run.
									configChange=false;
									prepRadarAnimationFrames();
									// No frames means too few time steps or an aborted run, so the
									// static image mode is restored.
									if(frames.isEmpty()) {
										Log.d("Empty","frames");
										mapChanged = true;
										visibleRadar = true;
										animated = false;
									}
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											animDialog.dismiss();
										}
									});
								}
							});
							thread.start();
						
						} else {
							// Stopping the animation reloads the times and puts the newest (radar)
							// or first (futurecast) time back in the caption.
							setupTimes();
							play.setSelected(false);
							animated = false;
							timedate.setText(getCurrentTime());
						}
					} else {
						play.setSelected(false);
						showNetworkAlert();
					}
					break;
				case MotionEvent.ACTION_DOWN:
					if (delayTimer != null) {
						delayTimer.cancel();
					}
					if (!play.isSelected()) {
						play.setSelected(true);
					} else {
						play.setSelected(false);
					}
					break;
				}
				return false;
			}
		});
	}

	void showDialog(Dialog d) {
		d.show();
	}
	
	void  dismissDialog(Dialog d) {
		d.dismiss();
	}

	/**
	 * This method will layout the screen for weather stations
	 */
	private void layoutForecastPage() {
		// In portrait the banner is shown with both buttons hidden and an ad is requested; in
		// landscape neither happens.
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutBanner(false, false);
		}
		
		if(ForecastPage.ad_url != null && 
				mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//This will make a call to the ad url and tell it we have made an impression.
			makeAdCall(ForecastPage.ad_url);
		}
		
		// The first call lets ForecastActivity build its views; later calls re-add the stored
		// views to the new layout's ViewFlipper.
		if(!firstCallFA) {
			ForecastActivity.vf.removeAllViews(); //clear previous views
			ForecastActivity.vf = (ViewFlipper) mActivity.findViewById(R.id.layoutswitchwx); //renew ForecastActivity.vf
			
			// Views are added starting at the current city and wrapping around; with 3 cities and
			// location 1 the order is 1, 2, 0, and location ends back at 1.
			for(int i = 0; i < ForecastActivity.cities.size(); i++) {
				ForecastActivity.view = ForecastActivity.getLayout();
				ForecastActivity.view = ForecastPage.view_list.get(ForecastActivity.location);
				ForecastActivity.vf.addView(ForecastActivity.view); //add view to child
				
				/*
				 * Location of a view in the ViewFlipper is updated by cities size.
				 */
				ForecastActivity.location = (ForecastActivity.location+1) % ForecastActivity.cities.size();
			}
			
			// The counter is one-based: location 1 of 3 cities reads "2 of 3".
			ForecastActivity.cityposition = (TextView) mActivity.findViewById(R.id.forecastProgress);
			ForecastActivity.cityposition.setText((ForecastActivity.location+1)
					+" of "+
					ForecastActivity.cities.size());
			
			// The shown child is the first one added, the current city, so its info and refresh
			// buttons get the listeners.
			ImageButton info = (ImageButton)ForecastActivity.vf.getCurrentView().findViewById(R.id.info);//Info button
			ForecastActivity.setInfoButtonClickListener(info);
			
			ImageButton refresh = (ImageButton)ForecastActivity.vf.getCurrentView().findViewById(R.id.refresh);
			ForecastActivity.setRefreshButtonClickListener(refresh);
		} else {
			firstCallFA = false;
			ForecastActivity.setActivity(mActivity);
			ForecastActivity.init();
		}
	}
	
	public static void updateForecastAds() {
		
		DebugLog.v(" +++ updateForecastAds() +++ ");
		DebugLog.d("ForecastPage.ad_url -> " + ForecastPage.ad_url);
		// Same rule as layoutForecastPage: an ad is requested only with an ad link and in
		// portrait.
		if(ForecastPage.ad_url != null && 
				mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			//This will make a call to the ad url and tell it we have made an impression.
			
			makeAdCall(ForecastPage.ad_url);
		}
		DebugLog.v(" --- updateForecastAds() --- ");
	}

	/**This method will layout the info page for Forecast Activity
	 * 
	 */
	private void layoutForecastInfoPage() {
		// A new InfoActivity is created and initialised on every visit to the info screen.
		IA = new InfoActivity(mActivity);
		IA.init();
	}
	
	/**
	 * This method will layout the select city page of Forecast Activity
	 */
	private void layoutSelectCityPage() {
		InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is forced open so the user can type the city search at once.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

		EditText search_edittext = (EditText) mActivity
		.findViewById(R.id.search_edittext);
		// A fresh visit clears the stored search; a refresh restores it, and the watcher is
		// attached after the text is set.
		if (!refreshing) SelectProviderPage.searchCityString="";
		search_edittext.setText(SelectProviderPage.searchCityString);
		search_edittext.addTextChangedListener(new Searcher());
		search_edittext.requestFocus();

		updateCityList();
	}
	
	/**
	 * This method will update the list of cities on the select city page of
	 * Forecast Activity
	 */
	private void updateCityList() {
		
		/*
		 * Creates the cityList from the search results
		 */
		ArrayList<String> cityList = new ArrayList<String>();
		for (int i = 0; i < SelectProviderPage.provider_cities.length; i++) {
			cityList.add(SelectProviderPage.provider_cities[i]);
		}
		ListView lv = (ListView) mActivity.findViewById(R.id.citylist);
		CityListArrayAdapter adapter = new CityListArrayAdapter(mActivity, 
				R.layout.city_list_item, R.id.city_state, cityList);
		lv.setAdapter(adapter);
		// A tapped city is checked against the stored zip codes; a new one is added to
		// ForecastPage and its coordinates are requested.
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				boolean cityNotStored = true; //Boolean flag for revising if the city has been stored 			
				// The search results are emptied on any tap, so a later rebuild of this list
				// starts empty.
				SelectProviderPage.provider_cities = new String[0]; //Resets SelectProviderPage.provider_cities array
				TextView zipcode = (TextView) view.findViewById(R.id.zipcode);
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mActivity.findViewById(
						R.id.search_edittext).getWindowToken(), 0);
				
				/*
				 * Iterate through the stored zipcodes from forecast page
				 * and compare them to detect duplicates
				 */
				for(int i = 0; i < ForecastPage.zip.size(); i++) {
					// Zip codes are compared case-insensitively; a match shows a toast, returns to
					// the info screen and stops the loop.
					if(zipcode.getText().toString().equalsIgnoreCase(ForecastPage.zip.get(i))) { //City is already stored
						Toast msg = Toast.makeText(mActivity, "Zipcode "+
								zipcode.getText().toString()+
								" is already stored", Toast.LENGTH_SHORT);
						msg.setGravity(Gravity.CENTER,msg.getXOffset()/2, msg.getYOffset()/2);
						msg.show();
						changeScreen(R.layout.info);
						cityNotStored = false;
						break; //Break out of for loop to stop duplicates
					}
				}
				if(cityNotStored) { //City has not been stored so a Network request will be created to store it
					// NEWZIP and NEWCITYSTATE name the city the coordinate request is for; the
					// lists keep every stored city.
					ForecastPage.NEWZIP = zipcode.getText().toString();
					ForecastPage.zip.add(zipcode.getText().toString());
					TextView citystate = (TextView) view.findViewById(R.id.city_state);
					ForecastPage.NEWCITYSTATE = citystate.getText().toString();
					ForecastPage.citystate.add(citystate.getText().toString());
					NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_LAT_LON,"");
				}
			}
		});
	}
	
	/**
	 * Reduces the volume of the audio stream.
	 */
	public void handleVolumeDown() {
		// Asks for one step less and then reads the level back, because the system keeps the
		// volume within its range; at 0 the bar stays at 0.
		AM.setStreamVolume(AudioManager.STREAM_MUSIC, AM.getStreamVolume(AudioManager.STREAM_MUSIC)-1, 0);
        curVolume = AM.getStreamVolume(AudioManager.STREAM_MUSIC);
        volControl.setProgress(curVolume);
	}
	
	/**
	 * Increases the volume of the audio stream.
	 */
	public void handleVolumeUp() {
		// Asks for one step more and reads the level back, so at the maximum the bar does not
		// move.
		AM.setStreamVolume(AudioManager.STREAM_MUSIC, AM.getStreamVolume(AudioManager.STREAM_MUSIC)+1, 0);
        curVolume = AM.getStreamVolume(AudioManager.STREAM_MUSIC);
        volControl.setProgress(curVolume);
	}
	
	/**
	 * This method creates the screen and layout for the audio-stream page
	 */
	private void layoutAudioStreamPage() {
		layoutBanner();

		// set music volume control.
		AM = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = AM.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		curVolume = AM.getStreamVolume(AudioManager.STREAM_MUSIC); 
		volControl = (SeekBar) mActivity.findViewById(R.id.RadioStreamVolBar);
		// The bar spans 0 to the music stream's maximum, so its progress is the stream volume
		// index itself.
		volControl.setMax(maxVolume);
		volControl.setProgress(curVolume);
		
		volControl.setOnSeekBarChangeListener( 
			new OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar arg0) {
				}
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
					// Also called by the setProgress in the volume key handlers, which sets the
					// same level again.
					AM.setStreamVolume(AudioManager.STREAM_MUSIC, arg1, 0);
				}
		}); 
		
		if (AudioPage.pageData.get("ad_url") != null) {
			makeAdCall((String)AudioPage.pageData.get("ad_url")); //This will make a call to the ad url and tell it we have made an impression.
		}
		
		// With a stats link, the banner shows the current menu page's ad instead.
		if (AudioPage.pageData.get("stats_url") != null) {
			MenuPage currentPage = PageManager.getCurrentPage();
			
			Bitmap bitmap = (Bitmap)currentPage.pageData.get("menu:adimage");
			String siteurl = (String)currentPage.pageData.get("menu:siteurl");
			layoutAdBanner(bitmap, siteurl);
		}
		
		ImageView image = (ImageView) mActivity.findViewById(R.id.radio_image);
		
		if (AudioPage.pageData.get("audio:audioimage") != null) {
			Bitmap audioImage = (Bitmap) AudioPage.pageData.get("audio:audioimage");
			image.setImageBitmap(audioImage);
		} else {
			image.setImageDrawable(new BitmapDrawable(HomePage.content));
		}
		
		// The media type is kept only when the page provides one; it must be set before
		// prepareMediaPlayer reads it.
		if(AudioPage.pageData.get("media:type") != null) {
			audioType = (String) AudioPage.pageData.get("media:type");
		}
		
		prepareMediaPlayer();
		
		playButton = (ImageButton)mActivity.findViewById(R.id.button_play);
		// The button shows stop whenever any of the three players is active.
		if(buffPlayer != null || mp.isPlaying() || aacPlayer != null) {
			playButton.setImageResource(R.drawable.stop);
			Log.d("Stop","Set");
		}
		
		// On SDK 7 or lower MediaPlayer is prepared at once; newer levels wait for a click and
		// stream through StreamingMediaPlayer.
		if (!aacLibraryNeeded && !mp.isPlaying()) {
			if (getSdkInt() <= 7) { //If 2.1 or lower
				try {
					mp.setDataSource(audioStreamLink);
					mp.setLooping(false);
					mp.prepareAsync();
				} catch (Exception e) {
				}
			} 
		} else if(aacLibraryNeeded && aacPlayer == null) {
			// The AAC player reads its stream link from radioLink when started.
			setUrl(audioStreamLink);
		}
		
		playButton.setOnClickListener(new OnClickListener() {//Play Button on audio stream page
			public void onClick(View view) {
				
				// The button is disabled for 2.5 seconds on each click so one tap cannot start and
				// stop a stream.
				playButton.setClickable(false);
				Thread t = new Thread() {
					public void run() {
						try {
							Thread.sleep(2500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						playButton.setClickable(true);
					}
				};
				
				t.start();
				
				// Order of checks: an active stream, a playing MediaPlayer or an AAC player is
				// stopped; only when none is active does the click start playback.
				if(buffPlayer != null) {
					buffPlayer.interrupt();
					buffPlayer = null;
					playButton.setImageResource(R.drawable.play);
				}  else if (mp.isPlaying()) {
					Log.d("Play","Set");
					mp.stop();
					playButton.setImageResource(R.drawable.play);
				} else if(aacPlayer != null) {
					aacPlayer.stop();
					aacPlayer = null;
					playButton.setImageResource(R.drawable.play);
				}  else { //Begin Case
					if (!aacLibraryNeeded) {
						if(getSdkInt() > 7) { //Above 2.1
							buffPlayer = new StreamingMediaPlayer(mActivity);
							try {
								dialog = ProgressDialog.show(mActivity, "", "Please wait while audio is being prepared", true);
								buffPlayer.startStreaming(audioStreamLink, 500, 1);
							
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							try {
								mp.start();
							} catch (Exception e) {
							}
						}
					} else {
						Log.d("Begin Case","AAC");
						playButton.setImageResource(R.drawable.stop);
						Log.d("Get Features","AAC");
						try {
							// Blocks the UI thread for 1.5 seconds before the decoder thread is
							// started.
							Thread.sleep(1500);
						} catch (Exception e) {}
						Thread decoderThread = new Thread() {
							public void run() {
								try {
									// start() runs on its own thread, and stops any earlier AAC
									// player before creating a new one.
									mScreenManager.start(4);
								} catch (Exception e) {
									e.printStackTrace();
								}
								Log.d("Decoder Load","AAC");
							}
						};
						decoderThread.start();
					}
					
					playButton.setImageResource(R.drawable.stop);
				}
				isPlaying = !isPlaying;
			}
		});
	}


	/**
	 * This method will layout the screen when an image is selected or viewed.
	 */
	private void layoutImagePage() {
		layoutBanner();

		if (ImagePage.pageData.get("image:adimage") != null &&
				ImagePage.pageData.get("image:siteurl") != null) {
			Bitmap bitmap = (Bitmap)ImagePage.pageData.get("image:adimage");
			String siteurl = (String)ImagePage.pageData.get("image:siteurl");
			layoutAdBanner(bitmap, siteurl);
		}
		
		TextView title = (TextView) mActivity.findViewById(R.id.image_title);
		TextView caption = (TextView) mActivity
				.findViewById(R.id.image_caption);
		ImageView image = (ImageView) mActivity
				.findViewById(R.id.image_imageview);

		// Title and caption are made visible only when the page data has them.
		if (ImagePage.pageData.containsKey("title")) {
			title.setText((String) ImagePage.pageData.get("title"));
			title.setVisibility(View.VISIBLE);
		}
		if (ImagePage.pageData.containsKey("image_caption")) {
			caption.setText((String) ImagePage.pageData.get("image_caption"));
			caption.setVisibility(View.VISIBLE);
		}
		if (ImagePage.pageData.get("image:content") != null) {
			Bitmap bitmap = (Bitmap) ImagePage.pageData.get("image:content");
			image.setImageBitmap(bitmap);
		}
	}

	/**
	 * This method will initialize the about page.
	 */
	private void layoutAboutPage() {

		LinearLayout aboutContent = ((LinearLayout) mActivity
				.findViewById(R.id.aboutpagecontent));

		TextView tv = (TextView) mActivity.findViewById(R.id.about_versionlabel);
		tv.setBackgroundColor(0xFF1A1A1A); // COLOR_ABOUT_HEADER
		tv.setTextColor(0xFFFFFFFF);
		
		TextView versionNumber = (TextView) mActivity.findViewById(R.id.about_versionnumber);
		versionNumber.setTextColor(0xFF2A2A2A); // COLOR_ABOUT_TEXT

		// If the version cannot be read, the label keeps the layout's text.
		try {
			PackageInfo myInfo = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), 0);
			versionNumber.setText(myInfo.versionName);
		} catch (Exception e) {
		}

		TextView providerLabel = (TextView) mActivity
				.findViewById(R.id.about_currentProviderLabel);
		providerLabel.setBackgroundColor(0xFF1A1A1A); // COLOR_ABOUT_HEADER
		providerLabel.setTextColor(0xFFFFFFFF);
		
		TextView providerName = (TextView) mActivity
				.findViewById(R.id.about_currentProviderName);
		providerName.setTextColor(0xFF2A2A2A); // COLOR_ABOUT_TEXT
		providerName.setText((String)HomePage.affl_info.get("affl_name"));
		
		// Each section gets a header row, then one inflated row per label, all added in order to
		// the content layout.
		for (int i = 0; i < AboutPage.getHeaders().size(); i++) {
			final String header = AboutPage.getHeaders().elementAt(i);
			String[] items = AboutPage.getItemLabelsForSection(header);

			TextView headerView = new TextView(mActivity);
			headerView.setBackgroundColor(0xFF1A1A1A); // COLOR_ABOUT_HEADER
			headerView.setTextColor(0xFFFFFFFF);
			headerView.setText(header);
			aboutContent.addView(headerView);
			
			for (int k = 0; k < items.length; k++) {
				final String label = items[k];
				final Hashtable<String, Object> currentHash = AboutPage.getItemInSectionWithLabel(header, label);
				
				LayoutInflater layoutInflater = mActivity.getLayoutInflater();
				
				View itemView = layoutInflater.inflate(R.layout.simple_list_item, null);
				
				TextView labelView = (TextView) itemView.findViewById(R.id.simple_item_label);
				labelView.setText(label);
				
				// A row with an action label shows that label as a sub-label and sends email when
				// tapped.
				if (currentHash.containsKey("action_label")) {
					TextView sublabelView = (TextView) itemView.findViewById(R.id.simple_item_sublabel);
					sublabelView.setText((String)currentHash.get("action_label"));
				}
				
				itemView.setClickable(true);
				itemView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Hashtable<String, Object> selectedChild = AboutPage.getItemInSectionWithLabel(header, label);
						// The tapped section and label are stored on AboutPage before either
						// action runs.
						AboutPage.selectedSection = header;
						AboutPage.selectedLabel = label;
						if (selectedChild.containsKey("action_label")) {
							String emailAddress = "";
							try {
								// A missing address leaves an empty recipient instead of stopping
								// the email.
								emailAddress = ((String)selectedChild.get("email_addr")).trim();
							} catch (Exception e) {
								// ignore, the address may be missing
							}
							String label = (String)selectedChild.get("label");
							String[] to = new String[] { emailAddress };
							String subject = (String)selectedChild.get("subject");
							// Line breaks written as "<br>" in the body become newlines in the
							// email text.
							String text = ((String)selectedChild.get("body")).replaceAll("<br>", "\n");
							EmailHandler.email_Label_To_Subject_Text(label, to, subject, text);
						} else {
							// open a dialog box with contents
					        mActivity.removeDialog(2);
					        mActivity.showDialog(2);
						}
					}
				});
				
				aboutContent.addView(itemView);
			}
		}
	}

	private void layoutMyReportPage() {
		layoutBanner();

		if (MyReportPage.pageData.get("title") != null)
			((TextView) mActivity.findViewById(R.id.myreportpage_title))
					.setText((String) MyReportPage.pageData.get("title"));

		LinearLayout ll = (LinearLayout) mActivity
				.findViewById(R.id.myreportpagelayout);

		Button RecordVideo = new Button(mActivity);
		RecordVideo.setText("Record Video");
		RecordVideo.setOnClickListener(
				ActionListener.RecordVideoClickListener);

		Button TakePhoto = new Button(mActivity);
		TakePhoto.setText("Take Photo");
		
		TakePhoto.setOnClickListener(ActionListener.TakePhotoClickListener);


		Button SelectFromGallery = new Button(mActivity);
		SelectFromGallery.setText("Select a video/image from the Gallery");

		SelectFromGallery.setOnClickListener(ActionListener.SelectFromGalleryClickListener);	

		
		Button SelectImageFromGallery = new Button(mActivity);
		SelectImageFromGallery.setText("Select a saved Image");
		SelectImageFromGallery.setOnClickListener(
				ActionListener.SelectImageFromGalleryClickListener);

		
		Button SelectVideoFromGallery = new Button(mActivity);
		SelectVideoFromGallery.setText("Select a saved Video");
		SelectVideoFromGallery.setOnClickListener(
				ActionListener.SelectVideoFromGalleryClickListener);


		Button SendEmail = new Button(mActivity);
		SendEmail.setText("Send Email");
		
		// The recipient is captured when the screen is laid out, not when the button is pressed.
		final String[] to = { MyReportPage.contactEmail };
		
		SendEmail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				EmailHandler.email_Label_To_Subject_Text(
						"Report a story", to, 
						mActivity.getString(R.string.EmailSubjectLine),
			        	"");
			}
		});
		
		Button CallNewsroom = new Button(mActivity);
		CallNewsroom.setText("Call Newsroom");
		
		CallNewsroom.setOnClickListener(
				ActionListener.CallNewsroomClickListener);


		ll.addView(RecordVideo);
		ll.addView(TakePhoto);
		ll.addView(SelectImageFromGallery);
		ll.addView(SelectVideoFromGallery);
		ll.addView(SendEmail);
		// The call button is added only with a non-empty phone number and on a device with
		// telephony.
		if (MyReportPage.contactPhone.length() > 0 && getTelephony(mActivity)) ll.addView(CallNewsroom);

	}
	
	public void refresh() {
		// Lays the same screen out again with refreshing true, keeping search text and, for menu
		// pages, the existing view.
		changeScreen(mCurrentScreen, true);
	}
	
	public void relaunch() {
		// Lays the same screen out again as a fresh visit.
		changeScreen(mCurrentScreen, false);
	}
	
	public void changeScreen(int viewID) {
		changeScreen(viewID, false);
	}
	
	public static int getCurrentScreenId() {
		return mCurrentScreen;
	}

	/**
	 * This method will change to the specified screen
	 * 
	 * @param viewID
	 *            that is desired to change to.
	 */
	public void changeScreen(int viewID, boolean isRefreshing) {
		// Changes screens by layout id; the isRefreshing flag is visible to the layout method
		// through refreshing.
		DebugLog.d("viewID = " + viewID + ", isRefreshing = " + isRefreshing);		
		
		// Leaving or re-laying the radar screen unregisters its receiver; a receiver that was
		// already unregistered throws, which is ignored.
		if (mCurrentScreen == R.layout.radar && networkStateReceiver != null) {
			try {
				mActivity.unregisterReceiver(networkStateReceiver);
			} catch (Exception e) {
				// ignore
			}				
		}		
		
		// The new id is stored before laying out so layout code and listeners see the screen being
		// built.
		mCurrentScreen = viewID;
		refreshing = isRefreshing;
		Globals.atSplash = false;
		
		switch (viewID) {
		case R.layout.stationsplash:
			Globals.atSplash = true;
			mActivity.setContentView(viewID);
			layoutSplashScreen();
			break;
		case R.layout.menupage:
			// On a refresh the menu page keeps its view and only rebinds the list.
			if (!refreshing) {			
				mActivity.setContentView(viewID);
			}
			
			layoutMenuPage();
			break;
		case R.layout.myreportpage:
			mActivity.setContentView(viewID);

			layoutMyReportPage();
			break;
		case R.layout.story:
			mActivity.setContentView(viewID);
			layoutStoryPage();
			break;
		case R.layout.radar: {
			if (mapview == null) {
				// The MapView is built once with the maps key from resources and then reused.
				mapview = new MapView(mActivity, mActivity.getString(R.string.Google_Maps_Key));
			}
			mapview.requestLayout();
			final int view_id = viewID;
			final ProgressDialog d = ProgressDialog.show(mActivity, "", "Please wait while loading ...", true);
			// Spins until the progress dialog reports it is showing.
			while (!d.isShowing()) {}
			
			final Thread layoutThread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							// The layout is posted to the UI thread so it runs after the current
							// message, once the dialog can be drawn.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.setContentView(view_id);
									try {
										layoutRadarPage();
									}
									catch(Exception e) {
										// Any failure while laying out the radar shows the network
										// alert and goes back.
										showNetworkAlert();
										handleBackEvent();
									}
									
									d.dismiss();
								}
							});
						}
					}
				);
			
			layoutThread.start();
    		break;
		}
		case R.layout.forecast: {
			final int view_id = viewID;
			final ProgressDialog d = ProgressDialog.show(mActivity, "", "Please wait while loading ...", true);
			while (!d.isShowing()) {}
			
			final Thread layoutThread = new Thread(
					new Runnable() {
						@Override
						public void run() {
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										mActivity.setContentView(view_id);
										layoutForecastPage();
									}
									catch(Exception e) {
										showNetworkAlert();
									}
									
									d.dismiss();
								}
							});
						}
					}
				);
			
			// The forecast layout starts one second later, through the handler on the calling
			// thread.
			delayTimer = new Timer();
			final Handler handler = new Handler();
			delayTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							layoutThread.start();
						}
					});
				}
			}, 1000);
    		break;
		}
		case R.layout.selectproviderstationpage:
			mActivity.setContentView(viewID);
			layoutSelectProviderStationPage();
			break;
		case R.layout.selectprovidercitypage:
			mActivity.setContentView(viewID);
			layoutSelectProviderCityPage();
			break;
		case R.layout.settingspage:
			mActivity.setContentView(viewID);
			layoutSettingsPage();
			break;
		case R.layout.animationpage:
			mActivity.setContentView(viewID);
			layoutAnimationPage();
			break;
		case R.layout.imagepage:
			mActivity.setContentView(viewID);
			layoutImagePage();
			break;
		case R.layout.aboutpage:
			mActivity.setContentView(viewID);
			layoutAboutPage();
			break;
		case R.layout.radiostream:
			mActivity.setContentView(viewID);
			layoutAudioStreamPage();
			break;
		case R.layout.info:
			mActivity.setContentView(viewID);
			layoutForecastInfoPage();
			break;
		case R.layout.selectcitypage:
			mActivity.setContentView(viewID);
			layoutSelectCityPage();
			break;
		default:
			break;
		}
		// Deferred radar and forecast layouts run after this line, so they always see refreshing
		// as true.
		refreshing = true;

	}

	/**
	 * This method will set up the menu items for the current screen when an
	 * option menu key is detected.
	 * 
	 * @param menu
	 *            that will be populated with items
	 * @return true
	 */
	public boolean setupMenu(Menu menu) {
		// The menu is rebuilt from scratch each time, matching the current screen.
		menu.clear();

		if (mCurrentScreen == R.layout.story) {
			MenuPage currentMenuPage = PageManager.getCurrentPage();
			
			MenuItem item = menu.add(Menu.NONE, STORY_ITEM_PREVIOUS, 0, "Previous");
			item.setIcon(Resources.getDrawable(getClass(), "arrow_left.png"));
			// Previous is disabled on the first story and when currentStory is -1, meaning the
			// story was not opened from a list.
			if (StoryPage.currentStory == 0 || 
					StoryPage.currentStory == -1) {
				item.setEnabled(false);
			}
			
			item = menu.add(Menu.NONE, STORY_ITEM_NEXT, 0, "Next");
			item.setIcon(Resources.getDrawable(getClass(), "arrow_right.png"));
			// Next is disabled with no current page, with -1, or on the last story item.
			if (currentMenuPage == null || StoryPage.currentStory == -1) {
				item.setEnabled(false);
			} else if (StoryPage.currentStory == 
				(currentMenuPage.storyitems.size() - 1)) {
				item.setEnabled(false);
			}
			
			boolean displayShareMenuItem = false;
			String shareContent = (String)StoryPage.pageData.get("share_content");
			
			if (shareContent != null) {
				// Share appears only when share_content contains a "1" anywhere.
				if (shareContent.indexOf("1") != -1) {
					displayShareMenuItem = true;
				}
			}
			
			if (displayShareMenuItem) {
				SubMenu shareMenu = menu.addSubMenu(Menu.NONE, STORY_ITEM_SHARE, 0, "Share");
				shareMenu.setIcon(Resources.getDrawable(getClass(), "share.png"));
				shareMenu.setHeaderTitle("Share this story via...");
				shareMenu.add(Menu.NONE, SHARE_ITEM_EMAIL, 0, "Email");
				// Facebook and Twitter need a share link; SMS also needs an SMS share URL and
				// telephony.
				if (StoryPage.pageData.get("share_link") != null) {
					shareMenu.add(Menu.NONE, SHARE_ITEM_FACEBOOK, 0, "Facebook");
					shareMenu.add(Menu.NONE, SHARE_ITEM_TWITTER, 0, "Twitter");
					// SMS is offered only on devices with telephony.
					if (HomePage.sms_share_url != null && 
							HomePage.sms_share_url.length() > 0 &&
							getTelephony(mActivity)) 
					{
						shareMenu.add(Menu.NONE, SHARE_ITEM_SMS, 0, "SMS");
					}
				}
			}

			item = menu.add(Menu.NONE, STORY_ITEM_REFRESH, 0, "Refresh");
			item.setIcon(Resources.getDrawable(getClass(), "refresh.png"));
			
			item = menu.add(Menu.NONE, STORY_ITEM_FONT, 0, "Font");
			item.setIcon(Resources.getDrawable(getClass(), "font.png"));

		} else if (mCurrentScreen == R.layout.menupage 
				|| mCurrentScreen == R.layout.forecast 
				|| mCurrentScreen == R.layout.radar 
				|| mCurrentScreen == R.layout.radiostream
				|| mCurrentScreen == R.layout.imagepage
				|| mCurrentScreen == R.layout.aboutpage
				|| mCurrentScreen == R.layout.settingspage
				|| mCurrentScreen == R.layout.myreportpage
				|| mCurrentScreen == R.layout.animationpage) {

			SubMenu moreMenu = menu.addSubMenu(0, MENU_ITEM_MORE, 2, "More");
			moreMenu.setIcon(Resources.getDrawable(getClass(), "more.png"));
			
			// More menu
			int menuCount = 0;
			for (int i = 0; i < HomePage.items.size(); i++) {
				Hashtable<String, Object> menuItemData = HomePage.items
						.elementAt(i);

				String s = (String)menuItemData.get("itemtype");
				String name = (String) menuItemData.get("title");
				String iconFile = null;
				if ((String) menuItemData.get("icon") != null)	{
					// Icon names have '-' replaced by '_'; an item without an icon uses
					// gen_category.png.
					iconFile = ((String) menuItemData.get("icon")).replaceAll("-", "_");
				} else {
					iconFile = "gen_category.png";
				}
				int guid = 0;
				try {
					// An unparsable guid becomes 0.
					guid = Integer.parseInt((String) menuItemData.get("guid"));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				Drawable iconDrawable = null;
				
				if (menuCount < 5) {
					if ((iconFile != null && iconFile.length() > 0)) {
						try {
							iconDrawable = Resources.getDrawable(getClass(), iconFile);
						} catch (Exception e) {

						}
					}
					
					MenuItem item = menu.add(0, guid, 1, name);
					if (iconDrawable != null) {
						item.setIcon(iconDrawable);
					}
					menuCount++;
				} else {
					moreMenu.add(0, guid, 1, name);
				} 
			}
		
			moreMenu.add(0, MENU_ITEM_SETTINGS, 2, "Settings");
			if (Globals.multipleProviders) {
				moreMenu.add(0, MENU_ITEM_SELECT_PROVIDER, 2, "Select News Provider");
			}
	    	moreMenu.add(0, MENU_ITEM_ABOUT, 2, "About");
	    	moreMenu.add(0, MENU_ITEM_EXIT, 3, "Exit");
		}
		
		return true;
	}

	public boolean respondToMenuItem(MenuItem item) {

		boolean handled = false;

		// Positive ids are home-item guids, looked up in HomePage; negative ids are the fixed
		// items declared above.
		if (item.getItemId() > 0) {
			String guid = "" + item.getItemId();
			Hashtable<String, Object> selectedHash = HomePage
			.guidTableGet(guid);

			String URL = (String) selectedHash.get("link");
			String itemType = (String) selectedHash.get("itemtype");
			String s = (String) selectedHash.get("title");

			int requestType = -1;
			if (itemType.equals("menu")) {
				// Menu items keep a copy of their data and are requested at the end through
				// requestType with their link.
				NetworkHandler.selectedMenuItemHash = (Hashtable<String, Object>) selectedHash
						.clone();
				requestType = NetworkHandler.GET_MENU;
			} else if (itemType.equals("ureport")) {				
				// A missing or null phone becomes an empty string, which keeps the call button off
				// the report screen.
				if (selectedHash.containsKey("phone") && 
						selectedHash.get("phone") != null) {
					MyReportPage.contactPhone = 
						((String)selectedHash.get("phone")).trim();
				} else {
					MyReportPage.contactPhone = "";
				}
				MyReportPage.pageData = (Hashtable<String, Object>) selectedHash
				.clone();
				MyReportPage.contactEmail = (String) selectedHash.get("link");

				NetworkHandler.getInstance().
					setStatsUrl((String)selectedHash.get("stats_url"));
				mActivity.sendBroadcast(new Intent("HIT_STATS_URL"));
				changeScreen(R.layout.myreportpage);
				handled = true;
				return handled;
			} else if (itemType.equals("image")) {
				ImagePage.pageData = (Hashtable<String, Object>) 
					selectedHash.clone();
				
				NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_IMAGE,"");
				
				handled = true;
				return handled;
			} else if (itemType.equals("animation")) {
				AnimationPage.pageData = (Hashtable<String, Object>) selectedHash
						.clone();
				NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_ANIMATION,"");
				handled = true;
				return handled;
			} else if (itemType.equals("audio")) {
				// The old table is cleared before being replaced, so anything still holding it
				// sees it empty.
				AudioPage.pageData.clear();
				AudioPage.pageData = (Hashtable<String, Object>) 
					selectedHash.clone();
				
				NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_AUDIOIMAGE,"");
				mActivity.sendBroadcast(new Intent("START_AUDIO"));
				handled = true;
				return handled;
			} else if (itemType.equals("story")) {
				// -1 marks a story opened from the options menu, which disables Previous and Next.
				StoryPage.currentStory = -1;
				String URL_Link = (String) selectedHash.get("link");
				NetworkHandler.getInstance().makeRequest(
						NetworkHandler.GET_STORY,
						URL_Link);
			} else if (itemType.equals("video")) {
				VideoPage.pageData = (Hashtable<String, Object>) selectedHash
						.clone();
				NetworkHandler.getInstance().makeRequest(
					NetworkHandler.GET_VIDEO,"");
				handled = true;
				return handled;
			} else if (itemType.equals("wxc_forecast")) {
				// The weather screens are opened only when online; offline they show the alert and
				// report the item as not handled.
				if (isOnline()) {					
					NetworkHandler.getInstance().setStatsUrl(ForecastPage.stats_url);
					mActivity.sendBroadcast(new Intent("HIT_STATS_URL"));
					changeScreen(R.layout.forecast);
					handled = true;
				} else {
					showNetworkAlert();	
					handled = false;
				}
				return handled;
			} else if (itemType.equals("wxc_futurecast")) {
				if (isOnline()) {					
					NetworkHandler.getInstance().setStatsUrl(FutureCastPage.stats_url);
					mActivity.sendBroadcast(new Intent("HIT_STATS_URL"));
					radarView = false;
					changeScreen(R.layout.radar);
					handled = true;
				} else {
					showNetworkAlert();
					handled = false;
				}
				return handled;
			} else if (itemType.equals("wxc_radar")) {
				if (isOnline()) {
					NetworkHandler.getInstance().setStatsUrl(RadarPage.stats_url);
					mActivity.sendBroadcast(new Intent("HIT_STATS_URL"));
					radarView = true;
					changeScreen(R.layout.radar);
					handled = true;
				} else {
					showNetworkAlert();
					handled = false;
				}
				return handled;
			} else if (itemType.equals("web")) {
				NetworkHandler.getInstance().
					setStatsUrl((String)selectedHash.get("stats_url"));
				mActivity.sendBroadcast(new Intent("HIT_STATS_URL"));
				openInBrowser((String)selectedHash.get("link"));
			}
			// Only menu items set requestType, so only they reach this request.
			if (requestType > -1) { // make request
				NetworkHandler.getInstance().makeRequest(requestType,
					URL);
			}

			// Story, web and unknown item types all end here as handled.
			handled = true;
		} else {
			switch (item.getItemId()) {
			case MENU_ITEM_ABOUT:
				String URL = mActivity.getString(R.string.about_url);
				NetworkHandler.getInstance().makeRequest(
						NetworkHandler.GET_ABOUT, URL);
				handled = true;
				break;
			case MENU_ITEM_SETTINGS:
				changeScreen(R.layout.settingspage);
				handled = true;
				break;
			case MENU_ITEM_SELECT_PROVIDER:
				changeScreen(R.layout.selectprovidercitypage);
				handled = true;
				break;
			case MENU_ITEM_EXIT:
				// The receiver is unregistered before quitting from the radar screen.
				if (mCurrentScreen == R.layout.radar && networkStateReceiver != null) {
					mActivity.unregisterReceiver(networkStateReceiver);
				}
				mActivity.sendBroadcast(new Intent("QUIT_APP"));
				handled = true;
				break;
			case STORY_ITEM_PREVIOUS:
				MenuPage currentPage = PageManager.getCurrentPage();
				// Previous steps back through storyitems and requests that story, doing nothing on
				// the first one.
				if (StoryPage.currentStory > 0) {
					StoryPage.currentStory--;
					Hashtable<String, Object> 
						selectedHash =
						currentPage.storyitems.elementAt(
								StoryPage.currentStory);
					String URL_Link = (String) selectedHash.get("link");
					NetworkHandler.getInstance().makeRequest(
							NetworkHandler.GET_STORY,
							URL_Link);
				}
				handled = true;
				break;
			case STORY_ITEM_NEXT:
				currentPage = PageManager.getCurrentPage();
				// Next is bounded by the page's story count: with 5 stories it moves only while
				// currentStory is below 4.
				if (StoryPage.currentStory < 
						currentPage.getCountForType("story")-1) {
					StoryPage.currentStory++;
					Hashtable<String, Object> 
						selectedHash =
						currentPage.storyitems.elementAt(
								StoryPage.currentStory);
					String URL_Link = (String) selectedHash.get("link");
					NetworkHandler.getInstance().makeRequest(
							NetworkHandler.GET_STORY,
							URL_Link);
				}
				handled = true;
				break;
			case STORY_ITEM_REFRESH:
				currentPage = PageManager.getCurrentPage();
				Hashtable<String, Object> selectedHash = null;
				// With no page or currentStory at 0 or below, the loaded story's own link is
				// reloaded; otherwise the link of the story at currentStory.
				if (currentPage == null || StoryPage.currentStory <= 0) {
					selectedHash = 
						StoryPage.pageData;
				}
				else selectedHash =
					currentPage.storyitems.elementAt(
							StoryPage.currentStory);
				URL = (String) selectedHash.get("link");
				NetworkHandler.getInstance().makeRequest(
						NetworkHandler.GET_STORY,
						URL);
				handled = true;
				break;
			case STORY_ITEM_FONT:
				mActivity.showDialog(1);
				handled = true;
				break;
			case SHARE_ITEM_EMAIL:
				EmailHandler.emailStory();
				handled = true;
				break;
			case SHARE_ITEM_FACEBOOK:
				FacebookHandler.postOnFacebook();
				handled = true;
				break;
			case SHARE_ITEM_TWITTER:
				// The tweet text is built from the story title and share link, and the keys come
				// from string resources.
				Intent intent = new Intent(mActivity, SimpleTwitterActivity.class);
				intent.putExtra("twitter_oauth_key", 
						mActivity.getString(R.string.Twitter_Key));
				intent.putExtra("twitter_oauth_secret", 
						mActivity.getString(R.string.Twitter_Secret_Key));
				intent.putExtra("twitter_status",
						TwitterHandler.formatTweet(
								(String)StoryPage.pageData.get("title"),
								(String)StoryPage.pageData.get("share_link")));
				mActivity.startActivity(intent);
				
				handled = true;
				break;
			case SHARE_ITEM_SMS:
				intent = new Intent(mActivity, SMSPostActivity.class);
				mActivity.startActivity(intent);
				handled = true;
				break;
			}
		}
		return handled;
	}

	/**
	 * This method will create the dialog boxes and set up the click
	 * listeners needed to handle user input: font selector, about,
	 * progress, location change and larger image.
	 * 
	 * @param id
	 *            the id of the dialog to create.
	 * @return the custom dialog to be displayed.
	 */
	public Dialog createDialog(int id) {
		// Ids: 1 font selector, 2 about, 3 progress, 4 location change, 5 larger image; any other
		// id returns null.
		Dialog dialog = null;
		AlertDialog.Builder builder = null;

		switch (id) {
		case 2:
			dialog = PopupManager.createAboutDialog(mActivity);
			break;
		case 1:
			dialog = PopupManager.createFontSelector(mActivity);
			break;
			
		case 3:
			ProgressDialog progress = new ProgressDialog(mActivity)
			{
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
				}
				
				@Override
				protected void onStop() {
					super.onStop();
				}
			};
			// The loading dialog is indeterminate and cannot be cancelled by the user; the code
			// that shows it must dismiss it.
			progress.setMessage("Please wait while loading ...");
			progress.setIndeterminate(true);
			progress.setCancelable(false);
			dialog = progress;
			break;
			
		case 4:
			builder = new AlertDialog.Builder(mActivity);
			builder.setMessage("Your location has changed. Would you like to select a new News Provider?");
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// A fix of 0,0 counts as unknown, so cities are requested instead of
							// stations near the coordinates.
							if (Double.parseDouble(SelectProviderPage.getCurrentLatitude()) == 0 
									&& Double.parseDouble(SelectProviderPage.getCurrentLongitude()) == 0) {
								NetworkHandler
										.getInstance()
										.makeRequest(
												NetworkHandler.GET_CITIES,
												"");
							} else {
								NetworkHandler
										.getInstance()
										.makeRequest(
												NetworkHandler.GET_STATIONS,
												NetworkHandler.Market_URL
														+ "?lat=" + SelectProviderPage.getCurrentLatitude() + "&lng="
														+ SelectProviderPage.getCurrentLongitude());
							}
						}
					});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Declining reloads data from the current bootstrap URL.
					NetworkHandler
							.getInstance()
							.makeRequest(
									NetworkHandler.GET_INITIAL,
									Globals.news_provider_bootstrap_url);
				}
			});
			dialog = builder.create();
			
			break;	
		case 5:
			// Larger Image Dialog
			final Dialog ret = new Dialog(mActivity) {
				// Closing the dialog by any means broadcasts HIDE_LARGER_IMAGE.
				@Override
				protected void onStop() {
					super.onStop();
					mActivity.sendBroadcast(new Intent("HIDE_LARGER_IMAGE"));
				}				
			};
			ret.requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams (			
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			final ImageView iv = new ImageView(mActivity);
			// The high-resolution image is downloaded on the calling thread while the dialog is
			// built.
			iv.setImageBitmap(
					NetworkHandler.getInstance().getBitmapFromURL(
							(String)StoryPage.pageData.get("media:hires")));
			
			ImageButton ib = new ImageButton(mActivity);
			ib.setImageBitmap(NetworkHandler.getInstance().getBitmapFromURL((String)StoryPage.pageData.get("media:hires")));
			ib.setBackgroundColor(0x00FFFFFF);
			
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ret.dismiss();
					mActivity.sendBroadcast(new Intent("HIDE_LARGER_IMAGE"));
				}
			});
			
			ret.addContentView(ib, params);
			dialog = ret;
			break;
		}

		return dialog;
	}
	
	public boolean handleBackKey(KeyEvent event) {
		boolean handled = false;

		// Only the key-down event does work; the key-up event is consumed with no action.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			handled = true;
			return handled;
		}

		handled = false;
		try {
			// Provider and forecast sub-screens step back along fixed chains: station to city,
			// select city to info, info to forecast.
			if (mCurrentScreen == R.layout.selectproviderstationpage) {
				changeScreen(R.layout.selectprovidercitypage);
				handled = true;
			} else if (mCurrentScreen == R.layout.selectcitypage) {
				changeScreen(R.layout.info);
				handled = true;
			} else if (mCurrentScreen == R.layout.info) {
				changeScreen(R.layout.forecast);
				handled = true;
			} else if (PageManager.getStackSize() == 0) {
				if (startScreen == -1) {
					mActivity.sendBroadcast(new Intent("QUIT_APP"));
					handled = true;
				} else {
					if (mCurrentScreen == startScreen) {
						if (mCurrentScreen == R.layout.radar) {
							if (radarView == WxStartScreenRadar) {
								if (networkStateReceiver != null) {
									try {
										mActivity.unregisterReceiver(networkStateReceiver);
									} catch (Exception ex) {
										DebugLog.e("Unable to unregister network receiver", ex);
									}									
								}
								mActivity.sendBroadcast(new Intent("QUIT_APP"));
							} else {
								radarView = WxStartScreenRadar;
								changeScreen(startScreen);
							}
						} else {
							if (networkStateReceiver != null) {
								try {
									mActivity.unregisterReceiver(networkStateReceiver);
								} catch (Exception ex) {
									DebugLog.e("Unable to unregister network receiver", ex);
								}
								
							}
							mActivity.sendBroadcast(new Intent("QUIT_APP"));
						}
						handled = true;
					} else {
						radarView = WxStartScreenRadar;
						changeScreen(startScreen);
						handled = true;					
					}
				}
			} else {
				if (mCurrentScreen == R.layout.menupage) {
					MenuPage currentPage =
						PageManager.getCurrentPage();
		            // After a successful pop, the ad of the page now on top is requested and that
		            // page is shown.
		            if (PageManager.popCurrentPage()) {
		            	currentPage = PageManager.getCurrentPage();
		            	if (currentPage.pageData.get("ad_url") != null) {
		        			makeAdCall((String)currentPage.pageData.get("ad_url")); //This will make a call to the ad url and tell it we have made an impression.
		        		}
		            	changeScreen(R.layout.menupage, false);
		                handled = true;
		            } else {
		                // With no earlier page, back finishes the activity or returns to
		                // startScreen.
		                PageManager.clearPageStack();
		                
						if (startScreen == -1) {
							closeMediaResources();
							mActivity.finish();
							handled = true;
						} else {
							if (mCurrentScreen == startScreen) {
								if (mCurrentScreen == R.layout.radar && networkStateReceiver != null) {
									try {
										mActivity.unregisterReceiver(networkStateReceiver);
									} catch (Exception ex) {
										// Ignore...
									}
								}
								
				                PageManager.clearPageStack();
				                
								closeMediaResources();
								mActivity.finish();
								
								handled = true;
							} else {
								radarView = WxStartScreenRadar;
								changeScreen(startScreen);
								handled = true;					
							}
						}
		                
		            }
				} else {
					// From any other screen, back returns to the current menu page.
					MenuPage currentPage =
						PageManager.getCurrentPage();
	                if (currentPage.pageData.get("ad_url") != null) {
	        			makeAdCall((String)currentPage.pageData.get("ad_url")); //This will make a call to the ad url and tell it we have made an impression.
	        		}
					changeScreen(R.layout.menupage, false);
                	handled = true;
				}
			}
		} catch (Exception e) {
			
		}
		return handled;
	}
	
    /** Hands a link to the browser, or whatever the device opens such links with. */
    private static void openInBrowser(String url) {
        // A browsable VIEW intent opens the link in whatever app the device uses for it; if none
        // can handle it, the exception is only printed.
        try {
            Intent i = new Intent();
            i.setAction("android.intent.action.VIEW");
            i.addCategory("android.intent.category.BROWSABLE");
            Uri uri = Uri.parse(url);
            i.setData(uri);
            mActivity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void closeMediaResources() {
        // MediaPlayer is stopped but kept; the AAC and streaming players are stopped and dropped.
        if (getMediaPlayer() != null) {
            getMediaPlayer().stop();
        }
        
        if(aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
        
        if (buffPlayer != null) {
        	buffPlayer.interrupt();
        	buffPlayer = null;
        }
    }

	/**
	 * Builds a view that plays a Movie centred in itself, continuing while
	 * AnimationPage.movieIsAnimating is true.
	 */
	private View getViewContainingMovie(final Movie movie) {
		View retVal = null;

		if (movie != null) {
			retVal = new View(mActivity) {
				private long movieStart = 0;

				@Override
				protected void onDraw(android.graphics.Canvas canvas) {
					canvas.drawColor(0xCCCCCC);
					this.setBackgroundColor(Color.TRANSPARENT);

					long now = android.os.SystemClock.uptimeMillis();

					// While paused, the start time follows the clock, so the shown time stays at
					// moviePauseTime.
					if (movieStart == 0 || !AnimationPage.movieIsAnimating) {
						movieStart = now;
					}
					if (movie != null) {

						int dur = movie.duration();
						// A duration of 0 is treated as one second so the modulo below cannot
						// divide by zero.
						if (dur == 0) {
							dur = 1000;
						}

						// Elapsed time plus the pause offset, wrapped into the movie; with a 2000
						// ms movie, 2500 ms elapsed and no offset gives 500.
						int relTime = (int) ((now - movieStart + AnimationPage.moviePauseTime) % dur);

						movie.setTime(relTime);

						movie.draw(canvas, (this.getWidth() - movie.width()) / 2, (this.getHeight() - movie.height()) / 2);
						// Invalidating after every draw keeps the view redrawing continuously.
						this.invalidate();
					}
				}
			};
		}

		return retVal;
	}
	
	/**
	 * returns the Current MediaPlayer in use
	 * 
	 * @return MediaPlayer
	 */
	public MediaPlayer getMediaPlayer() {
		return mp;
	}
	
	/**
	 * Allows other classes to set the media player to null.
	 */
	public void setMediaPlayerToNull() { 
		mp = null;
	}
	
	/**
	 * This method contains the logic for creating the audio-player and/or
	 * streaminfmediaplayer. First we check the url for a .pls file extension.
	 * If it is a .pls file,the .pls file will be parsed for the actual link.
	 * The proper variables are then set for the media player.
	 */
	public void prepareMediaPlayer() {
		
		// Acts only when the page's link differs, ignoring case, from the last one, so revisiting
		// the same stream keeps its players.
		if(!link.equalsIgnoreCase((String) AudioPage.pageData.get("link"))) { //new link
			Log.d("Link", ""+link);
			Log.d("PageData", (String) AudioPage.pageData.get("link"));
			link = (String) AudioPage.pageData.get("link");
			Log.d("Link", ""+link);
			Log.d("PageData", (String) AudioPage.pageData.get("link"));
			Log.d("Link", "NOT EQUAL");
			
			aacLibraryNeeded = false;
			// A new link gets a fresh MediaPlayer, and any AAC or streaming player from the old
			// link is stopped.
			if (mp != null) mp.release(); // the player of the previous link
			mp = new MediaPlayer();
			if(aacPlayer != null) {
				aacPlayer.stop();
				aacPlayer = null;
			}
			if(buffPlayer != null) {
				buffPlayer.interrupt();
				buffPlayer = null;
			}
			
				if (link.contains(".pls")) {
					try {
						
						// A .pls playlist is parsed and its first URL becomes the stream; if
						// parsing fails the stream link is null.
						PlsParser plsp = new PlsParser(link);
						List<String> list = plsp.getUrls();
						audioStreamLink = list.get(0);
						list.clear();
						
					} catch (Exception e) {
						Log.d("FILE NOT READ", "FILE NOT READ");
						audioStreamLink = null; // not the previous link's stream
					}
					
					
					// Only playlist links can switch to the AAC player, and only when the media
					// type contains "audio/aac".
					if(audioType != null && audioType.contains("audio/aac")) {
						aacLibraryNeeded = true;
					}
					
				} else {
					audioStreamLink = link;
				}
		}
	}
	
	public void start(int decoder) {

        // Stopping first ensures only one AAC player exists at a time.
        stop(); //clear previous threads.

        aacPlayer = new ArrayAACPlayer( ArrayDecoder.create(decoder) );

        aacPlayer.playAsync( getUrl(), -1 );
    }

    /**
     * Stops any actually playing stuff. It is safe to call if not active.
     */
    public void stop() {
        // Null-checked, so it does nothing when no player is active.
        if (aacFileChunkPlayer != null){
        	aacFileChunkPlayer.stop();
        	aacFileChunkPlayer=null;
        }
        
        if (aacPlayer != null){
        	aacPlayer.stop();
        	aacPlayer=null;
        }
    }
    
    /*
	 * Get url of the stream for the aac player lib.
	 */
    private String getUrl(){
    	return radioLink;
    }
    
    /*
	 * Set url of the stream for the aac player lib.
	 */
    private void setUrl(String radiolink){
    	radioLink = radiolink;
    }
	
	/**
	 * For radar animation
	 */
	   void prepRadarAnimationFrames() {
			// Runs on the play button's worker thread and fills frames and localTimes for
			// renderOverlay.
			play.setSelected(true);
			frames.clear();
			frames = new ArrayList<Bitmap>();
			setupTimes();
			
			int firstStep = 0;
			int range = 10;
			localTimes = new ArrayList<String>();
			
			// Radar uses the last 10 time steps, futurecast the first 10.
			if(radarView) {firstStep = -10; range = 10;} else {firstStep = 0; range = 10;}
			// With fewer than 10 time steps, no frames are built and frames stays empty.
			if (times.size() < range) return; // no frames: the times feed failed

			for (int k = firstStep; k < (firstStep+range) ; k++) {
				if(configChange) { 
					frames.clear();
					animated = false;
					configChange = false;
					return;
				}
				
				if (radarView) {
					// Radar indexes from the end: with 15 steps, k from -10 to -1 reads entries 5
					// through 14.
					localTimes.add(GMT2Local(times.get(times.size() + k)));
				} else {
					localTimes.add(GMT2Local(times.get(k)));
				}
				
				int width = mapview.getWidth();
				int height = mapview.getHeight();
				
				// Requested size is capped at 975 with the aspect kept: 1200 by 800 becomes 975 by
				// 650.
				if (width > 975) {
					height = height * 975 / width;
					width = 975;
				}
				if (height > 975) {
					width = width * 975 / height;
					height = 975;
				}
				
				GeoPoint center = mapview.getMapCenter();

				// Bounds are the map centre plus and minus half the current span, in microdegrees,
				// and go into the link as degrees.
				int latupper = center.getLatitudeE6()+mapview.getLatitudeSpan()/2;
				int latlower = center.getLatitudeE6()-mapview.getLatitudeSpan()/2;
				int loncenter = center.getLongitudeE6();

				String radarLinkCurrent = bootLink+"&timesteps=now,"+k+"&latupper="+(latupper/1E6)+"&latlower="+(latlower/1E6)+"&loncenter="+(loncenter/1E6)+"&height="+height+"&width="+width+"&exceptions=xml";
				Log.d("LINK", radarLinkCurrent);
				Bitmap frame;
				try {
					frame = drawableFromUrl(radarLinkCurrent);
					frames.add(frame);
					
				} catch (IOException e1) {
					// A frame that failed, a malformed link too, keeps its place, in step with
					// localTimes; draw stops at it
					e1.printStackTrace();
					frames.add(null);
				}
			}
			
			// The animation starts from frame 0 once all ten steps have been tried.
			framePos = 0.0;
			animated = true;
	    }
	   
	   public static int getSdkInt() {
		   // To support 1.5, we check for that SDK before accessing internal class
		   if(Build.VERSION.RELEASE.startsWith("1.5")) {
			   return 3;
		   } else if (Build.VERSION.RELEASE.startsWith("1.6")) {
			   return 4;
		   } else {
			   return HelperInternal.getSdkIntInternal();
		   }
	    }
	   
	   public final boolean getTelephony(Context context) {
		   boolean supports_telephony = true;

		   // To support 1.5, we check for that SDK before accessing internal class
		   if(getSdkInt() >= 5) {	   	
			   supports_telephony = HelperTelephonyInternal.getTelephonyInternal(context);		   
		   }
		   
		   return supports_telephony;
	    }
	   
	   /*
	    * Device ID for non-telephony devices: serial, then WiFi MAC address, then Android ID.
	    */
	    public final String getDeviceId(Activity activity) {	 
	    	String deviceId = null;
	        
	        try {
	        	if (getSdkInt() >= Build.VERSION_CODES.GINGERBREAD) {
	        		deviceId = HelperDeviceIdInternal.getDeviceId();
	        		DebugLog.d("Non Phone Device ID: Serial -> " + deviceId);
	        	}
	        	
				if (deviceId == null) {
					WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = manager.getConnectionInfo();
					deviceId = wifiInfo.getMacAddress();
					
					DebugLog.d("Non Phone Device ID: WiFi Mac Address -> " + deviceId);
				}
			} catch (Exception ex) {
				DebugLog.e("Could not get DeviceID", ex);
			} finally {
				if (deviceId == null) {
					DebugLog.d("DeviceId is " + deviceId + " using Android ID");
					deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
					DebugLog.d("Non Phone Device ID: Android ID -> " + deviceId);
				}
			}
			
			return deviceId;
	    }
	   
	   public boolean isOnline() {
		   ConnectivityManager cm =
	            (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo ni = cm.getActiveNetworkInfo();
	        // Online means there is an active network that is both available and connected.
	        return ni != null &&
	                ni.isAvailable() &&
	                ni.isConnected();
	   }
	   
       public void showNetworkAlert() // Display network connection warning.
       {
           final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
           builder
                   .setMessage("Network connection lost.  Please check your settings or try again later.")
                   .setCancelable(true)
                   .setNegativeButton("OK",
                           new DialogInterface.OnClickListener() {
                               public void onClick(final DialogInterface dialog,
                                               final int id) {
                            	   	   dialog.cancel();
                               }
                           });

		    // One alert at a time: the radar draw asks again on every redraw while offline
		    if (networkAlert == null || !networkAlert.isShowing()) {
		    	networkAlert = builder.create();
		    	networkAlert.show();
		    }
         }
       
	   /**
	    * Back logic without a key event, used when the radar layout fails; it matches
	    * handleBackKey except that after a pop it requests the ad of the page just left.
	    */
	   public boolean handleBackEvent() {
		    boolean handled = false;
			try {
				if (mCurrentScreen == R.layout.selectproviderstationpage) {
					changeScreen(R.layout.selectprovidercitypage);
					handled = true;
				} else if (mCurrentScreen == R.layout.selectcitypage) {
					changeScreen(R.layout.info);
					handled = true;
				} else if (mCurrentScreen == R.layout.info) {
					changeScreen(R.layout.forecast);
					handled = true;
				} else if (PageManager.getStackSize() == 0) {
					if (startScreen == -1) {
						mActivity.sendBroadcast(new Intent("QUIT_APP"));
						handled = true;
					} else {
						if (mCurrentScreen == startScreen) {
							if (mCurrentScreen == R.layout.radar) {
								if (radarView == WxStartScreenRadar) {
									if (networkStateReceiver != null) {
										try {
											mActivity.unregisterReceiver(networkStateReceiver);
										} catch (Exception ex) {
											DebugLog.e("Unable to unregister network receiver", ex);
										}
									}
									mActivity.sendBroadcast(new Intent("QUIT_APP"));
								} else {
									radarView = WxStartScreenRadar;
									changeScreen(startScreen);
								}
							} else {
								if (networkStateReceiver != null) {
									try {
										mActivity.unregisterReceiver(networkStateReceiver);
									} catch (Exception ex) {
										DebugLog.e("Unable to unregister network receiver", ex);
									}
									
								}
								mActivity.sendBroadcast(new Intent("QUIT_APP"));
							}
							handled = true;
						} else {
							radarView = WxStartScreenRadar;
							changeScreen(startScreen);
							handled = true;					
						}
					}
				} else {
					if (mCurrentScreen == R.layout.menupage) {
						MenuPage currentPage =
							PageManager.getCurrentPage();
			            if (PageManager.popCurrentPage()) {
			            	if (currentPage.pageData.get("ad_url") != null) {
			        			makeAdCall((String)currentPage.pageData.get("ad_url")); //This will make a call to the ad url and tell it we have made an impression.
			        		}
			            	changeScreen(R.layout.menupage, false);
			                handled = true;
			            } else {
			                PageManager.clearPageStack();
			                
							if (startScreen == -1) {
								closeMediaResources();
								mActivity.finish();
								handled = true;
							} else {
								if (mCurrentScreen == startScreen) {
									if (mCurrentScreen == R.layout.radar && networkStateReceiver != null) {
										try {
											mActivity.unregisterReceiver(networkStateReceiver);
										} catch (Exception e) {
											// ignore
										}
									}
									
					                PageManager.clearPageStack();
					                
									closeMediaResources();
									mActivity.finish();
									
									handled = true;
								} else {
									radarView = WxStartScreenRadar;
									changeScreen(startScreen);
									handled = true;					
								}
							}
			                
			            }
					} else {
						MenuPage currentPage =
							PageManager.getCurrentPage();
		                if (currentPage.pageData.get("ad_url") != null) {
		        			makeAdCall((String)currentPage.pageData.get("ad_url")); //This will make a call to the ad url and tell it we have made an impression.
		        		}
						changeScreen(R.layout.menupage, false);
	                	handled = true;
					}
				}
			} catch (Exception e) {
				
			}
		    return handled;
	   }


	/**
	 * Draws the radar over the map: a static image fetched on demand, or the prepared frames
	 * cycled every 250 ms while animated.
	 */
	class renderOverlay extends Overlay {
		Paint paint = new Paint();
		/**
		 * The refresh progress dialog is created once per overlay, on the thread that builds the
		 * overlay.
		 */
		final Dialog moveDialog = createDialog(3);

		public renderOverlay() { //Constructor
			framePos = 0.0;
			// Alpha 70 out of 255 keeps the map visible under the radar image.
			paint.setAlpha(70);
			
			/*
			 * Initialize firstCall to true to begin the draw method.
			 */
			firstCall=true;
		}
		
		// Consume taps on the radar overlay
		@Override
		public boolean onTap(GeoPoint p, MapView mapView) {
			// Returning true consumes taps on the map so they go no further.
			return true;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, false, when);
			
			// The first draw sets the clock base used by the refresh passes and the frame timer.
			if (firstCall) {
				startTime = when;
				firstCall = false;
				refreshCount=0;
			}
			
			/*
			 * Forces any zoom level to be under a certain constraint
			 */
			int minZoom, maxZoom;
			
			// Zoom is held between 5 and 18 on extra-large screens and between 2 and 18 elsewhere,
			// re-centred on the last captured centre.
			if(sdk_version > 3 && HelperInternal.isScreenConfigXlarge()) {
				minZoom = 5;
				maxZoom = 18;				
		   } else {
			   minZoom = 2;
			   maxZoom = 18;
		   }
			
			if(mapView.getZoomLevel() > maxZoom) {
				mapView.getController().setZoom(maxZoom);
				mapView.getController().setCenter(center);
			}
			if(mapView.getZoomLevel() < minZoom) {
				mapView.getController().setZoom(minZoom);
				mapView.getController().setCenter(center);
			}
			
			/*
			 * if NOT animated img -> start real time updated radar code 
			 */
			if (!animated) { //Capture of the map Bounds and fetching of the rendered image from network
				int width = mapView.getWidth();
				int height = mapView.getHeight();
				
				/**************Checks For the Boundaries contained in the Map View using Upper/Lower Lat Long Values********************/
				GeoPoint p1 = mapView.getProjection().fromPixels(0,0);
				GeoPoint p2 = mapView.getProjection().fromPixels(width,height);
				center = mapView.getMapCenter();

				int latupper = p1.getLatitudeE6();
				int latlower = p2.getLatitudeE6();
				int loncenter = center.getLongitudeE6();
				
			    /*
			     * After a map touch, mapRefresh triggers two passes that reload the
			     * frame times in the background; the following pass sets mapChanged
			     * so the visible radar image is fetched again.
				 */
				if(mapRefresh && when - startTime >1500) {
					startTime = when;
					
					if (refreshCount <= 1) {
						moveDialog.show();
						new Thread() {
							@Override
							public void run() {
								setupTimes();
							}
						}.start();
						refreshCount++;
						
					} else {
						refreshCount = 0;
						mapRefresh = false;
						animated = false;
						mapChanged = true;
						visibleRadar = true;
						timedate.setText(getCurrentTime());
						moveDialog.dismiss();
					}
				}
				// Account for device max height limit
				if (height > 1080) {
					width = width * 1080 / height;
					height = 1080;
				}
				// Account for device max width limit
				if (width > 1080) {
					height = height * 1080 / width;
					width = 1080;
				}

				String radarLinkCurrent = bootLink+"&time=now"+"&latupper="+(latupper/1E6f)+"&latlower="+(latlower/1E6f)+"&loncenter="+(loncenter/1E6f)+"&height="+height+"&width="+width+"&exceptions=xml";
				
				/*
				 * The radar image is only fetched from the network when mapChanged is set,
				 * not on every draw.
				 */
				if (mapChanged) {
					// The download runs inside draw; offline, the alert appears and mapChanged
					// stays set, so the next draw tries again.
					if(isOnline())
					{
						play.setSelected(false);
						mapChanged = false;
						radarLink = radarLinkCurrent;
						Log.d("loncenter", loncenter+""); //output debugging value

						try {
							radarimage = drawableFromUrl(radarLink);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					} else {
						showNetworkAlert();
					}
				}
					
				if (visibleRadar) {
					// A failed image shows a toast and hides the radar until a touch sets
					// visibleRadar again.
					if (radarimage == null) {
						visibleRadar = false;
						Toast msg = Toast.makeText(mActivity, "An error accured.  Please touch map to reload", Toast.LENGTH_SHORT);
						msg.setGravity(Gravity.CENTER,msg.getXOffset()/2, msg.getYOffset()/2);
						msg.show();
					} else {
						Rect rect = new Rect();
						rect.set(0,0,mapView.getWidth(), mapView.getHeight());
						canvas.drawBitmap(radarimage, null, rect, paint);
					}
				}
			} else {					
				// A null frame shows the error toast on every draw while it is current.
				if (frames.get((int) framePos) == null) {
					Toast msg = Toast.makeText(mActivity, "An error accured.  Please touch map to reload", Toast.LENGTH_SHORT);
					msg.setGravity(Gravity.CENTER,msg.getXOffset()/2, msg.getYOffset()/2);
					msg.show();
				} else {
					if (when - startTime > 250) { //time for drawing of radar images after preload of array is complete
						startTime = when;
						// Advances one frame every 250 ms of draw time, wrapping after frame 9.
						framePos = (framePos + 1) % 10; //cycle through the 10 frames
						}
					
					timedate.setText(localTimes.get((int)framePos));
					Bitmap currentFrame = frames.get((int) framePos);
					Rect rect = new Rect();
					rect.set(0, 0, mapView.getWidth(), mapView.getHeight());
					// The next frame may be one that failed: the next draw shows the message for it
					if (currentFrame != null) canvas.drawBitmap(currentFrame, null, rect, paint);
				}
			}
			return true;
			}
		}
	
	/**
	 * Shows one marker for the device location, given at construction.
	 */
	class currentLocation extends ItemizedOverlay {
	    
		private ArrayList<OverlayItem> locations = new ArrayList<OverlayItem>();
		private Drawable marker_location;
		private boolean firstCal=true;
		private long startT;
		private int frameIteration;
		
		public currentLocation(Drawable defaultMarker, GeoPoint pt) {
			super(defaultMarker);
			marker_location = defaultMarker;
			
			locations.add( new OverlayItem( pt, "Current Location", "Current Location"  ) );
			populate();
		}
			  
		@Override
        public void draw(android.graphics.Canvas canvas, MapView mapView, boolean shadow) { 
				super.draw(canvas, mapView, false);
				// boundCenter sets the marker's bounds so it is centred on its point.
				boundCenter(marker_location);
		}  
	
			@Override
			protected OverlayItem createItem(int i) {
				return(locations.get(i));
			}

			@Override
			public int size() {
				// There is always exactly one item, the point given to the constructor.
				return(1);
			}
	}

	private static class HelperDeviceIdInternal {
		/**
		 * Kept in a nested class so Build.SERIAL is touched only when called, after getDeviceId's
		 * SDK check.
		 */
		private static String getDeviceId() {
		   return Build.SERIAL;
		}
	}
	
	private static class HelperTelephonyInternal {
		private static boolean getTelephonyInternal(Context context) {
		   // Kept in a nested class so hasSystemFeature is touched only after getTelephony's SDK
		   // check.
		   return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}
	}
	
	private static class HelperInternal {
		private static int getSdkIntInternal() {
			return Build.VERSION.SDK_INT;
		}
		
		/**
		 * Masks the size bits out of screenLayout and compares them with the extra-large size.
		 */
		private static boolean isScreenConfigXlarge() {
			return (mActivity.getResources().getConfiguration().screenLayout
				    & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		}
	}
	
	/**
	 * Shows menu items by title; objectList supplies each row's icon and date by position.
	 */
	class StoryArrayAdapter extends ArrayAdapter<String> {

		public ArrayList<Hashtable<String, Object>> objectList;
		
		public StoryArrayAdapter(Context context, int resource,
				int textViewResourceId,
				ArrayList<Hashtable<String, Object>> objectList) {
			super(context, resource, textViewResourceId);
			this.objectList = objectList;
			
			for (int i = 0; i < objectList.size(); i++)
				this.add((String) objectList.get(i).get("title"));
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Rows without an icon fall back to the folder bitmap.
			if (objectList.get(position).get("icon") == null
				){
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					iv.setImageBitmap(HomePage.folder);
				} catch (Exception e) {

				}
			} else {
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					iv.setImageBitmap((Bitmap) objectList.get(position).get("icon"));
					objectList.get(position).put("icon", objectList.get(position).get("icon"));

				} catch (Exception e) {

				}
			}

			// Rows without a publish time get an empty date, which also clears text left in a
			// recycled row.
			if (objectList.get(position).get("publish_dttime") != null) {
				try {
					TextView tv = (TextView) view.findViewById(R.id.text_date);
					String text = (String) objectList.get(position).get("publish_dttime");

					tv.setText(text);
				} catch (Exception e) {

				}
			} else {
				try {
					TextView tv = (TextView) view.findViewById(R.id.text_date);

					String text = "";
					tv.setText(text);

				} catch (Exception e) {

				}
			}

			return view;
		}
	}
	
	/**
	 * Splits "zip###city" entries: the zip is the text before the first "###" and the city the
	 * text after the last '#'.
	 */
	class CityListArrayAdapter extends ArrayAdapter<String> {
		
		private ArrayList<String> objectList;
		
		public CityListArrayAdapter(Context context, int resource,
				int textViewResourceId,
				ArrayList<String> objectList) {
			super(context, resource, textViewResourceId, objectList);
			this.objectList = objectList;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			String data = objectList.get(position);
			// "12345###Springfield, IL" gives 12345 and "Springfield, IL"; an entry without "###"
			// throws here.
			String zipcode = data.substring(0, data.indexOf("###"));
			String city_state = data.substring(data.lastIndexOf("#")+1);
			
			TextView tv = (TextView) view.findViewById(R.id.city_state);
			tv.setText(city_state);
			
			TextView zipcodeView = (TextView) view.findViewById(R.id.zipcode);
			zipcodeView.setText(zipcode);
			
			return view;
		}

	}
	
	/**
	 * Shows stations by name; objectList supplies each row's icon and location by position.
	 */
	class StationArrayAdapter extends ArrayAdapter<String> {

		public ArrayList<Hashtable<String, Object>> objectList;
		
		public StationArrayAdapter(Context context, int resource,
				int textViewResourceId,
				ArrayList<Hashtable<String, Object>> objectList) {
			super(context, resource, textViewResourceId);
			this.objectList = objectList;
			
			for (int i = 0; i < objectList.size(); i++)
				this.add((String) objectList.get(i).get("affl_name"));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// A station without an icon clears the image, so a recycled row does not keep another
			// station's logo.
			if (objectList.get(position).get("icon") == null
				){
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					iv.setImageBitmap(null);
				} catch (Exception e) {

				}
			} else {
				try {
					ImageView iv = (ImageView) view.findViewById(R.id.icon);
					iv.setImageBitmap((Bitmap) objectList.get(position).get("icon"));

				} catch (Exception e) {

				}
			}

			// The location is shown as "city, st_abbr", or empty when there is no city.
			if (objectList.get(position).get("city") != null) {
				try {
					TextView tv = (TextView) view.findViewById(R.id.text_location);
					String city = (String) objectList.get(position).get("city");
					String state = (String) objectList.get(position).get("st_abbr");

					tv.setText(city + ", " + state);
				} catch (Exception e) {

				}
			} else {
				try {
					TextView tv = (TextView) view.findViewById(R.id.text_location);

					String text = "";
					tv.setText(text);

				} catch (Exception e) {

				}
			}

			return view;
		}
	}
	
	/**
	 * This Class sets a listener to detect all changes to a city search
	 * on the select city and select provider city pages.
	 */
	class Searcher implements TextWatcher {
		
		public void afterTextChanged(Editable s) {
			
			
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// From 4 characters on, every change stores the text and sends a new search request; 1
			// to 3 characters do nothing.
			String text = s.toString();
			if (text.length() >= 4) {
				((ListView) mActivity.findViewById(R.id.citylist)).setVisibility(View.VISIBLE);
				// Hide the hint and GPS error views while searching
				if(mCurrentScreen != R.layout.selectcitypage) {
					((TextView) mActivity.findViewById(R.id.hintview)).setVisibility(View.GONE);
					((TextView) mActivity.findViewById(R.id.gps_error)).setVisibility(View.GONE);
				}
				
				boolean searchable = true;

				SelectProviderPage.searchCityString = text;
				
				if (searchable) {
					
					// The select-city screen searches forecast cities; the provider screen
					// searches cities.
					if (mCurrentScreen == R.layout.selectcitypage) {
						Log.d("CurrentScreen", "CurrentScreen");
						NetworkHandler.getInstance().makeRequest(
								NetworkHandler.GET_FORECAST_CITIES,
								"");
					} else {
						NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_CITIES,"");							
					}
				}
			} else if (text.length() < 1) { // Empty search: show the hint again
				((ListView) mActivity.findViewById(R.id.citylist)).setVisibility(View.GONE);
				((TextView) mActivity.findViewById(R.id.hintview)).setVisibility(View.VISIBLE);
				
			}
		}
	}
}
