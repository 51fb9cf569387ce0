/*
 * Shows each CityInfo as a row with its city/state and zip, plus a delete button that asks for
 * confirmation first. The adapter keeps the list it is given as items, not a copy, and reads it
 * directly for count and items. Deleting, removing and dropping after a drag all go to the
 * InfoActivity held in the ScreenManager, and the adapter never edits items itself.
 */
package com.prividex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.galrevex.wofl.R;
import com.galrevex.wofl.ScreenManager;

import java.util.ArrayList;

public class CustomBaseAdapter extends ArrayAdapter<CityInfo> implements DragNDropAdapter {
		ArrayList<CityInfo> items;
		private int[] mIds;
		CityInfo ci;
		View row;
		/**
		 * Written on every getView call, so row, ci and pos hold only the last row bound; the
		 * touch listener copies what it needs when it is created.
		 */
		int pos;
		ScreenManager mScreenManager;
		
		static class ViewHolder 
		{
			TableLayout table;
		}
		
		public CustomBaseAdapter(Context context, int textViewResourceId,
				int[] ids, ArrayList<CityInfo> cities) {
			super(context, textViewResourceId, cities);
			this.items = cities;
			mIds = ids;
			// Read once here, so onRemove and onDrop use the manager that existed when the adapter
			// was built.
			this.mScreenManager = ScreenManager.mScreenManager;
		}
		
		@Override
		public int getCount() {
			return this.items.size();
		}
		
		@Override
		public CityInfo getItem(int position) {
			return this.items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			row = convertView;
			pos = position;
			
			if(row == null) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(R.layout.info_list_item, null);
			}

			ViewHolder holder = new ViewHolder();
			// A new holder is made even for a recycled row; ids must have at least one entry or
			// this throws.
			holder.table = (TableLayout)row.findViewById(mIds[0]);
			row.setTag(holder);
			
			ci = items.get(position);
			
			TextView tv = (TextView) row.findViewById(R.id.infoListItemCity);
			tv.setText(ci.getCityState());
			
			tv = (TextView) row.findViewById(R.id.infoListItemZip);
			tv.setText(ci.getZip());
			
			final ImageButton delete_ib = (ImageButton) row.findViewById(R.id.delete);
			delete_ib.setOnTouchListener(new View.OnTouchListener() {
				// Copies of ci and pos are taken when this row is bound, so a later tap deletes
				// this row's city even after other rows have been bound.
				CityInfo info = ci;
				int itemPos = pos;
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						delete_ib.setSelected(true);
						break;
					case MotionEvent.ACTION_UP:
						AlertDialog.Builder builder = new AlertDialog.Builder(ScreenManager.mActivity);
						builder.setMessage("Are you sure you want to delete " + info.getCityState() + "?")
						       .setCancelable(false)
						       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   InfoActivity IA = mScreenManager.IA;
					               IA.removeCity(itemPos,info.getZip());
						           }
						       })
						       .setNegativeButton("No", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
						
						// show does not wait for an answer, so the button is unselected as soon as
						// the dialog opens.
						delete_ib.setSelected(false);
					}		    		 
					// Returning false leaves the event unconsumed, so the button's own handling
					// still runs.
					return false;
				}
			});
			return row;
		}
		
		public void onRemove(int which) {
			// Out of range positions are ignored, e.g. which 3 in a list of 3.
			if (which < 0 || which >= items.size()) return;
			// As with onDrop, InfoActivity removes the city from every parallel list and the
			// database, and keeps the last one.
			mScreenManager.IA.removeCity(which, items.get(which).getZip());
		}
		public void onDrop(int from, int to){
			InfoActivity IA = mScreenManager.IA;
			IA.onDrop(from, to);
			
		}
	}
