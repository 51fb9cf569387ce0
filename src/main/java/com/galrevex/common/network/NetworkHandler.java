/*
 * Runs one background worker thread that polls a single request slot (an id and a URL) filled by
 * makeRequest or retryLast, fetches the data, and writes the results into static fields of the
 * page classes. When results are ready it broadcasts intents such as NETWORK_REQUEST_COMPLETE,
 * START_PROGRESS_BAR, STOP_PROGRESS_BAR or NETWORK_REQUEST_ERROR. For most ids getData fetches the
 * URL with one shared Apache HTTP client and parses the body as JSON; the other ids fetch images,
 * lookups or animation frames themselves. The two icon ids are handled before the slot check and
 * load thumbnails one at a time. The context set by setContext carries every broadcast and the
 * location lookup, so it must be set before a request is queued.
 */
package com.galrevex.common.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.galrevex.common.DebugLog;
import com.galrevex.common.Globals;
import com.galrevex.common.windows.AboutPage;
import com.galrevex.common.windows.AnimationPage;
import com.galrevex.common.windows.AudioPage;
import com.galrevex.common.windows.ForecastPage;
import com.galrevex.common.windows.FutureCastPage;
import com.galrevex.common.windows.HomePage;
import com.galrevex.common.windows.ImagePage;
import com.galrevex.common.windows.MenuPage;
import com.galrevex.common.windows.PageManager;
import com.galrevex.common.windows.RadarPage;
import com.galrevex.common.windows.SelectProviderPage;
import com.galrevex.common.windows.StoryPage;
import com.galrevex.common.windows.VideoPage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// NetworkHandler - Handler for all internet communication
//
// Only one request is handled at a time by the worker thread.

public class NetworkHandler
{
    // Also used as the connection timeout (3 sec)                           //
    public static final int        GET_REFRESH = 3000;

	// Creates singleton instance                                            //
	static NetworkHandler  mInstance;

	/**
	 * -1 means no pending request. It starts at 0, which is GET_INITIAL, but nothing runs until
	 * mURL is set. The slot (mRequestID and mURL) is set by the UI thread and taken and cleared by
	 * the worker, each under the instance's lock.
	 */
	private volatile    int        mRequestID;

	// Only pointer to context                                               //
	Context 					   mContext;

	// Stored URL for HTTP fetch                                             //
	private volatile String        mURL;

	/**
	 * The request the worker took most recently. retryLast queues it again and getRequestToProcess
	 * reports the id. The icon phases update only the id, so after an icon request the URL still
	 * belongs to the last URL-based request.
	 */
	private               int      mLastRequestID;
	private               String   mLastRequestURL;
	/**
	 * The last message passed to presentError, read back through getLastError by whoever handles
	 * NETWORK_REQUEST_ERROR.
	 */
	private               String   mLastError;

	/**
	 * The request getData is running, kept so mCancelListener can abort it; getData sets it back
	 * to null once the body has been read.
	 */
	private 	HttpGet 		   mHttpGet;
	/**
	 * One client shared by getData, hitUrl, getETagFromURL, populateHeader and both stats hits.
	 * Whichever of them runs first creates it; only getData's branch gives it connect and read
	 * timeouts, and the others pass null params.
	 */
	private 	static DefaultHttpClient  mHttpClient = null;
	/**
	 * Stats URL of the page just loaded. The worker sets it after the video, story, menu, image
	 * and animation responses, clears it for the about page, and hitStatsURL sends and clears it.
	 */
	private 	String			   mStatsUrl;
	
	/**
	 * The worker resets this to false after each handled GET_MENU response.
	 */
	public boolean refreshMenu = false;
	
	/**
	 * The home item picked as the first page during GET_INITIAL. GET_MENU copies it into the new
	 * menu page's pageData.
	 */
	public static Hashtable<String, Object> selectedMenuItemHash = null;
	/**
	 * A flat copy of the latest wx_info object, replaced as a whole table each time a response
	 * carries one.
	 */
	public static Hashtable<String, Object> weatherMenuItemHash = null;
	

	// Constants                                                             //
	public 	static final int 	GET_INITIAL 				= 0;
	/**
	 * Request ids. The worker's switches dispatch on them. GET_ICONS and GET_STATION_ICONS are
	 * picked up by id alone, and all the others need a non-null URL in the slot.
	 */
	public 	static final int 	GET_HOME 					= 1;
	public 	static final int 	GET_ICONS 					= 2;
	public 	static final int 	GET_STORY 					= 3;
	public 	static final int 	GET_MENU 					= 4;
	public 	static final int 	GET_NEWS 					= 5;
	public 	static final int 	GET_VIDEO 					= 6;
	public 	static final int 	GET_IMAGE 					= 7;
	public 	static final int 	GET_ANIMATION 				= 8;
	public 	static final int 	GET_ABOUT 					= 9;
	public 	static final int 	GET_MYREPORT 				= 10;
	public 	static final int 	GET_WEBPAGE 				= 11;
	public 	static final int 	GET_CITIES 					= 12;
	public 	static final int 	GET_STATIONS 				= 13;
	public 	static final int 	GET_STATION_ICONS 			= 14;
	public 	static final int 	GET_FAKE_MNP 				= 15;
	public 	static final int 	GET_AUDIO_STATIONS 			= 16;
	public 	static final int 	GET_AUDIO 					= 17;
	public 	static final int 	GET_AUDIOIMAGE 				= 18;
	public 	static final int 	GET_WXC_FORECAST 			= 19;
	public 	static final int 	GET_LAT_LON		 			= 20;
	public 	static final int 	GET_FORECAST_CITIES			= 21;	
	
	public 	static String 		Market_URL = "";
	/**
	 * Base URLs read by the lookups: city search appends "?entry=" and the coordinate lookup
	 * appends "?zipcode=", each fetched through hitUrl.
	 */
	public 	static String 		Lookup_URL = "";
	public 	static String 		ZIP_To_Lat_Lon = "";

	// Constructor - Starts internet thread                                  //
	private NetworkHandler()
	{
		// Start thread to wait on fetch requests                            //
		mThread.start();
	}

	// Return or create instance pointer                                     //
	public static NetworkHandler getInstance()
	{
		// The first call creates the instance, and its constructor starts the worker thread; every
		// later call returns that same instance.
		if (mInstance == null)
			mInstance = new NetworkHandler();
		return mInstance;
	}

	// Set context for application                                            //
	public void setContext(Context context)
	{
		// The worker thread reads this field from its own thread for every broadcast, and
		// populateHeader reads it to reach the location service.
		mContext = context;
	}

