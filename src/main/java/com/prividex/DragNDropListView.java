/*
 * A drag starts in onInterceptTouchEvent when a press lands on a row's visible handle. From then
 * on, onTouchEvent sends moves to the DragListener and, on release, calls either the
 * RemoveListener or the DropListener with the start position. mDragMode, mStartPosition and
 * mDragRow hold the drag between these calls, and stopDrag clears them on release or cancel.
 */
package com.prividex;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galrevex.wofl.R;

/**
 * A ListView whose rows can be reordered by dragging their handle (R.id.move). Dropping a row
 * beyond the left or right edge of the list removes it instead. Other touches are handled as in
 * a plain ListView.
 */
public class DragNDropListView extends ListView {

	/**
	 * Set by startDrag and cleared by stopDrag; while it is true, every touch is consumed here
	 * instead of scrolling the list.
	 */
	boolean mDragMode = false;
	int mStartPosition;
	View mDragRow;

	DropListener mDropListener;
	DragListener mDragListener;
	RemoveListener mRemoveListener;

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Take the gesture away from the row when it starts on a handle.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// getChildAt counts only the rows on screen, so the adapter position is shifted by
				// the first visible one. For example, position 12 with first visible 10 is child
				// 2.
				View row = getChildAt(position - getFirstVisiblePosition());
				if (isOnHandle(row, x, y)) {
					startDrag(row, position);
					// Returning true sends the rest of the gesture to onTouchEvent, so the row
					// itself never sees it.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragMode) return super.onTouchEvent(ev);

		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragListener != null) mDragListener.onDrag(x, y, this);
			break;
		case MotionEvent.ACTION_UP:
			stopDrag();
			// x is relative to the list, so a release left of 0 or right of the width is off the
			// list and removes the row. For example, width 480 with x 500 removes it.
			if (x < 0 || x > getWidth()) {
				if (mRemoveListener != null) mRemoveListener.onRemove(mStartPosition);
			} else {
				// Both values are adapter positions; the listener does the actual move.
				if (mDropListener != null) mDropListener.onDrop(mStartPosition, positionAtY(y));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		// Consumes every event while dragging, including those not handled above.
		return true;
	}

	/** True when (x, y), in list coordinates, falls on the visible handle of row. */
	private boolean isOnHandle(View row, int x, int y) {
		if (!(row instanceof ViewGroup)) return false;
		View handle = row.findViewById(R.id.move);
		if (handle == null || handle.getVisibility() != View.VISIBLE) return false;
		Rect r = new Rect();
		handle.getDrawingRect(r);
		((ViewGroup) row).offsetDescendantRectToMyCoords(handle, r);
		r.offset(row.getLeft(), row.getTop());
		return r.contains(x, y);
	}

	/** The visible row at height y; above the rows gives the first, below them the last row. */
	private int positionAtY(int y) {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			// Rows are checked top to bottom, so the first one whose bottom lies below y is the
			// target; the min caps the result at the last adapter position.
			if (y < getChildAt(i).getBottom()) return Math.min(first + i, getCount() - 1);
		}
		// Below every visible row, or with no rows at all, the result is the last position, which
		// is -1 for an empty list.
		return getCount() - 1;
	}

	private void startDrag(View row, int position) {
		mDragMode = true;
		mStartPosition = position;
		mDragRow = row;
		if (mDragListener != null) mDragListener.onStartDrag(row);
	}

	private void stopDrag() {
		mDragMode = false;
		// The listener gets the same row view it got at the start, before the reference is
		// dropped.
		if (mDragListener != null) mDragListener.onStopDrag(mDragRow);
		mDragRow = null;
	}
}
