/*
 * Drives the screen where saved cities are listed, removed and reordered, though it is a ListView
 * and not an Activity. init builds a new CustomBaseAdapter over the city list, attaches it to the
 * DragNDropListView found in the activity's layout, points the back and add buttons at
 * ScreenManager screen changes and registers the drag, drop and remove listeners. Removing and
 * reordering keep six lists in step by index: ForecastActivity.cities, its two URL lists, and
 * ForecastPage's view_list, zip and citystate, so all must share one length and order.
 */
package com.prividex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.galrevex.common.network.NetworkHandler;
import com.galrevex.common.windows.ForecastPage;
import com.galrevex.wofl.R;
import com.galrevex.wofl.ScreenManager;

import java.util.ArrayList;

public class InfoActivity extends ListView{
	
	public DragNDropListView itemlist;
	Activity mActivity;
	/**
	 * Taken once when the object is made; onDrop writes it back to ForecastActivity.cities after
	 * reordering.
	 */
	ArrayList<CityInfo> cities = ForecastActivity.getCities();
	String lookup_url = NetworkHandler.Lookup_URL;
	String zip_to_latlon = NetworkHandler.ZIP_To_Lat_Lon;
	CustomBaseAdapter adapter;
	Button back,add;
	EditText cityInput;
	InputMethodManager mgr;
	ScreenManager mScreenManager;
	Bundle bundle;
	
	public InfoActivity(Activity activity) {
		super(activity);
		this.mActivity = activity;
	}
	/** Sets up the city list, the buttons and the drag and drop listeners. */
	public void init() {
		Log.d("cities", ForecastActivity.cities.toString() );
		Log.d("viewlist", ForecastPage.view_list.toString());
		// Runs on every init, so each call replaces the adapter and sets it on the list again.
		updateAdapter();
        itemlist = (DragNDropListView) mActivity.findViewById(R.id.InfoListViewMenu);
        itemlist.setAdapter(adapter);

        //Initialzie screen manager to be used for changing screens.
        mScreenManager = ScreenManager.mScreenManager;
        
        //Backbutton declaration.
        back = (Button)mActivity.findViewById(R.id.backButton);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mScreenManager.changeScreen(R.layout.forecast);
			}
		});
        
        //add button declaration.
        add = (Button) mActivity.findViewById(R.id.addButton);
		mgr = (InputMethodManager) mActivity.getSystemService("input_method");
        add.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mScreenManager.changeScreen(R.layout.selectcitypage);
			}
		});
        
        itemlist.setDropListener(mDropListener);
		itemlist.setDragListener(mDragListener);
		itemlist.setRemoveListener(mRemoveListener);
    }
    
    private void updateAdapter() {
		adapter = new CustomBaseAdapter(mActivity, 
							R.layout.info_list_item, 
							new int[] { R.id.table_list_item }, 
							cities);
	}
	
	private void addCity(RSSFeed feed) {
		CityInfo cityInfo = new CityInfo();
		cityInfo.setCityState(feed.getItem(0).getCity() + ", "+ feed.getItem(0).getStateAbbr());	
		cityInfo.setZip("ZIP CODE");
		cities.add(cityInfo);
	}
	
	/**
	 * Removes index pos from all six lists and the zip from the database, but only while more than
	 * one city is stored; with one left it shows a toast instead. pos must be valid in every list.
	 * init runs in both cases to rebuild the adapter and listeners.
	 */
	public void removeCity(int pos, String zip) {
		if(ForecastActivity.cities.size() > 1){
			ForecastActivity.cities.remove(pos);
			ForecastActivity.CURRENTCOND_URL_LIST.remove(pos);
			ForecastActivity.DAILY_URL_LIST.remove(pos);
			ForecastPage.view_list.remove(pos);
			ForecastPage.zip.remove(pos);
			ForecastPage.citystate.remove(pos);	
			ForecastActivity.removeFromDB(zip);	
			// The modulo uses the size after removal: location 2 with four cities becomes (2+1)%3
			// = 0.
			ForecastActivity.location = (ForecastActivity.location + 1)%ForecastActivity.cities.size();
		}else{
			Toast msg = Toast.makeText(ScreenManager.mActivity, "Sorry. Atleast one city must be stored.", Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER, (msg.getXOffset()/2), (msg.getYOffset()/2));
			msg.show();
		}
		init();
	}
	
	/**
	 * Each list moves the entry by removing it at from and inserting it at to, so to is its final
	 * index: moving from 0 to 2 in [A, B, C] gives [B, C] and then [B, C, A]. Nothing checks the
	 * indexes, and all six lists must be long enough for both.
	 */
	public void onDrop(int from, int to){
        CityInfo tempCI = cities.get(from);
        cities.remove(from);
        cities.add(to, tempCI);
       
        View tempV = ForecastPage.view_list.get(from);
        ForecastPage.view_list.remove(from);
        ForecastPage.view_list.add(to, tempV);
        
        String tempZ = ForecastPage.zip.get(from);
        ForecastPage.zip.remove(from);
        ForecastPage.zip.add(to, tempZ);
        
        String tempCS = ForecastPage.citystate.get(from);
        ForecastPage.citystate.remove(from);
        ForecastPage.citystate.add(to, tempCS);
        
        String tempCC = ForecastActivity.CURRENTCOND_URL_LIST.get(from);
        ForecastActivity.CURRENTCOND_URL_LIST.remove(from);
        ForecastActivity.CURRENTCOND_URL_LIST.add(to,tempCC);
        
        String tempD = ForecastActivity.DAILY_URL_LIST.get(from);
        ForecastActivity.DAILY_URL_LIST.remove(from);
        ForecastActivity.DAILY_URL_LIST.add(to, tempD);
        
        // Points the shared static at this object's list so both see the new order.
        ForecastActivity.cities = cities;
        
	}
	
	private DropListener mDropListener = new DropListener(){
        // Goes through the InfoActivity held in the ScreenManager, then redraws the rows and calls
        // sortDB only after all lists are reordered.
        public void onDrop(int from, int to) {
               Log.d("FROMTO", from + " " + to);
               InfoActivity IA = mScreenManager.IA;
               IA.onDrop(from, to);
               itemlist.invalidateViews();
               ForecastActivity.sortDB();
        }
 };
 
 private RemoveListener mRemoveListener =
     new RemoveListener(){
         // The adapter is read at each remove: init rebuilds it, and it is still null when this
         // listener is created
         public void onRemove(int which) {
        	 if(adapter != null){
        		 adapter.onRemove(which);
        		 itemlist.invalidateViews();
        	 }
         }
 };
 
 @SuppressWarnings("deprecation")
	private DragListener mDragListener =
     new DragListener() {

         // Opaque light gray in ARGB, used behind the row while it is dragged.
         int backgroundColor = 0xFFCCCCCC;
         int defaultBackgroundColor;
         
		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
			// Saved so onStopDrag can put the row's color back.
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.delete);
			if (iv!=null) iv.setVisibility(View.INVISIBLE);
			iv = (ImageView)itemView.findViewById(R.id.move);
			if (iv!=null) iv.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView)itemView.findViewById(R.id.delete);
			if (iv!=null) iv.setVisibility(View.VISIBLE);
			iv = (ImageView)itemView.findViewById(R.id.move);
			if (iv!=null)iv.setVisibility(View.VISIBLE);
		}
 
     };

}