	//
	// ********************************************************************* //
	// Worker thread 
	//
	// Polls for a pending request and handles it.
	//
	Thread mThread = new Thread()
	{
		// Each pass runs the two icon phases, then the slot if both the URL and the id are set,
		// then sleeps 100 ms. A queued request therefore waits up to about 100 ms, plus the time
		// the work already in progress takes.
		public void run()
		{
			// Run forever                                                   //

			while (true)
			{
			    // Special case, icons are loaded one by one while the       //
			    // progress bar keeps spinning                               //
			    if (mRequestID == GET_ICONS)
			    {
			        // With no menu page on the stack (Back left the first one) there are no
			        // icons to load. This block is outside the try below, so any exception
			        // here would end the worker thread.
			        DebugLog.d("GET_ICONS requestID");
    		        // save requestID                                        //
    		        mLastRequestID = mRequestID;

    		        // do any icon work                                      //
    		        MenuPage currentPage = PageManager.getCurrentPage();
		            // The page is looked up once, before the loop. The size is re-read on every
		            // pass, so items added while the icons load are visited too.
		            for (int i = 0 ; (currentPage != null) && (i < currentPage.items.size()) ; i++)
		            {
		                Hashtable<String,Object> tempObj = currentPage.items.elementAt(i);
		                // Only items that have a thumbnail URL but no loaded image are fetched, so
		                // running GET_ICONS again downloads only the icons still missing.
		                if ((tempObj.containsKey("media:thumbnail")) && (tempObj.get("image:thumbnail") == null))
		                {
		                    // A failed download returns null. The item then stays without
		                    // image:thumbnail, and the next GET_ICONS tries it again.
		                    Bitmap iconBmp = getInstance().getBitmapFromURL((String)tempObj.get("media:thumbnail"));
		                    if (iconBmp != null)
		                    {
		                        // The bitmap is stored under both keys; the presence of
		                        // image:thumbnail is what marks the item as done.
		                        tempObj.put("icon", iconBmp);
                                tempObj.put("image:thumbnail", iconBmp);
                            }
		                }
		                // One broadcast per item, including items that were skipped, so the page
		                // can redraw as icons arrive. A page with 10 items gives 10 broadcasts.
		                mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
		            }//for
		    
                    // Clear requestID                                   //
                    synchronized (NetworkHandler.this)
                    {
                	    if (mRequestID == GET_ICONS)
                	    {
                		    // This point is reached only if no newer request replaced GET_ICONS while
                		    // the icons loaded. Clearing the id here under the lock makeRequest takes
                		    // therefore cannot drop a request queued during the loop.
                		    mRequestID = -1;
                	        // make that progress bar go away                 //
                	        mContext.sendBroadcast(new Intent("STOP_PROGRESS_BAR"));
                		}//if
                    }
			    }//if

			    // Special case, station icons are loaded one by one while   //
                // the progress bar keeps spinning                           //
			    if (mRequestID == GET_STATION_ICONS)
                {
                    // Same pattern as GET_ICONS, but over SelectProviderPage.provider_stations
                    // using affl_sl_logo_url, and this phase raises the progress bar itself.
                    DebugLog.d("GET_STATION_ICONS requestID");
                    // make that progress bar come up                    //
                    mContext.sendBroadcast(new Intent("START_PROGRESS_BAR"));

                    // save requestID                                    //
                    mLastRequestID = mRequestID;

                    // do any icon work                                  //
                    Hashtable<String,Object> tempObj;
                    // The list size is re-read on every pass. A GET_STATIONS response that clears
                    // and refills the list is handled on this same thread, so it cannot run during
                    // this loop.
                    for (int i = 0 ; i < SelectProviderPage.provider_stations.size() ; i++)
                    {
                        tempObj = SelectProviderPage.provider_stations.get(i);
                        if ((tempObj.containsKey("affl_sl_logo_url")) && (tempObj.get("image:thumbnail") == null))
                        {
                            // A failed logo download leaves the station unmarked, so it is retried
                            // the next time GET_STATION_ICONS is queued.
                            Bitmap iconBmp = getInstance().getBitmapFromURL((String)tempObj.get("affl_sl_logo_url"));
                            if (iconBmp != null)
                            {
                                tempObj.put("icon", iconBmp);
                                tempObj.put("image:thumbnail", iconBmp);
                            }
                        }
                        mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
                    }
                    
                    // Clear requestID                                   //
                    synchronized (NetworkHandler.this)
                    {
                        if (mRequestID == GET_STATION_ICONS)
                        {
                            // This is cleared only if GET_STATION_ICONS is still the pending id (checked
                            // under the lock makeRequest takes), so a request queued during the loop
                            // survives. STOP_PROGRESS_BAR below is sent either way.
                            mRequestID = -1;
                        }//if
                    }
                    // make that progress bar go away                    //
                    mContext.sendBroadcast(new Intent("STOP_PROGRESS_BAR"));
                }//if
			    
			    
			    // If there is something to do handle it                     //
				if ((mURL != null) && (mRequestID != -1))
				{
					// The id and the URL are copied together under the lock makeRequest takes, so
					// a new id can never be paired with an old URL. From here on both switches
					// read only mLastRequestID.
					synchronized (NetworkHandler.this)
					{
						mLastRequestID = mRequestID;
						mLastRequestURL = mURL;
					}

					try
					{
						JSONObject retData;
						
						// The initial load runs without a START_PROGRESS_BAR broadcast; every
						// other id raises the bar here.
						if (mLastRequestID != GET_INITIAL)
						{
						    mContext.sendBroadcast(new Intent("START_PROGRESS_BAR"));
						}//if

						// The listed ids skip getData and start from an empty object. They still
						// reach the second switch, because retData is non-null, and fetch what
						// they need from their page's fields.
						switch (mLastRequestID)
						{
						//cases to just skip retData
						case GET_VIDEO:
						case GET_IMAGE:
						case GET_ANIMATION:
						case GET_CITIES:     
						case GET_AUDIOIMAGE:
						case GET_LAT_LON:
						case GET_FORECAST_CITIES:
							retData = new JSONObject();
							break;
							
						default:        
							// getData returns null after it has already shown the network error
							// itself. With null, the wx_info handling and the second switch are
							// both skipped.
							retData = getData();
							break;
						}
						
						DebugLog.d("mLastRequestID = " + mLastRequestID +" RetData \n"+ retData);
						// The slot is cleared after the fetch above returns, and only if it still
						// holds the request taken above. A makeRequest call made while getData was
						// running stays pending and runs next.
						synchronized (NetworkHandler.this)
						{
							if ((mRequestID == mLastRequestID) && TextUtils.equals(mURL, mLastRequestURL))
							{
								mURL = null;
								mRequestID = -1;
							}
						}

						// A non-null retData may still lack the keys a case expects. A missing key
						// throws JSONException, and the outer catch turns that into the network
						// error.
						if (retData != null)
						{
						    // Current weather info can come with any response //
						    if (retData.has("wx_info")) 
							{
								JSONObject wx_info = retData.getJSONObject("wx_info");
								
								// The degree sign and F are appended to the raw value, so temp_f
								// "72" becomes "72°F".
								HomePage.temp_f = wx_info.getString("temp_f") + (char) 0x00B0 + "F";
								
								// only reload the icon when its ETag changed //
								String iconUrl = wx_info.getString("icon");
								// The icon is fetched again only when the HEAD response's ETag
								// differs from the stored one. getETagFromURL gives "" on failure
								// or when there is no ETag header.
								String ETag = getETagFromURL(iconUrl);
								if (!ETag.equals(HomePage.iconETag))
								{
									// The tag is stored only after a successful download, so a
									// failed download is retried on the next response that carries
									// wx_info.
									HomePage.icon = getBitmapFromURL(iconUrl);
									if (HomePage.icon != null)
									{
										HomePage.iconETag = ETag;
									}
								}
								
								// Every value is read with getString, so nested objects or numbers
								// are stored as their JSON text.
								Hashtable<String,Object> wx_Hash = new Hashtable<String,Object>();
								JSONArray names = wx_info.names();
								
								for (int j = 0 ; j < names.length() ; j++)
								{
									String name = names.getString(j);
									wx_Hash.put(name, wx_info.getString(name));
								}
								weatherMenuItemHash = wx_Hash;
							}

                            // Each case fills its page and usually ends with
                            // NETWORK_REQUEST_COMPLETE. The icon ids do nothing here because their
                            // phases above did the work. Ids with no case (such as GET_HOME or
                            // GET_NEWS) get nothing broadcast here beyond the wx_info update.
                            switch (mLastRequestID)
                            {
                            case GET_VIDEO:
                                // GET_VIDEO fetches nothing; retData is the empty object. The
                                // page's stats_url is recorded for a later hitStatsURL.
                                DebugLog.d("GET VIDEO "+retData.toString());
                                mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								mStatsUrl = (String) VideoPage.pageData.get("stats_url");
                                break;
                                
                            case GET_ABOUT:
                                
                                // getJSONArray throws if "sections" is missing, and the result is
                                // then the network error. Both collections are cleared first and
                                // then rebuilt from the response.
                                JSONArray sections = retData.getJSONArray("sections");
								AboutPage.pageData.clear();
								AboutPage.pageDataSections.clear();
								
								// The labels are also kept in order in pageDataSections because
								// the label-to-items table has no order. Two sections with the
								// same label leave that label listed twice, and both entries map
								// to the later section's items.
								for (int sectionCount = 0; sectionCount < sections.length(); sectionCount++) 
								{
									Vector<Hashtable<String,Object>> sectionData = new Vector<Hashtable<String,Object>>();
									JSONObject section = sections.getJSONObject(sectionCount);
									String sectionLabel = section.getString("label");
									JSONArray items = section.getJSONArray("items");
									
									for (int itemsCount= 0; itemsCount < items.length(); itemsCount++) 
									{
										Hashtable<String,Object> itemHash = new Hashtable<String,Object>();
										JSONObject obj = items.getJSONObject(itemsCount);
										JSONArray names = obj.names();

										for (int namesCount=0;namesCount<names.length();namesCount++)
										{
											String name = names.getString(namesCount);
											String value = obj.getString(name);
											itemHash.put(name, value);
										}
										sectionData.add(itemHash);
									}
									AboutPage.pageData.put(sectionLabel, sectionData);
									AboutPage.pageDataSections.addElement(sectionLabel);
								}
								// Clearing the stats URL means a hitStatsURL after the about page
								// sends nothing.
								mStatsUrl = null;
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
                            	
                        		break;
							case GET_STORY:
								DebugLog.d("GET_STORY");
								// "item" is required; without it the outer catch shows the network
								// error.
								JSONObject obj = retData.getJSONObject("item");
								JSONArray names = null;

								// Cleared before filling, so fields of the previous story do not
								// carry over into this one.
								StoryPage.pageData.clear();

								names = obj.names();
								boolean hasTitle = false;
								boolean hasBody = false;
								
								for (int j = 0 ; j < names.length() ; j++)
								{
									String name = names.getString(j);
									
									// title and body are matched without regard to case but stored
									// under the names the response used.
									if(name.equalsIgnoreCase("title")) hasTitle = true;
									if(name.equalsIgnoreCase("body")) hasBody = true;
									StoryPage.pageData.put(name, obj.getString(name));
							    }
								
								// A story without both a title and a body is treated as failed:
								// the network error is shown instead of COMPLETE, and the partly
								// filled pageData stays.
								if((hasTitle == true) && (hasBody == true))
								{
								    if (StoryPage.pageData.get("ad_url") != null)
									{
										try
										{
											// hitUrl returns null on failure, which throws below, and
											// only the ad is skipped. Only
											// the first href and first src count. For example,
											// href="p?x=1&amp;y=2" yields "p?x=1&y=2".
											String adData = hitUrl((String) StoryPage.pageData.get("ad_url"));
	
											// get the URL from adData //
											String site_url = adData.substring(
												adData.indexOf("href=\"") + 6,
												adData.indexOf("\"", adData.indexOf("href=\"") + 7));
											site_url = site_url.replaceAll("&amp;", "&");
	
											// get the Image from adData //
											String img = adData.substring(
												adData.indexOf("src=\"") + 5,
												adData.indexOf("\"", adData.indexOf("src=\"") + 5));
											img = img.replaceAll("&amp;", "&");
	
											StoryPage.pageData.put("story:adimage", getInstance().getBitmapFromURL(img));
											StoryPage.pageData.put("story:siteurl", site_url);
										}
										catch (Exception e)
										{
											DebugLog.e("Story Page Data Error", e);
										}
									}
								    
								    // COMPLETE is sent only after the ad lookup has finished or
								    // failed, so the page sees the ad fields as soon as it is told
								    // to draw.
								    mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								    mStatsUrl = (String) StoryPage.pageData.get("stats_url");
								}
								else {
								    
									presentNetworkError();
								}

								break;
							case GET_MENU:
								DebugLog.d("GET MENU - "+retData.toString());
                                
								// getJSONArray throws when "items" is missing, so the result is
								// the network error and no new page is pushed.
								JSONArray arr = retData.getJSONArray("items");
								// A new page is built for each response instead of updating the
								// current one. Each item becomes a flat table of string values.
								MenuPage menuPage = new MenuPage();
								
                                for (int i = 0 ; i < arr.length() ; i++)
								{
									Hashtable<String,Object> item = new Hashtable<String,Object>();
									JSONObject itemObj = arr.getJSONObject(i);
									JSONArray itemNames = itemObj.names();
									
									for (int j = 0 ; j < itemNames.length() ; j++)
									{
										String name = itemNames.getString(j);
										item.put(name, itemObj.getString(name));
									}
									
									menuPage.items.addElement(item);
								}
								
								menuPage.countTypes();
                                
                                //update the pageData with the selected Hashtable
                                if (selectedMenuItemHash != null)
                                {
                            		// Hashtable.clone is shallow: this page gets its own table, so
                            		// the ad keys added below go only into this copy, while the
                            		// values are shared with selectedMenuItemHash.
                            		menuPage.pageData = (Hashtable<String,Object>)selectedMenuItemHash.clone();
                                }
                                
                                // The page is made current before the ad fetch. A later GET_ICONS
                                // finds its items through PageManager.getCurrentPage().
                                PageManager.setCurrentPage(menuPage);
                        		
                        		HomePage.guidTableAdd(menuPage.items);
                        		
                        		if (menuPage.pageData.get("ad_url") != null)
                        		{
                        			try
                        			{
                        				// The ad is parsed the same way as in GET_STORY; any
                        				// failure is logged and only the ad is left out.
                        				String adData = hitUrl((String) menuPage.pageData.get("ad_url"));
                        				
                        				// get the URL from adData //
                        				String site_url = adData.substring(
                        						adData.indexOf("href=\"") + 6,
                        						adData.indexOf("\"", adData.indexOf("href=\"") + 7));
                        				site_url = site_url.replaceAll("&amp;", "&");
                        				
                        				// get the Image from adData //
                        				String img = adData.substring(
                        						adData.indexOf("src=\"") + 5,
                        						adData.indexOf("\"", adData.indexOf("src=\"") + 5));
                        				img = img.replaceAll("&amp;", "&");
                        				menuPage.pageData.put("menu:adimage", getInstance().getBitmapFromURL(img));
                        				menuPage.pageData.put("menu:siteurl", site_url);
                        			}
                        			catch (Exception e)
                        			{
                        				DebugLog.e("Ad Data Error", e);
                        			}
                        		}

                        		mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
                        		mStatsUrl = (String) menuPage.pageData.get("stats_url");

                        		// Cleared whether or not the ad lookup succeeded.
                        		refreshMenu = false;
                        		break;
                            case GET_INITIAL:	
                            	// GET_INITIAL fills HomePage and the forecast, radar and
                            	// futurecast pages from one response. asset_urls and sms_share_url
                            	// are optional, but items and affl_info are required.
                            	DebugLog.d("GET_INITIAL "+retData.toString());

// ----- assets_urls -----
								try
								{
									// Only the first element of asset_urls is read. Any failure in
									// this block is caught, so missing assets don't stop the
									// initial load; a failed image download sets that field to
									// null.
									JSONArray asset_urls = retData.getJSONArray("asset_urls");
									JSONObject onlyElement = asset_urls.getJSONObject(0);
									HomePage.banner = getBitmapFromURL(onlyElement.getString("banner"));
									HomePage.content = getBitmapFromURL(onlyElement.getString("content"));
									HomePage.folder = getBitmapFromURL(onlyElement.getString("folder"));
									HomePage.video = getBitmapFromURL(onlyElement.getString("video"));
								}
								catch (Exception e)
								{
									DebugLog.e("GET_INITIAL missing assets_url", e);
								}
							
// ----- sms_share_url -----
								try
								{
									// When sms_share_url is missing, getString throws before the
									// assignment, so the previous value stays.
									HomePage.sms_share_url = retData.getString("sms_share_url");
								}
								catch (Exception e)
								{
									DebugLog.d("GET_INITIAL - Error:: missing sms_share_url");
								}

// ----- items array -----
								JSONArray homeItems = retData.getJSONArray("items");

								// Determine which item should be first page...local weather, news, video, etc. //
								boolean initialMenu = false;
								// Index of the item chosen as the first page. It starts at 0, so
								// when no item qualifies, item 0 becomes selectedMenuItemHash.
								int initialIndex = 0;
								HomePage.initialAssetType = "";
								HomePage.link = null;
								
								// An item titled "Home" always takes the pick, even from an
								// earlier one, and the last such item wins. Otherwise the first
								// item of type menu, wxc_forecast, wxc_radar, wxc_futurecast,
								// image or animation wins. For [radar, menu, Home-titled menu],
								// radar is picked at 0 and then Home overrides it at 2.
								for (int i=0 ; i<homeItems.length() ; i++)
								{
									obj = homeItems.getJSONObject(i);
									DebugLog.d("JSON Object ["+i+"] = "+obj);
									// Every item needs "title" and "itemtype". getString throws
									// otherwise, and the whole initial load stops with the
									// network error instead of COMPLETE.
									if(obj.getString("title").compareTo("Home") == 0)
									{
										HomePage.link = obj.getString("link");
										DebugLog.d("HomePage.link = "+ HomePage.link);
										HomePage.initialAssetType = obj.getString("itemtype");
										initialMenu = true;
										initialIndex = i;
									}
									else if(obj.getString("itemtype").compareTo("menu") == 0)
									{
										// The first menu item's link fills HomePage.link even when
										// a radar or forecast item was picked earlier; in that
										// case initialAssetType stays as the earlier type. A later
										// "Home" item overwrites the link.
										if (HomePage.link == null) {
											HomePage.link = obj.getString("link");
										}
										if (initialMenu == false)
										{
											DebugLog.d("Menu - 1st "+obj);
											HomePage.link = obj.getString("link");
											HomePage.initialAssetType = obj.getString("itemtype");
											initialMenu = true;
											initialIndex = i;
										}
									}
									else if(obj.getString("itemtype").compareTo("wxc_forecast") == 0)
									{
										DebugLog.d("FORECAST READ "+obj);

										// Each optional key missing from the item becomes "", so
										// the forecast page never keeps a URL from an earlier
										// response.
										if(obj.has("conditionsUrl"))
										{
											ForecastPage.conditions_link = obj.getString("conditionsUrl");
										}
										else
										{
											ForecastPage.conditions_link = "";
										}
										if(obj.has("forecastUrl"))
										{
											ForecastPage.daily_link = obj.getString("forecastUrl");
										}
										else
										{
											ForecastPage.daily_link = "";
										}
										if(obj.has("ad_url"))
										{
											ForecastPage.ad_url = obj.getString("ad_url");
										}
										else
										{
											ForecastPage.ad_url = "";
										}
										if(obj.has("stats_url"))
										{
											ForecastPage.stats_url = obj.getString("stats_url");
										}
										else
										{
											ForecastPage.stats_url = "";
										}
										if (initialMenu == false)
										{
											DebugLog.d("FORECAST - 1st");
											HomePage.initialAssetType = obj.getString("itemtype");
											initialMenu = true;
											initialIndex = i;
										}
										
									}
									else if(obj.getString("itemtype").compareTo("wxc_radar") == 0)
									{
										DebugLog.d("RADAR READ "+obj);

										// itemtype is copied as is; as with forecast, the optional
										// text fields fall back to "", while sources is replaced
										// only when present.
										RadarPage.itemtype = obj.getString("itemtype");
										
										if(obj.has("description"))
										{
											RadarPage.description = obj.getString("description");
										}
										else
										{
											RadarPage.description = "";
										}
										
										if(obj.has("guid"))
										{
											RadarPage.guid = obj.getString("guid");
										}
										else
										{
											RadarPage.guid = "";
										}
										
										if(obj.has("sources"))
										{
											RadarPage.sources = obj.getJSONArray("sources");
										}
										
										if(obj.has("ad_url"))
										{
											RadarPage.ad_url = obj.getString("ad_url");
										}
										else
										{
											RadarPage.ad_url = "";
										}
										
										if(obj.has("stats_url"))
										{
											RadarPage.stats_url = obj.getString("stats_url");
										}
										else
										{
											RadarPage.stats_url = "";
										}

										if(obj.has("icon"))
										{
											RadarPage.icon = obj.getString("icon");
										}
										else
										{
											RadarPage.icon = "";
										}

										if (initialMenu == false)
										{
											DebugLog.d("RADAR - 1st");
											HomePage.initialAssetType = obj.getString("itemtype");
											initialMenu = true;
											initialIndex = i;
										}
										
										//feeds
										JSONObject rdrobj;
										// The kept array is read (null until an item brings sources), so
										// an item without sources keeps the earlier maps.
										for(int rdri=0;RadarPage.sources != null && rdri<RadarPage.sources.length();rdri++){
											rdrobj =  RadarPage.sources.getJSONObject(rdri);
											// The name is read outside the inner try, so a source
											// without "name" ends the whole initial load in the
											// network error. If dataUrl is present but legendUrl
											// is missing, radarUrl is updated while the old legend
											// stays.
											if(rdrobj.getString("name").equalsIgnoreCase("Radar")){
												try {
													RadarPage.radarUrl = rdrobj.getString("dataUrl");
													RadarPage.radarlegendUrl = rdrobj.getString("legendUrl");
													DebugLog.d("radarUrl "+RadarPage.radarUrl);
												} catch (JSONException exp) {
													DebugLog.e("Radar Data Error", exp);
												}								
											} else if (rdrobj.getString("name").equalsIgnoreCase("Satellite")){
												try {
													RadarPage.satelliteUrl = rdrobj.getString("dataUrl");
													RadarPage.satellitelegendUrl = rdrobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("Satellite Data Error", exp);
												}											
											}
										}
										
									}
									else if(obj.getString("itemtype").compareTo("wxc_futurecast") == 0)
									{
										DebugLog.d("Futurecast READ "+obj);

										// Filled the same way as the radar page, including the ""
										// fallbacks and keeping the previous sources when none
										// arrive.
										FutureCastPage.itemtype = obj.getString("itemtype");
										
										if(obj.has("description"))
										{
											FutureCastPage.description = obj.getString("description");
										}
										else
										{
											FutureCastPage.description = "";
										}
										
										if(obj.has("guid"))
										{
											FutureCastPage.guid = obj.getString("guid");
										}
										else
										{
											FutureCastPage.guid = "";
										}
										
										if(obj.has("sources"))
										{
											FutureCastPage.sources = obj.getJSONArray("sources");
										}
										
										if(obj.has("ad_url"))
										{
											FutureCastPage.ad_url = obj.getString("ad_url");
										}
										else
										{
											FutureCastPage.ad_url = "";
										}
										
										if(obj.has("stats_url"))
										{
											FutureCastPage.stats_url = obj.getString("stats_url");
										}
										else
										{
											FutureCastPage.stats_url = "";
										}

										if(obj.has("icon"))
										{
											FutureCastPage.icon = obj.getString("icon");
										}
										else
										{
											FutureCastPage.icon = "";
										}

										
										
										if (initialMenu == false)
										{
											DebugLog.d("FutureCast - 1st");
											HomePage.initialAssetType = obj.getString("itemtype");
											initialMenu = true;
											initialIndex = i;
										}
										
										//feeds
										JSONObject fcobj;
										// As for radar, the kept array is read.
										for(int fci=0;FutureCastPage.sources != null && fci<FutureCastPage.sources.length();fci++){
											fcobj = FutureCastPage.sources.getJSONObject(fci);

											// Seven named layers map onto URL and legend pairs,
											// matched without regard to case. Sources with any
											// other name are ignored, and a missing "name" throws
											// outside the inner tries, as for radar.
											if(fcobj.getString("name").equalsIgnoreCase("Clouds and Radar")){
												try {
													FutureCastPage.clouds_and_radar_Url = fcobj.getString("dataUrl");
													FutureCastPage.clouds_and_radar_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("FutureCast Data Error", exp);
												}								
											} else if (fcobj.getString("name").equalsIgnoreCase("Temperature")){
												try {
													FutureCastPage.temperature_Url = fcobj.getString("dataUrl");
													FutureCastPage.temperature_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("Temperature Data Error", exp);
												}											
											} else if (fcobj.getString("name").equalsIgnoreCase("Feels Like")){
												try {
													FutureCastPage.feels_like_Url = fcobj.getString("dataUrl");
													FutureCastPage.feels_like_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("FutureCast Data Error", exp);
												}								
											} else if (fcobj.getString("name").equalsIgnoreCase("Rainfall Accumulation")){
												try {
													FutureCastPage.rain_acc_Url = fcobj.getString("dataUrl");
													FutureCastPage.rain_acc_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("Rain Data Error", exp);
												}								
											} else if (fcobj.getString("name").equalsIgnoreCase("Snow Accumulation")){
												try {
													FutureCastPage.snow_acc_Url = fcobj.getString("dataUrl");
													FutureCastPage.snow_acc_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("Snow Data Error", exp);
												}								
											} else if (fcobj.getString("name").equalsIgnoreCase("Ice Accumulation")){
												try {
													FutureCastPage.ice_acc_Url = fcobj.getString("dataUrl");
													FutureCastPage.ice_acc_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("Ice Data Error", exp);
												}								
											} else if (fcobj.getString("name").equalsIgnoreCase("Wind")){
												try {
													FutureCastPage.wind_Url = fcobj.getString("dataUrl");
													FutureCastPage.wind_legendUrl = fcobj.getString("legendUrl");
												} catch (JSONException exp) {
													DebugLog.e("Wind Data Error", exp);
												}								
											}
										}
										
									}
									else if(obj.getString("title").compareTo("Weather") == 0)
									{
										// The Weather, News and Video titles are only reached when
										// the item's itemtype matched none of the earlier
										// branches, so an item titled "News" with type menu leaves
										// menu_news_url unchanged.
										DebugLog.d("Weather url "+obj);
										if (obj.has("link"))
										{
											HomePage.menu_weather_url = obj.getString("link");
										}
									}
									else if(obj.getString("title").compareTo("News") == 0)
									{
										DebugLog.d("News url "+obj);
										if (obj.has("link"))
										{
											HomePage.menu_news_url = obj.getString("link");
										}
									}
									else if(obj.getString("title").compareTo("Video") == 0)
									{
										DebugLog.d("Video url "+obj);
										if (obj.has("link"))
										{
											HomePage.menu_video_url = obj.getString("link");
										}
									}
									else if(obj.getString("itemtype").compareTo("image") == 0)
									{
										// Image and animation items only compete for the
										// first-page pick; nothing else is read from them here.
										if (initialMenu == false)
										{
											DebugLog.d("Image - 1st");
											HomePage.initialAssetType = obj.getString("itemtype");
											initialMenu = true;
											initialIndex = i;
										}
									}
									else if(obj.getString("itemtype").compareTo("animation") == 0)
									{
										if (initialMenu == false)
										{
											DebugLog.d("Animation - 1st");
											HomePage.initialAssetType = obj.getString("itemtype");
											initialMenu = true;
											initialIndex = i;
										}
									}
								}
								
// ----- items -----
								HomePage.items.clear();

								// A second pass copies every item into a flat table. An item that
								// is an empty JSON object has no names, so names() gives null and
								// the load ends in the network error.
								for (int i=0 ; i<homeItems.length() ; i++)
								{
									Hashtable<String,Object> item = new Hashtable<String,Object>();
									JSONObject itemObj = homeItems.getJSONObject(i);
									JSONArray itemNames = itemObj.names();
									
									for (int j=0 ; j<itemNames.length() ; j++)
									{
										String name = itemNames.getString(j);
										
										// non-numeric guids are replaced by a random number //
										if (name.equals("guid")) {
											// isNumeric keeps guids such as "12" or "-3.5". Any
											// other guid, such as "abc-12", is replaced by a
											// random value from 0 to 99,999,999, drawn with a new
											// Random each time.
											if (!isNumeric(itemObj.getString(name)))
											{
												Random randomGenerator = new Random();
												int guidInt = randomGenerator.nextInt(100000000);
												item.put(name, guidInt+"");
												DebugLog.d("GET INITIAL homepage items guid "+i+": "+name+", "+guidInt);
											}
											else
											{
												item.put(name, itemObj.getString(name));
												DebugLog.d("GET INITIAL homepage items"+i+": "+name+", "+itemObj.getString(name));										 
											}
										} else {
											item.put(name, itemObj.getString(name));
											DebugLog.d("GET INITIAL homepage items"+i+": "+name+", "+itemObj.getString(name));										 
										}
									}
									
									HomePage.items.addElement(item);
									
									// The same table object is stored in both fields, so a change
									// made through one is seen through the other.
									if(i == initialIndex)
									{
										selectedMenuItemHash = item;
                                        //update the HomePage.initialHash with the selected Hashtable
                                        HomePage.initialHash = item;
                                	}
								}
		                        
		                        // pass in the entire items vector
		                        HomePage.guidTableAdd(HomePage.items);
								
// ----- affl_info -----
								JSONObject affl_info = retData.getJSONObject("affl_info"); 
								
								// affl_info is required. An empty affl_info object gives null
								// names, and the load then ends in the network error.
								JSONArray afflNames = affl_info.names();

								// The old values are removed first, so keys missing from this
								// response do not linger. A missing affl_info throws, and the catch
								// below sends the network error instead of COMPLETE.
								HomePage.affl_info.clear();

								for (int i = 0; i < afflNames.length(); i++)
								{
									String name = afflNames.getString(i);
									HomePage.affl_info.put(name, affl_info.getString(name));
									DebugLog.d("GET INITIAL affl_info "+name+", "+affl_info.getString(name) );
								}
								
								// COMPLETE is sent only after every section above has been parsed.
								// Any exception thrown in the required parts shows the network
								// error instead.
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								break;
							case GET_STATIONS:
								DebugLog.d("GET_STATIONS - full response: "+retData.toString());
								// loop through the data and add to provider_stations
								
								JSONArray stationItems = retData.getJSONArray("items");
								// The old stations are cleared before the loop, so a response that
								// fails partway leaves only the stations read so far.
								SelectProviderPage.provider_stations.clear();
								
								// grab top 20
								for (int i=0 ; i<Math.min(20,stationItems.length()) ; i++)
								{
									Hashtable<String,Object> item = new Hashtable<String,Object>();
									JSONObject itemObj = stationItems.getJSONObject(i);
									JSONArray itemNames = itemObj.names();
									
									for (int j=0 ; j<itemNames.length() ; j++)
									{
										String name = itemNames.getString(j);
										item.put(name, itemObj.getString(name));
									}

									DebugLog.d("adding station "+item.toString());
									SelectProviderPage.provider_stations.add(item);
								}
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								break;
							case GET_ICONS:
								break;
							case GET_CITIES:
								// With an empty search string no lookup is made, provider_cities
								// keeps its old value, and COMPLETE is still sent.
								DebugLog.d("GET_CITIES query: "+SelectProviderPage.searchCityString);
								String httpResponse = "";
								if (SelectProviderPage.searchCityString.length() > 0)
								{
									// The search text is URL-encoded as UTF-8, so "New York" is
									// sent as "New+York".
									String queryString = Lookup_URL + "?entry="+ URLEncoder.encode(SelectProviderPage.searchCityString, "utf-8");
									httpResponse = hitUrl(queryString);
									DebugLog.d("The SEARCH - "+httpResponse);
									DebugLog.d("GET_CITIES - full response: "+ httpResponse);
									// A failed lookup (null) throws here, and the catch below sends
									// the network error. replace(char, char) swaps every '|' in one
									// pass, so this loop runs at most once. "A|B:C" becomes
									// ["A", "B", "C"].
									while (httpResponse.indexOf('|') != -1)
									{
										httpResponse = httpResponse.replace('|', ':');
									}
									// An empty reply leaves the previous city list in place.
									if (httpResponse.length()>0)
									{
										// String.split drops trailing empty strings, so "A:B:"
										// gives ["A", "B"].
										String[] cityResponse = httpResponse.split(":");
										SelectProviderPage.provider_cities = cityResponse;
									}
								}
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								break;
							case GET_IMAGE:

								//grab image bitmap
								Bitmap bitmap = getBitmapFromURL((String)ImagePage.pageData.get("enclosure"));
                                // A failed image download gives null here, which a Hashtable
                                // can't hold: the page then shows without the image.
                                if (bitmap != null) ImagePage.pageData.put("image:content", bitmap);
                                
								//grab ad from ad url
								if (ImagePage.pageData.get("ad_url") != null)
                                {
                                    try
                                    {
                                        String adData = hitUrl((String) ImagePage.pageData.get("ad_url"));
                                        
                                        // get the URL from adData //
                                        String site_url = adData.substring(
                                                adData.indexOf("href=\"") + 6,
                                                adData.indexOf("\"", adData.indexOf("href=\"") + 7));
                                        site_url = site_url.replaceAll("&amp;", "&");
                                        
                                        // get the Image from adData //
                                        String img = adData.substring(
                                                adData.indexOf("src=\"") + 5,
                                                adData.indexOf("\"", adData.indexOf("src=\"") + 5));
                                        img = img.replaceAll("&amp;", "&");
                                        
                                        ImagePage.pageData.put("image:adimage", getInstance().getBitmapFromURL(img));
                                        ImagePage.pageData.put("image:siteurl", site_url);
                                    }
                                    catch (Exception e)
                                    {
                                        DebugLog.e("Image Page Error", e);
                                    }
                                }

				                mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								// The stats URL is recorded after COMPLETE has been sent, as in
								// the other page cases.
								mStatsUrl = (String) ImagePage.pageData.get("stats_url");

								break;
							case GET_STATION_ICONS:
								break;
							case GET_FAKE_MNP:
								// GET_FAKE_MNP is fetched through getData like the default ids;
								// the worker then pauses 800 ms and broadcasts
								// SELECT_NEWS_PROVIDER instead of COMPLETE.
								try{Thread.sleep(800);}catch(Exception e){e.printStackTrace();}
								mContext.sendBroadcast(new Intent("SELECT_NEWS_PROVIDER"));
								break;
							case GET_AUDIOIMAGE:
								// The hi-res image is fetched only when media:hires is set;
								// COMPLETE is sent either way.
								if (AudioPage.pageData.get("media:hires") != null)
								{
									AudioPage.pageData.put("audio:audioimage", getInstance().getBitmapFromURL((String) AudioPage.pageData.get("media:hires")));
								}
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								break;
							case GET_LAT_LON:
								DebugLog.d("GETLATLON");
								String latLonResponse = "";
								// The response is expected as "lat###lon". For example,
								// "40.7###-74.0" gives LAT "40.7" and LON "-74.0". A reply without
								// "###" throws on index 1, and a failed lookup (null) on length(); the
								// catch below then sends the network error instead of COMPLETE.
								String latLonQuery = ZIP_To_Lat_Lon + "?zipcode="+ URLEncoder.encode(String.valueOf(ForecastPage.NEWZIP), "utf-8");
								latLonResponse = hitUrl(latLonQuery);
								DebugLog.d("The SEARCH - "+latLonResponse);
								if (latLonResponse.length()>0)
								{
									// "###" has no special meaning as a regular expression, so it
									// is matched literally. Parts after the second one are
									// ignored: "1###2###3" gives LAT "1" and LON "2".
									String[] latLon = latLonResponse.split("###");
									ForecastPage.LAT = latLon[0];
									ForecastPage.LON = latLon[1];
								}
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								break;
							// Same lookup and parsing as GET_CITIES; the two differ only in the id
							// left in mLastRequestID.
							case GET_FORECAST_CITIES:
								String forecastCitiesResponse = "";
								if (SelectProviderPage.searchCityString.length() > 0)
								{
									String forecastCitiesQuery = Lookup_URL + "?entry="+ URLEncoder.encode(SelectProviderPage.searchCityString, "utf-8");
									forecastCitiesResponse = hitUrl(forecastCitiesQuery);
									DebugLog.d("The SEARCH - "+forecastCitiesResponse);
									DebugLog.d("GET_CITIES - full response: "+ forecastCitiesResponse);
									// as in GET_CITIES, a failed lookup (null) throws here
									while (forecastCitiesResponse.indexOf('|') != -1)
									{
										forecastCitiesResponse = forecastCitiesResponse.replace('|', ':');
									}
									if (forecastCitiesResponse.length()>0)
									{
										String[] cityResponse = forecastCitiesResponse.split(":");
										SelectProviderPage.provider_cities = cityResponse;
									}
								}
								mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
								break;
                            case GET_ANIMATION:
                              
                                  // media:frames is required. A missing key throws and the outer
                                  // catch sends the network error instead of COMPLETE.
                                  String animationURL = (String) AnimationPage.pageData.get("media:frames");
                                  // strip escape backslashes //
                                  animationURL = animationURL.replace("\\", "");
                                  DebugLog.d("GET ANIMATION "+animationURL);
                            	  
                                  // comma separated frame list, terminated with a comma //
                            	  String animationFrames = animationURL.replaceAll("\"", "").replace('[', ' ').replace(']', ' ').trim();
                                  animationFrames += ",";
                                  int currentIndex = 0;
                                  int nextIndex = 0;

                                  android.graphics.drawable.AnimationDrawable movie = new android.graphics.drawable.AnimationDrawable();
                                  
                                  String frameURL = "";
                                  
                                  // For "a.gif,b.gif," the first search from index 1 finds the
                                  // comma at 5 and gives "a.gif". The next finds 11 and gives
                                  // ",b.gif", trimmed to "b.gif". The third search finds nothing
                                  // and ends the loop.
                                  while (nextIndex != -1)
                                  {
                                      nextIndex = animationFrames.indexOf(",", currentIndex+1);
                                      if (nextIndex != -1)
                                      {
                                    	  frameURL = animationFrames.substring(currentIndex, nextIndex);
                                    	  
                                    	  currentIndex = nextIndex;
                                          frameURL = frameURL.replace(',', ' ').trim();
                                          
                                          // Each frame is shown for AnimationPage.frameRate
                                          // milliseconds. A frame whose download fails is still
                                          // added, wrapping a null bitmap.
                                          movie.addFrame(new BitmapDrawable(getBitmapFromURL(frameURL)), AnimationPage.frameRate);
                                      }
                                  }//while
                                  
                                  AnimationPage.pageData.put("animation:content", movie);
                                  
                                  //enclosure/image
                                  
                                  if (AnimationPage.pageData.get("enclosure") != null)
                                  {
                                      // The enclosure is an extra still image stored next to the
                                      // animation.
                                      Bitmap bitmap2 = getBitmapFromURL((String)AnimationPage.pageData.get("enclosure"));
                                      AnimationPage.pageData.put("animation:content2", bitmap2);
                                  }

                                  //grab ad from ad url
                                  if (AnimationPage.pageData.get("ad_url") != null)
                                  {
                                      try
                                      {
                                          String adData = hitUrl((String) AnimationPage.pageData.get("ad_url"));
                                          
                                          // get the URL from adData //
                                          String site_url = adData.substring(
                                                  adData.indexOf("href=\"") + 6,
                                                  adData.indexOf("\"", adData.indexOf("href=\"") + 7));
                                          site_url = site_url.replaceAll("&amp;", "&");
                                          
                                          // get the Image from adData //
                                          String img = adData.substring(
                                                  adData.indexOf("src=\"") + 5,
                                                  adData.indexOf("\"", adData.indexOf("src=\"") + 5));
                                          img = img.replaceAll("&amp;", "&");
                                          
                                          AnimationPage.pageData.put("animation:adimage", getInstance().getBitmapFromURL(img));
                                          AnimationPage.pageData.put("animation:siteurl", site_url);
                                      }
                                      catch (Exception e)
                                      {
                                          DebugLog.e("Animation Page Error", e);
                                      }
                                  }

                                  mContext.sendBroadcast(new Intent("NETWORK_REQUEST_COMPLETE"));
                                  mStatsUrl = (String) AnimationPage.pageData.get("stats_url");
                                  break;
                            }//case
                    		
                    		
                    	}//if - json parts
					}//try
					catch (Exception e)
					{
						DebugLog.e("Error", e);
						// A reply that fails to parse, or a lookup that failed, gets the network
						// error with Retry, which also takes the progress bar down.
						presentNetworkError();
					}
				}//if
				
				// Don't go on forever so sleep                              //
				try { Thread.sleep(100); }
				catch (Exception e)
				{
					DebugLog.e("Thread Error", e);
				}
			}//while
		}//run()
	};//Thread()
	
