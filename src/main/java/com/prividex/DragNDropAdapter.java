/*
 * A single callback that takes the position of the row to drop.
 */
package com.prividex;

/**
 * An adapter that can drop one of its rows.
 */
public interface DragNDropAdapter {
	void onRemove(int which);
}
