/*
 * Callbacks that DragNDropListView makes during a handle drag; onDrag gets coordinates relative to
 * the list.
 */
package com.prividex;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a row drag in DragNDropListView: start, each move, and release.
 */
public interface DragListener {
	void onDrag(int x, int y, ListView listView);

	void onStartDrag(View itemView);

	void onStopDrag(View itemView);
}