	public static boolean isNumeric(String inputData)
	{
	    // Accepts an optional sign, digits, and an optional fraction: "42", "-7" and "+3.14"
	    // match, while "3.", ".5", "1e5" and "" do not.
	    return inputData.matches("[-+]?\\d+(\\.\\d+)?");
	}

	// Queue a request for the worker thread
	public synchronized void makeRequest(int requestID, String URL)
	{
		// Takes the same lock the worker uses for the slot. A second call made before the worker
		// takes the slot replaces the first, so only the latest request runs. A null URL leaves
		// the slot idle except for the two icon ids, which run by id alone.
		DebugLog.d("requestID: " + requestID + " URL " + URL);
		mURL = URL;
		mRequestID = requestID;
	}

	public synchronized void makeRequest(int requestID, Hashtable<String,Object> item)
	{
		// The URL comes from the item's "link" key. An item without one queues a null URL, which
		// only the icon ids act on.
		mRequestID  = requestID;
		mURL        = (String) item.get("link");
		DebugLog.d("requestID: " + requestID + " Hashtable URL " + mURL);
	}

	// For cases where requestID depends on previous code...
	public int getRequestToProcess()
	{
		// The id is set when the worker takes a request, not when it finishes, so during a fetch
		// this returns the request still running.
		DebugLog.d("mLastRequestID: " + mLastRequestID);
        return mLastRequestID;
	}

