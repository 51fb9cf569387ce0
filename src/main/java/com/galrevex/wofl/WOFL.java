/*
 * Hosts the app's single map-capable activity, which sets up shared static state, turns app-wide
 * broadcasts into screen changes, and passes input, menus and dialog creation to a ScreenManager.
 * onCreate chooses between two paths. On a fresh launch it builds a new ScreenManager, configures
 * the static handlers from string resources and sends the first network request. When the app
 * returns within three minutes with pages still stacked, it hands the existing ScreenManager the
 * new activity and relaunches it. Network completion and UI events arrive as broadcasts at
 * mReceiver, which is registered only between onStart and onStop, and each completed request code
 * selects the next layout or chained request.
 */
package com.galrevex.wofl;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.MediaColumns;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import com.prividex.ForecastActivity;
import com.google.android.maps.MapActivity;
import com.galrevex.common.ActionListener;
import com.galrevex.common.DebugLog;
import com.galrevex.common.Globals;
import com.galrevex.common.network.EmailHandler;
import com.galrevex.common.network.FacebookHandler;
import com.galrevex.common.network.NetworkDialog;
import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.network.SMSPostActivity;
import com.galrevex.common.network.TwitterHandler;
import com.galrevex.common.windows.AnimationPage;
import com.galrevex.common.windows.ForecastPage;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.ImagePage;
import com.galrevex.common.windows.MyReportPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.SelectCityInfoPage;
import com.galrevex.common.windows.SelectProviderPage;
import com.galrevex.common.windows.SettingsPage;
import com.galrevex.common.windows.StoryPage;
import com.galrevex.common.windows.VideoPage;

import java.security.MessageDigest;
import java.util.Hashtable;

public class WOFL extends MapActivity
{
	private static AudioManager AM;
    /**
     * Static reference to the most recent activity, replaced on every onCreate, whether fresh or
     * not.
     */
    public static WOFL mInstance;
    /**
     * Static so it outlives activity recreation; a new one is built only on a fresh launch,
     * otherwise setActivity points it at the new activity.
     */
    public static ScreenManager mScreenManager;
	private TelephonyManager telephonyManager;
	private LocationManager locationManager;
	private PhoneStateListener listener;
	private LocationListener locationListener;

	/**
	 * Starts true for a new process. Only GET_INITIAL completion clears it and QUIT_APP sets it
	 * again, so a recreation before the initial request completes still counts as fresh.
	 */
	static boolean freshLaunch = true;			// Set to true when the app is started after the stopped threshold has passed
	static boolean stopped = false;				// Set to true when the app is stopped
	static long stoppedTime = 0L;				// Captures the time the app was stopped
	/**
	 * 3 * 60 * 1000 = 180000 ms; because stoppedTime starts at 0, the first onCreate of a process
	 * always exceeds it.
	 */
	static final long STOPPED_THRESHOLD = 3 * 60 * 1000;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The strict mode policy is set up only when the SDK level is above 10.
		if (ScreenManager.getSdkInt() > 10) WrapNew.createStrictModePolicy();

		telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Stops playback when a call rings or is answered; returning to idle does nothing, so
		// playback is not resumed.
		listener = new PhoneStateListener() {
			public void onCallStateChanged(int state, String incomingNumber) {
				switch ( state ) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
				case TelephonyManager.CALL_STATE_RINGING:
					mScreenManager.closeMediaResources();
					// playButton is static and can be null when no player screen has been built,
					// so the icon reset is guarded.
					if ( ScreenManager.playButton != null ) {
						ScreenManager.playButton.setImageResource(R.drawable.play);
						ScreenManager.isPlaying = false;
					}
					break;
				case TelephonyManager.CALL_STATE_IDLE:
				default:
					break;
				}
			}
		};
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);

	    // Acquire a reference to the system Location Manager
	    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

	    // Define a listener that responds to location updates
	    locationListener = new LocationListener() {
	        // Unregisters itself on the first fix, making this a one-shot request; the location is
	        // only logged.
	        public void onLocationChanged(Location location) {
	          DebugLog.d("Removing location updates, current location " + location.toString()); 
	          locationManager.removeUpdates(this);

	        }

	        public void onStatusChanged(String provider, int status, Bundle extras) {}
	          
	        public void onProviderEnabled(String provider) {
	        }

	        public void onProviderDisabled(String provider) {}
	      };

	      // Register the listener with the Location Manager to receive location updates
	    Criteria criteria = new Criteria();
	    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	    // Passing true limits the choice to enabled providers, so null means none is enabled and
	    // no updates are requested.
	    String provider = locationManager.getBestProvider(criteria, true); 
	    DebugLog.d("Provider - " + provider + ( provider != null ? ", registered for location" : ", location turned off" ));
	    // A zero minimum time and distance ask for updates as often as the provider gives them;
	    // the listener ends them after the first.
	    if ( provider != null )  locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
	    
		// If the stopped threshold has been exceeded treat this as a startup 
		if ( System.currentTimeMillis() - stoppedTime >= STOPPED_THRESHOLD ||  PageManager.getStackSize() == 0) {
			// Example: stopped two minutes ago with pages on the stack gives 120000 < 180000, so
			// freshLaunch keeps its current value; after four minutes, or with an empty stack, it
			// becomes true. It is never cleared here.
			freshLaunch = true;
		}

		mInstance = this;

		requestWindowFeature(Window.FEATURE_NO_TITLE);			// Removes the window title bar

		if ( freshLaunch ) mScreenManager = new ScreenManager(this);	// Create a new ScreenManager
		else mScreenManager.setActivity(this);						// Update the activity in the existing ScreenManager to the new activity

		Globals.setActivity(this);

		if ( freshLaunch ) {
			// The splash layout shows while configuration and the initial request proceed.
			mScreenManager.changeScreen(R.layout.stationsplash);

			Globals.AppName = getString(R.string.app_name);

			NetworkHandler netHandler = NetworkHandler.getInstance();

			NetworkHandler.Market_URL = getString(R.string.Market_URL);
			NetworkHandler.Lookup_URL = getString(R.string.Lookup_URL);
			NetworkHandler.ZIP_To_Lat_Lon = getString(R.string.ZIP_To_Lat_Lon);
			
			// Only the exact string "true" enables multiple providers; then the bootstrap URL
			// starts empty and is left to SelectProviderPage.loadBootstrapUrl below.
			Globals.multipleProviders = getString(R.string.Enable_MNP).equals("true");
			if ( Globals.multipleProviders ) {
				Globals.news_provider_bootstrap_url = "";
			} else {
				Globals.news_provider_bootstrap_url = getString(R.string.news_provider_bootstrap_url);
			}

			Globals.X_BUNDLE_ID = getString(R.string.X_BUNDLE_ID_value);

			try {
				Globals.X_BUNDLE_VERSION = getString(R.string.X_BUNDLE_VERSION_value);
			} catch ( Throwable t ) {
				// the bundle version is optional
			}
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			
			DebugLog.d("Device ID " + id);
			
			// getDeviceId can return null, in which case ScreenManager.getDeviceId supplies the
			// id.
			if ( id == null ) id = mScreenManager.getDeviceId(this);

			try {
				// Create MD5 Hash
				MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
				digest.update(("android" + id).getBytes());
				byte messageDigest[] = digest.digest();

				// convert the byte to hex format
				StringBuffer idBuffer = new StringBuffer();
				for (int i = 0; i < messageDigest.length; i++) {
					// Each byte becomes two lowercase hex digits. For 0x0A, 0xFF & gives 10, OR
					// 0x100 gives 0x10A, "10a" trimmed to "0a"; for byte -1, 0x1FF gives "1ff"
					// trimmed to "ff". The OR keeps the leading zero.
					idBuffer.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1));
				}
				Globals.CLIENTID = idBuffer.toString();		// Generate and assign CLIENT ID
			} catch (Exception e) {
				// If hashing fails, the unhashed device id is used as the client id.
				Globals.CLIENTID = id;
			}	
			
			ActionListener.setActivity(mInstance);
			// parseInt throws NumberFormatException if the resource is not a plain integer, which
			// would abort onCreate.
			AnimationPage.setFrameRate(Integer.parseInt(getString(R.string.Animation_Frame_Rate)));
			TwitterHandler.setTwitterURL(getString(R.string.TwitterURL));
			TwitterHandler.setTwitterFormat(getString(R.string.TwitterFormat));
			TwitterHandler.setTwitterPrefix(getString(R.string.TwitterPrefix));
			// SMS posts reuse the Twitter prefix string.
			SMSPostActivity.setSMSPrefix(getString((R.string.TwitterPrefix)));
			FacebookHandler.setFBAppID(getString(R.string.FB_App_ID));
			EmailHandler.setEmailPrefix(getString(R.string.EmailSubjectPrefix));
			MyReportPage.setMediaPrefix(getString(R.string.MediaPrefix));
			MyReportPage.setStationContentFolder(getString(R.string.StationContentFolder));
			MyReportPage.setEmailSubjectLine(getString(R.string.EmailSubjectLine));
			SettingsPage.setActivity(this);
			SelectProviderPage.setActivity(this);
			SelectCityInfoPage.setActivity(this);
			StoryPage.loadFontPreference();
			
			// The context is set after all static handlers are configured and before any
			// makeRequest call below.
			netHandler.setContext(this);
			
			if ( Globals.multipleProviders ) {
				SelectProviderPage.loadBootstrapUrl();

				// The stored coordinates are strings parsed here, so a null or non-numeric value
				// throws NumberFormatException or NullPointerException.
				String lat_s = SelectProviderPage.getLastLatitude();
				
				double last_lat = Double.parseDouble(lat_s);
				double last_lng = Double.parseDouble(SelectProviderPage.getLastLongitude());
				// Current values are made absolute and compared below with absolute last values,
				// so signs play no part in the distance test.
				double curr_lat = Math.abs(Double.parseDouble(SelectProviderPage.getCurrentLatitude()));
				double curr_lng = Math.abs(Double.parseDouble(SelectProviderPage.getCurrentLongitude()));
				
				Globals.startupLatitude  = SelectProviderPage.getCurrentLatitude();
				Globals.startupLongitude = SelectProviderPage.getCurrentLongitude();
				
				// When both absolute current coordinates equal 1.0, the last saved ones become the
				// startup position. When instead both last ones equal 1.0, the current ones
				// replace them, so both differences below come out zero.
				if ( curr_lat == 1.0 && curr_lng == 1.0 ) {
					Globals.startupLatitude  = SelectProviderPage.getLastLatitude();
					Globals.startupLongitude = SelectProviderPage.getLastLongitude();
					
					curr_lat = last_lat;
					curr_lng = last_lng;
				} else if ( last_lat == 1.0 && last_lng == 1.0 ) {
					last_lat = Double.parseDouble(SelectProviderPage.getCurrentLatitude());
					last_lng = Double.parseDouble(SelectProviderPage.getCurrentLongitude());
				}
				
				// The chosen startup position is saved and becomes the last position on the next
				// launch.
				SelectProviderPage.saveLatitude(Globals.startupLatitude);
				SelectProviderPage.saveLongitude(Globals.startupLongitude);
				
				// With no bootstrap URL at this point, the market URL is requested as GET_FAKE_MNP
				// instead of the initial request.
				if ( Globals.news_provider_bootstrap_url.length() == 0 ) {
					netHandler.makeRequest(NetworkHandler.GET_FAKE_MNP, NetworkHandler.Market_URL);
				} else { 
					// Example: current 40.5, -75.2 and last 38.9, -73.5 give differences 1.6 and
					// 1.7, both above 1.25, so dialog 4 is shown instead of the request. If only
					// one exceeded 1.25 the request would go ahead; a current position of exactly
					// 0.0, 0.0 also shows dialog 4.
					double lat_diff = Math.abs(curr_lat - Math.abs(last_lat));
					double lng_diff = Math.abs(curr_lng - Math.abs(last_lng));

					if ( (lat_diff > 1.25 && lng_diff > 1.25) || (Double.parseDouble(SelectProviderPage.getCurrentLatitude()) == 0.0 && Double.parseDouble(SelectProviderPage.getCurrentLongitude()) == 0.0) ) {
						showDialog(4);
					} else {
						netHandler.makeRequest(NetworkHandler.GET_INITIAL, Globals.news_provider_bootstrap_url);
					}
				}
			} else {
				// With a single provider the bootstrap URL from resources is requested directly.
				netHandler.makeRequest(NetworkHandler.GET_INITIAL, Globals.news_provider_bootstrap_url);
			}
		} else {
			// Recreated within the threshold: the kept ScreenManager is relaunched against this
			// activity instead of repeating the setup above.
			stopped = false;
			mScreenManager.relaunch();
		}
	}

	/**
	 * The BroadcastReceiver that handles network and UI events broadcast by the app.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {

		// Actions are matched with compareTo against literal strings, so they must equal the names
		// registered in onStart. UPDATE_ORIENTATION is registered there but matches no branch
		// here.
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().compareTo(
					"NETWORK_REQUEST_COMPLETE") == 0) {

				// Every completed request causes a stats hit, sent as HIT_STATS_URL and handled by
				// this same receiver below.
				WOFL.this.sendBroadcast(new Intent(
						"HIT_STATS_URL"));

				try {
					// Icon requests are chained after a menu or station list, so dialog 3 is left
					// open for them. dismissDialog throws when the dialog was never shown, which
					// the catch absorbs.
					if ( NetworkHandler.getInstance().getRequestToProcess() != NetworkHandler.GET_ICONS &&
                         NetworkHandler.getInstance().getRequestToProcess() != NetworkHandler.GET_STATION_ICONS) {
						dismissDialog(3);
						removeDialog(3);
					}
				} catch (Exception ignored) {
					// the progress dialog may not be showing
				}

				// request codes as passed to NetworkHandler.makeRequest
				switch (NetworkHandler.getInstance().getRequestToProcess()) {

				case NetworkHandler.GET_INITIAL:
					// Completing the initial request ends the fresh launch, so a recreation within
					// the threshold reuses the ScreenManager.
					freshLaunch = false;
					SettingsPage.loadSettings();

					// A null or empty initialAssetType leaves the splash screen up with no further
					// request.
					if ( HomePage.initialAssetType != null && HomePage.initialAssetType.length() > 0 ) {
						if ( HomePage.initialAssetType.compareTo("menu") == 0 ) {
							if ( HomePage.link != null && HomePage.link.length() > 0 ) {
								NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_MENU, HomePage.link);
							}
						} else if ( HomePage.initialAssetType.compareTo("wxc_forecast") == 0 ) {
							ScreenManager.startScreen = R.layout.forecast;
							mScreenManager.changeScreen(R.layout.forecast);
						} else if ( HomePage.initialAssetType.compareTo("wxc_radar") == 0 ) {
							ScreenManager.startScreen = R.layout.radar;
							// Radar and futurecast share the radar layout and differ only in
							// WxStartScreenRadar and radarView, which are set before changeScreen.
							ScreenManager.WxStartScreenRadar = true;
							mScreenManager.radarView = true;
							mScreenManager.changeScreen(R.layout.radar);
						
						} else if ( HomePage.initialAssetType.compareTo("wxc_futurecast") == 0 ) {
							ScreenManager.startScreen = R.layout.radar;
							ScreenManager.WxStartScreenRadar = false;
							mScreenManager.radarView = false;
							mScreenManager.changeScreen(R.layout.radar);
						} else if ( HomePage.initialAssetType.compareTo("image") == 0 && HomePage.initialHash != null ) {
							ScreenManager.startScreen = R.layout.imagepage;
							// Hashtable.clone copies the table but not its values, so the page
							// gets its own table sharing the same entries.
							ImagePage.pageData = (Hashtable)HomePage.initialHash.clone();
							NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_IMAGE, "");
						} else if ( HomePage.initialAssetType.compareTo("animation") == 0 && HomePage.initialHash != null ) {
							ScreenManager.startScreen = R.layout.animationpage;
							AnimationPage.pageData = (Hashtable)HomePage.initialHash.clone();
							NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_ANIMATION, "");
						} else {		
							if ( HomePage.link != null && HomePage.link.length() > 0 ) {
								NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_MENU, HomePage.link);
							}
						}
					}
					 break;
				// These are follow-up requests; their completion only refreshes the current
				// screen.
				case NetworkHandler.GET_ICONS:
				case NetworkHandler.GET_STATION_ICONS:
					mScreenManager.refresh();
					break;
				case NetworkHandler.GET_MENU:
					mScreenManager.changeScreen(R.layout.menupage);
					SettingsPage.loadSettings();
					// The menu screen is shown first; its icons arrive later through the GET_ICONS
					// case above.
					NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_ICONS, "");

					break;
				case NetworkHandler.GET_STORY:
					mScreenManager.changeScreen(R.layout.story);
					
					break;
				case NetworkHandler.GET_MYREPORT:
					mScreenManager.changeScreen(R.layout.myreportpage);
					break;
				case NetworkHandler.GET_IMAGE:
					mScreenManager.changeScreen(R.layout.imagepage);
					break;
				case NetworkHandler.GET_ANIMATION:
					mScreenManager.changeScreen(R.layout.animationpage);
					break;
				case NetworkHandler.GET_VIDEO:
					// The same media shutdown as for an incoming call runs before the video
					// activity takes over.
					mScreenManager.closeMediaResources();
					if ( ScreenManager.playButton != null ) {
						ScreenManager.playButton.setImageResource(R.drawable.play);
						ScreenManager.isPlaying = false;
					}

					Intent vidIntent = new Intent(mInstance, VideoPage.class);

					// The layout and view ids travel as extras, so VideoPage reads them from the
					// intent.
					vidIntent.putExtra("LayoutID", R.layout.videopage);
					vidIntent.putExtra("VideoViewID", R.id.video_view);
					mInstance.startActivity(vidIntent);
					break;
					
				case NetworkHandler.GET_ABOUT:
					mScreenManager.changeScreen(R.layout.aboutpage);
					break;
				case NetworkHandler.GET_CITIES:
					mScreenManager.changeScreen(R.layout.selectprovidercitypage, true);
					break;
				case NetworkHandler.GET_STATIONS:
					mScreenManager.changeScreen(R.layout.selectproviderstationpage);
					NetworkHandler.getInstance().makeRequest(NetworkHandler.GET_STATION_ICONS, "");
					break;
				case NetworkHandler.GET_AUDIOIMAGE:
					// Handled by the START_AUDIO branch below, which switches to the radiostream
					// layout.
					WOFL.this.sendBroadcast(new Intent("START_AUDIO"));
					break;
				case NetworkHandler.GET_LAT_LON:
					ForecastActivity.addNewCity(ForecastPage.LAT,
							ForecastPage.LON);

					mScreenManager.changeScreen(R.layout.info);

					break;
				case NetworkHandler.GET_FORECAST_CITIES:
					mScreenManager.changeScreen(R.layout.selectcitypage, true);
					break;
				}
			} else if (intent.getAction().compareTo(
					"SHOW_LARGER_IMAGE") == 0) {


				// Dialog 5 is built through onCreateDialog and ScreenManager.createDialog.
				mInstance.showDialog(5);

			} else if (intent.getAction().compareTo(
					"HIDE_LARGER_IMAGE") == 0) {

				try {
					// removeDialog discards the dialog, so the next SHOW_LARGER_IMAGE builds it
					// anew.
					mInstance.removeDialog(5);
				} catch (Exception ignored) {

				}

			} else if (intent.getAction().compareTo(
					"SELECT_NEWS_PROVIDER") == 0) {

				mScreenManager.changeScreen(R.layout.selectprovidercitypage);

			} else if (intent.getAction().compareTo(
					"HIT_STATS_URL") == 0) {

				NetworkHandler.getInstance().hitStatsURL();

			} else if (intent.getAction().compareTo(
					"RELOAD_STORY") == 0) {

				mScreenManager.changeScreen(R.layout.story);

			} else if (intent.getAction().compareTo(
					"START_AUDIO") == 0) {

				mScreenManager.changeScreen(R.layout.radiostream);

			} else if (intent.getAction().compareTo(
					"NETWORK_REQUEST_ERROR") == 0) {

				try {
					dismissDialog(3);
					removeDialog(3);
				} catch (Exception ignored) {
					// the progress dialog may not be showing
				}

				new NetworkDialog(mInstance, NetworkHandler.getInstance()
						.getLastError());

			} else if (intent.getAction().compareTo(
					"START_PROGRESS_BAR") == 0) {

				// While multiple providers are enabled and the splash is showing, no progress
				// dialog opens.
				if ( !Globals.multipleProviders || !Globals.atSplash ) {
					showDialog(3);
				}

			} else if (intent.getAction().compareTo(
					"STOP_PROGRESS_BAR") == 0) {

				// Separate try blocks let removeDialog run even when dismissDialog throws.
				try {
					dismissDialog(3);
				} catch (Exception ignored) {
				}

				try {
					removeDialog(3);
				} catch (Exception ignored) {
				}
			} else if (intent.getAction().compareTo(
					"QUIT_APP") == 0) {

				// Setting freshLaunch makes the next onCreate do the full setup regardless of
				// elapsed time.
				freshLaunch = true;
				mScreenManager.closeMediaResources();
				finish();

			}
		}
	};

	/**
	 * Adds one file to the media store. The constructor connects, the connected callback starts
	 * the scan, and scan completion disconnects.
	 */
	private static class MediaScannerNotifier implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private String mPath;
		private String mMimeType;
		private MediaScannerConnection mConnection;

		public MediaScannerNotifier(Context context, String path,
				String mimeType) {
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}

		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, mMimeType);
		}

		public void onScanCompleted(String path, Uri uri) {
			mConnection.disconnect();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode 0 is RESULT_CANCELED, so any other result sends an email. Codes 8000 and 8001
		// attach the URI from the returned intent, which must then be non-null.
		switch (requestCode) {
		case 8000:
			if(resultCode != 0){

				Uri cu = data.getData();
				EmailHandler.email_Label_To_Subject_Text_AttachmentUri("",new String[] {(String) MyReportPage.pageData.get("link")}, MyReportPage.emailSubjectLine, "", cu);
			}

			break;
		case 8001:
			if(resultCode != 0){

				Uri cu = data.getData();
				EmailHandler.email_Label_To_Subject_Text_AttachmentUri("",new String[] {(String) MyReportPage.pageData.get("link")}, MyReportPage.emailSubjectLine, "", cu);
			}
			break;
		case 8002:
			if(resultCode != 0){
				
				// The scan runs asynchronously and the email is sent without waiting for it; the
				// attachment comes from MyReportPage.getContentUri, not from the result intent.
				new MediaScannerNotifier(this,
						MyReportPage.getFilePath(), null);
				
				Uri cu = MyReportPage.getContentUri();
				EmailHandler.email_Label_To_Subject_Text_AttachmentUri("",new String[] {(String) MyReportPage.pageData.get("link")}, MyReportPage.emailSubjectLine, "", cu);
			}

			break;
		}

	}

	/**
	 * Reads the DATA column of the first row of a managed cursor tied to this activity's
	 * lifecycle; the URI must match at least one row.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaColumns.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * The receiver lives only from here to onStop, so broadcasts sent while stopped are not
	 * received.
	 */
	protected void onStart() {
		super.onStart();

		// register for network events.
		IntentFilter filter = new IntentFilter(
				"NETWORK_REQUEST_COMPLETE");

		filter.addAction("NETWORK_REQUEST_ERROR");
		filter.addAction("RELOAD_STORY");
		filter.addAction("START_PROGRESS_BAR");
		filter.addAction("STOP_PROGRESS_BAR");
		filter.addAction("HIT_STATS_URL");
		filter.addAction("QUIT_APP");

		filter.addAction("SELECT_NEWS_PROVIDER");
		filter.addAction("UPDATE_ORIENTATION");
		filter.addAction("SHOW_LARGER_IMAGE");
		filter.addAction("HIDE_LARGER_IMAGE");
		filter.addAction("START_AUDIO");
		registerReceiver(mReceiver, filter);

		// Sent right after registration so any progress dialog left from before is closed.
		sendBroadcast(new Intent("STOP_PROGRESS_BAR"));

	}

	protected void onPause() {
		super.onPause();
	}

	// Gesture Related

	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {

		// Touches reach ForecastActivity only on the forecast and info layouts, and the gesture
		// detector only on forecast. Returning false never consumes the event.
		if (ScreenManager.mCurrentScreen == R.layout.forecast) {
			ForecastActivity.onTouchEvent(touchevent);
			ForecastActivity.mGestureDetector.onTouchEvent(touchevent);
		} else if (ScreenManager.mCurrentScreen == R.layout.info) {
			ForecastActivity.onTouchEvent(touchevent);
		}

		return false;
	}

	protected void onStop() {
		stopped = true;
		// Read by onCreate to measure the three-minute threshold.
		stoppedTime = System.currentTimeMillis();
		super.onStop();

		unregisterReceiver(mReceiver);
	}

	protected void onDestroy() {
		// The listeners registered in onCreate would keep this activity
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forecast and animation screens are rebuilt in either orientation. Radar is not rebuilt;
		// only the ScreenManager flags are set. Other screens keep their views.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				&& ScreenManager.mCurrentScreen == R.layout.forecast) {
			mScreenManager.changeScreen(R.layout.forecast);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& ScreenManager.mCurrentScreen == R.layout.forecast) {
			mScreenManager.changeScreen(R.layout.forecast);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT
				&& ScreenManager.mCurrentScreen == R.layout.animationpage) {
			mScreenManager.changeScreen(R.layout.animationpage);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
				&& ScreenManager.mCurrentScreen == R.layout.animationpage) {
			mScreenManager.changeScreen(R.layout.animationpage);
		} else if (ScreenManager.mCurrentScreen == R.layout.radar) {
			mScreenManager.mapChanged = true;
			mScreenManager.visibleRadar = true;
			mScreenManager.configChange = true;
			mScreenManager.animated = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		// ScreenManager gets the first chance at the back key; if it declines, no volume branch
		// matches and super handles it. Volume keys are taken only on the radiostream layout with
		// a non-null volControl; otherwise the system default applies.
		if ( keyCode == KeyEvent.KEYCODE_BACK && mScreenManager.handleBackKey(event)) {
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if ( mScreenManager.volControl != null && ScreenManager.mCurrentScreen == R.layout.radiostream ) {
				mScreenManager.handleVolumeDown();
				ret = true;
			} else ret = super.onKeyDown(keyCode, event);
		} else if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
			if ( ScreenManager.mCurrentScreen == R.layout.radiostream ) {
				if ( mScreenManager.volControl != null ) {
					mScreenManager.handleVolumeUp();						
					ret = true;
				} else ret = super.onKeyDown(keyCode, event);
			} else ret = super.onKeyDown(keyCode, event);
		} else ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Repeated back key events are always consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The key-up of back is offered to ScreenManager as well, so it sees both halves of the
		// press.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& mScreenManager.handleBackKey(event)) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	// Menu Related

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Cleared each time so setupMenu builds the menu anew for the current screen.
		menu.clear();

		return mScreenManager.setupMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		
		// MENU_ITEM_MORE gets the default handling; every other item goes to ScreenManager.
		if(itemId == ScreenManager.MENU_ITEM_MORE) return super.onOptionsItemSelected(item);
		else return mScreenManager.respondToMenuItem(item);
	
	}
	
	protected Dialog onCreateDialog(int id) {
		// Every dialog id used here, including 3, 4 and 5, is built by ScreenManager.createDialog.
		return mScreenManager.createDialog(id);
	}

	@Override
	protected boolean isLocationDisplayed() {
		return false;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
