/*
 * Callback that receives the position of the row dragged off the list.
 */
package com.prividex;

/**
 * Told by DragNDropListView when a row is dragged off the side of the list.
 */
public interface RemoveListener {
	void onRemove(int which);
}