	// Queue the last request again
	public synchronized void retryLast()
	{
		// Before any request has run, this queues id 0 with a null URL, which the worker ignores.
		// After an icon phase it pairs the icon id with the URL of the last URL-based request.
		DebugLog.d("mLastRequestID: " + mLastRequestID + " mLastRequestURL " + mLastRequestURL);
		mURL        = mLastRequestURL;
		mRequestID  = mLastRequestID;
	}

	// Fetch mURL and parse the response as JSON
	private JSONObject getData()
	{
		InputStream   inputStream;
		byte[]        byteData;

		DebugLog.d("+++ getData() +++");

		try
		{
			// Created with a 3000 ms connect timeout and a 5000 ms read timeout. If another method
			// created the client first, this block is skipped and those timeouts are never set.
			if (mHttpClient == null) {
		        //  Set up timeout for connection                             //
		        HttpParams httpParameters = new BasicHttpParams();
		        // Set the timeout in milliseconds until a connection is established. //
		        int timeoutConnection = GET_REFRESH;
		        HttpConnectionParams.setConnectionTimeout(httpParameters, (timeoutConnection));
		        // Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the   //
		        // timeout for waiting for data.                                             //
		        int timeoutSocket = 5000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		    	// Pooled: the worker, the stats hits and the ad calls share this client from several threads
		    	mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), httpParameters);
		    	DebugLog.d("connection values : "+ timeoutConnection +	" socket " + timeoutSocket);
			}
			
// ----- Create and begin HTTP request. -----

			mHttpGet = new HttpGet(mURL);
			
			// Sets the user agent on the shared client and adds the id and location headers to
			// this request.
			populateHeader( mHttpGet );
			
			HttpResponse  response = mHttpClient.execute(mHttpGet);
			HttpEntity    entity   = response.getEntity();
			Header[]      headers   = response.getAllHeaders();
			int           size     = 0;

			if(headers != null){
				for(int i = 0; i < headers.length; i++){
					DebugLog.d("NETWORKHANDLER - " + headers[i].getName() + " : " + headers[i].getValue());
					// The header name is compared exactly, so a header spelled "content-length" is
					// not recognized and the body is read to the end of the stream instead.
					if(headers[i].getName().compareTo("Content-Length") == 0)
						size = Integer.parseInt(headers[i].getValue());
				}
			}

			inputStream = entity.getContent();

			// Size 0 means either no Content-Length header or an empty body. An empty body gives
			// new JSONObject(""), which throws, so the caller gets the network error and null.
			if(size == 0){
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int ch = inputStream.read();
				while (ch != -1) {
					body.write(ch);
					ch = inputStream.read();
				}
				// The bytes are kept as they came, so multibyte text decodes as it does with a
				// Content-Length.
				byteData = body.toByteArray();
				
				if (entity != null) 
					entity.consumeContent();
				inputStream.close();
				mHttpGet = null;
			}
			else{
				DataInputStream dataInputStream = new DataInputStream(inputStream);
				// With a Content-Length, exactly that many bytes are read; a stream that ends
				// early throws and ends in the catch below.
				byteData = readExactly(dataInputStream, size);
				
				if (entity != null) 
					entity.consumeContent();
				dataInputStream.close();
				inputStream.close();
				mHttpGet = null;
			}

			// new String uses the platform's default charset, both for the log and for the JSON
			// parse below.
			if(byteData != null)
			    DebugLog.d("NETWORKHANDLER - " + (new String(byteData)).replace("\",\"","\n\",\""));
			else
			    DebugLog.d("NETWORKHANDLER - null byteData");

			JSONObject retData = null;
			if (byteData != null)
				retData = new JSONObject(new String(byteData));
			
			DebugLog.d("--- getData() ---");
			return retData;
		}
		catch (Exception e)
		{
			// The error is shown here, including for JSON that fails to parse, so the worker only
			// needs to skip a null result.
			presentNetworkError();
			// A request that failed before its body was read still holds its connection.
			if (mHttpGet != null)
				mHttpGet.abort();
			DebugLog.e("Network Error", e);
		}

		// Something failed?
		DebugLog.d("--- getData() - null return ---");
		return null;
	}


	// Read exactly size bytes, growing the buffer only as data arrives
	private static byte[] readExactly(InputStream in, int size) throws IOException
	{
		// A negative Content-Length is rejected before anything is read.
		if (size < 0)
			throw new IOException("Invalid Content-Length: " + size);
		// Starting capacity is at most 8192, so a large declared length is not allocated up front;
		// the stream grows as data arrives.
		ByteArrayOutputStream os = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[8192];
		int remaining = size;
		while (remaining > 0)
		{
			// Each read asks for at most what is still owed. For size 20000, three full reads
			// would take 8192, 8192 and 3616 bytes.
			int len = in.read(buffer, 0, Math.min(buffer.length, remaining));
			if (len < 0)
				throw new EOFException();
			os.write(buffer, 0, len);
			remaining -= len;
		}
		return os.toByteArray();
	}

	public void presentError(String info)
	{
		// The message is stored before the broadcast, so a receiver calling getLastError sees this
		// text; a later error overwrites it.
		mLastError = info;

		// After wedging that into a variable send off broadcast //
		mContext.sendBroadcast(new Intent("NETWORK_REQUEST_ERROR"));
	}

	// The network error, with Retry and, with several providers, the choice of another
	private void presentNetworkError()
	{
		// With multipleProviders false the text ends "press "Retry" or try again later."; with it
		// true, "press "Retry", select a different news provider, or try again later."
		presentError("Network error. Please check your signal and press \"Retry\""
				+ (Globals.multipleProviders?", select a different news provider, " : " ")+
		           "or try again later.");
	}

	public String getLastError() {
		return mLastError;
	}


	public Bitmap getBitmapFromURL(String url_as_string)
	{
		// Uses a plain URLConnection rather than the shared client, so no custom headers or client
		// timeouts apply. Any failure, including a null from streamToBytes or a null URL, ends in
		// the catch and returns null.
		Bitmap        retVal = null;
		
		try  
		{  
			DebugLog.d("bitmap url_as_string " + url_as_string);
			URL url = new URL(url_as_string);  
			URLConnection connection = url.openConnection();  
			connection.connect();

			InputStream is = connection.getInputStream();
			byte[] data = streamToBytes(is);
			is.close();

			// decodeByteArray returns null for bytes it can't decode, so an answer that isn't an
			// image also gives null.
			retVal = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		catch (Exception e)
		{
			DebugLog.e("getBitmapFromURL " + url_as_string + " FAILED", e);
		}
		
		return retVal;
	}

	public String getETagFromURL(String url)
	{
		DebugLog.d("url " + url);
		// Sends a HEAD request and returns the first header named exactly "ETag", or "" when it is
		// absent or the request fails.
		String		ret = "";
		
		if (mHttpClient == null)
			mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), null);

		HttpHead request = new HttpHead(url);

		try
		{
			HttpResponse response = mHttpClient.execute(request);
			Header[] headers = response.getAllHeaders();
			String ETag = "";
			for (int i = 0; i < headers.length; i++)
			{
				if (headers[i].getName().equals("ETag"))
				{
					ETag = headers[i].getValue();
					break;
				}
			}
			
			ret = ETag;
		}
		catch (Exception e)
		{
			DebugLog.e("getHeaderFromURL " + url + " FAILED", e);
		}
		
		return ret;
	}

	private Movie getMovieFromURL(String url_as_string)
	{
		DebugLog.d("url_as_string " + url_as_string);

		// Decoded as an animated Movie; a read failure or undecodable data leaves the result null.
		Movie retVal = null;

        try
        {
                URL url = new URL(url_as_string);
                URLConnection connection = url.openConnection();
                connection.connect();

                InputStream is = connection.getInputStream();
                byte[] data = streamToBytes(is);
                retVal = Movie.decodeByteArray(data, 0, data.length);
                is.close();
        }
        catch (Exception e)
        {
            DebugLog.e("getMovieFromURL " + url_as_string + " FAILED", e);
        }

        return retVal;
    }
	
	/**
	 * An IOException ends the read and returns null, so a cut-off download is not taken for the
	 * whole one. An empty stream gives an empty array.
	 */
	public static byte[] streamToBytes(InputStream is)
	{
		// Reads 1 KB at a time until read returns -1. The stream is not closed here, so callers
		// close it.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		
		byte[] buffer = new byte[1024];
		int len;
		
		// read bytes from stream, and store them in buffer
		try
		{
			while ((len = is.read(buffer)) >= 0)
				os.write(buffer, 0, len);
			
		}
		catch (IOException e) { return null; }

		return os.toByteArray();
	}
	
	/**
	 * Any failure gives null, so a lookup that could not reach the server ends in the network
	 * error instead of looking like an empty answer. Decoding uses the platform default charset.
	 */
	public String hitUrl(String url)
    {
        // Runs through the shared client with the same headers as getData, but without getData's
        // Content-Length handling.
        if (mHttpClient == null)
            mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), null);

        HttpGet request = new HttpGet(url);
        
        populateHeader( request );
        
        String responseStr = null;

        try
        {
            HttpResponse response = mHttpClient.execute(request);
            HttpEntity entity = response.getEntity();

            InputStream is = entity.getContent();
            byte[] responseData = streamToBytes(is);
            responseStr = new String(responseData);
        }
        catch (Exception e)
        {
        }

        return responseStr;
    }

	/**
	 * Reads one byte at a time into 1 KB blocks, writing each full block when the next byte
	 * arrives and the remainder at the end. 2500 bytes give blocks at bytes 1025 and 2049, then
	 * 452 trailing bytes. An empty stream gives an empty array.
	 */
	public static byte[] streamToBytesInBlocks(InputStream is)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte [] buf = null;
		int i = 0; int j = 0;
		try
		{
			while ((i = is.read()) != -1 )
			{
				if (buf == null) buf = new byte[1024];
				if (j == 1024)
				{
					bytes.write(buf);
					buf = null;
					buf = new byte[1024];
					j = 0;
				}
				buf[j]=(byte)i;
				j++;
			}
			if (j!=0)
			{
				bytes.write(buf, 0, j);
			}
			buf = null;
			buf = new byte[bytes.size()];
			buf = bytes.toByteArray();
		}
		catch (Exception e)
		{
			
		}
		return buf;
	}

	public void setStatsUrl(String url)
    {
        // Replaces any stats URL still pending, so only the latest one is sent by the next
        // hitStatsURL.
        mStatsUrl = url;
    }
	
	/**
	 * The URL is copied and cleared before posting, so a later setStatsUrl does not change what is
	 * sent and is kept for the next hit. new Handler() needs a Looper on the calling thread, and the
	 * request runs later on that thread.
	 */
	public void hitStatsURL()
	{
		final String statsUrl = mStatsUrl;
		if (statsUrl != null)
		{
			mStatsUrl = null;
			Handler tempHandler = new Handler();
			tempHandler.post(new Runnable()
			{
				public void run()
				{
					// The runnable creates the shared client if no other call has done so yet,
					// with no timeouts set.
					if (mHttpClient == null)
						mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), null);
			
				    HttpGet request = new HttpGet(statsUrl);
					populateHeader( request );
					
				    try
				    {
						// the answer is read so the shared client's single connection is free again
						mHttpClient.execute(request).getEntity().consumeContent();
				    }
				    catch (Exception e)
				    {
				    }
				}
			});
		}
	}
	
	public void hitStatsURL(String statsurl)
	{
		final String statsUrl = statsurl;
		if (statsUrl != null)
		{
			// This overload also clears mStatsUrl, so the page stats URL pending at this call is
			// dropped too; one set after it is kept.
			mStatsUrl = null;
			Handler tempHandler = new Handler();
			tempHandler.post(new Runnable()
			{
				public void run()
				{
					if (mHttpClient == null)
						mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), null);
			
				    HttpGet request = new HttpGet(statsUrl);
					populateHeader( request );
					
				    try
					{
						// The body is consumed here as in the other overload; any failure is
						// silently dropped.
						mHttpClient.execute(request).getEntity().consumeContent();
				    }
				    catch (Exception e) {}
				}
			});
		}
	}
	private void populateHeader(HttpGet httpGet)
	{
		// Shared by getData, hitUrl and both stats hits.
		DebugLog.d("HttpGet " + httpGet );
		if (mHttpClient == null)
			mHttpClient = new DefaultHttpClient(new PoolingClientConnectionManager(), null);
		
		// userAgent //
		HttpParams defaultParams = mHttpClient.getParams();
		// This rounds to at most two decimals, so -74.00597 becomes "-74.01" and 40.0 becomes
		// "40". The separator is always '.', whatever the default locale.
		DecimalFormat   df = new DecimalFormat("###.##", new DecimalFormatSymbols(Locale.US));
		String osVer = Build.VERSION.RELEASE;
		String model = Build.MODEL;
		// The locale part is always "en-us", whatever the device locale.
		String userAgent = "Mozilla/5.0 (Linux; U; Android " + osVer + "; en-us; " + model + ")"; 
		HttpProtocolParams.setUserAgent(defaultParams, userAgent);

		// location //
		double lon  = 0.0;                   //set the default location info //
		double lat  = 0.0;
	    
		try
		{
			// The last known network location is used. Any failure, such as no fix (null) or a
			// denied permission, is caught and leaves both coordinates at 0.0, which are sent as
			// "0".
			LocationManager lmgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
			Location current_cordinates =lmgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		    lon  = current_cordinates.getLongitude();
		    lat  = current_cordinates.getLatitude();
		}
		catch (Exception e) {}
		
		// The three Globals values are sent on every request that goes through this method.
		httpGet.addHeader("CLIENTID", Globals.CLIENTID);
		httpGet.addHeader("X-BUNDLE-ID", Globals.X_BUNDLE_ID);
		httpGet.addHeader("X-BUNDLE-VERSION", Globals.X_BUNDLE_VERSION);
		httpGet.addHeader("X-GPS-CURRENT-LONGITUDE", df.format(lon));
		httpGet.addHeader("X-GPS-CURRENT-LATITUDE", df.format(lat));

	}
	
	/**
	 * mHttpGet is set only while getData's request is in flight. Aborting it makes execute or the
	 * body read throw, so getData shows the network error and returns null. When nothing is in
	 * flight, the cancel does nothing.
	 */
	public DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
	{
		public void onCancel(DialogInterface dialog)
		{
			if (mHttpGet != null)
				mHttpGet.abort();
		}
	};
	
}//NetworkHandler
