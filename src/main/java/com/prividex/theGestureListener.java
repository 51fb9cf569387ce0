package com.prividex;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.galrevex.wofl.R;
import com.galrevex.wofl.ScreenManager;

class theGestureListener extends GestureDetector.SimpleOnGestureListener {

	//Important Attributes
	private static final int SWIPE_MAX_OFF_PATH = 250;
	/**
	 * A swipe needs over 120 px of horizontal travel and over 200 px per second of horizontal
	 * speed. More than 250 px of vertical drift rejects it.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * This is static, so it is shared by all instances. It blocks a second fling while one is
	 * being handled and is reset before every return.
	 */
	public static boolean eventCaught = false;

	/**********************************************************************
	 * Name:		onFling
	 * Parameters:	2 MotionEvent Objects, and 2 Floats.
	 * Description: Overides the onFling event (Swipe) to switch to the 
	 * 			 next or previous city view.
	 ***********************************************************************/
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{

		//Check if there is already an event caught
		if(!eventCaught)
		{					
			//Set the event caught to true;
			eventCaught = true;

			try 
			{
				//If gesure is not horizontal move don't fire event
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				{
					eventCaught = false;
					// The flag is reset so the next fling is not blocked. Returning here skips the
					// label and button updates.
					return false;
				}

				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) 
				{
					//Refresh the forecast ads
					ScreenManager.updateForecastAds();
					// Moves the current view by the swipe distance before the flip, e.g. a 150 px
					// left swipe moves both edges 150 px left.
					ForecastActivity.vf.getCurrentView().layout( 
							ForecastActivity.vf.getCurrentView().getLeft() - (int)(e1.getX() - e2.getX()) , 
							ForecastActivity.vf.getCurrentView().getTop(),
							ForecastActivity.vf.getCurrentView().getRight() - (int)(e1.getX() - e2.getX()),
							ForecastActivity.vf.getCurrentView().getBottom() 
							); 

					ForecastActivity.vf.setOutAnimation(AnimationHelper.outToLeftAnimation());
					// Animations must be set before showNext to apply. Location then moves forward
					// and wraps from the last index to 0.
					ForecastActivity.vf.setInAnimation(AnimationHelper.inFromRightAnimation());

					//Gets location of city to show.
					ForecastActivity.location = (ForecastActivity.location + 1) % ForecastActivity.CURRENTCOND_URL_LIST.size();

					//Swipes current view with new view.
					ForecastActivity.vf.showNext();

				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { 
					//Refresh the forecast ads
					ScreenManager.updateForecastAds();
					
					//Scetion of code responsible for dragging a view
					ForecastActivity.vf.getCurrentView().layout( 
							ForecastActivity.vf.getCurrentView().getLeft() + (int)(e2.getX() - e1.getX()) , 
							ForecastActivity.vf.getCurrentView().getTop(),
							ForecastActivity.vf.getCurrentView().getRight() + (int)(e2.getX() - e1.getX()),
							ForecastActivity.vf.getCurrentView().getBottom() 
							); 
					ForecastActivity.vf.setOutAnimation(AnimationHelper.outToRightAnimation());
					ForecastActivity.vf.setInAnimation(AnimationHelper.inFromLeftAnimation());
					
					
					if(ForecastActivity.location> 0)
					{
						ForecastActivity.location = ForecastActivity.location - 1;
					}
					else
					{
						// Wraps from 0 to the last index, e.g. 3 cities gives 0 to 2.
						ForecastActivity.location = (ForecastActivity.location - 1 ) + ForecastActivity.CURRENTCOND_URL_LIST.size();
					}
					
					//Show prev view objectct
					ForecastActivity.vf.showPrevious();
				}

			} catch (Exception e) {
				// errors during the swipe are ignored
			}

			//Sets the text for the total amount of cities saved.
			ForecastActivity.cityposition.setText((ForecastActivity.location + 1) + " of " + ForecastActivity.CURRENTCOND_URL_LIST.size());

			//Set listeners for refresh and info button.
			ForecastActivity.info = (ImageButton)ForecastActivity.vf.getCurrentView().findViewById(R.id.info);
			// Runs even if no swipe matched or an exception was caught, so the buttons bind to
			// whichever view is now current.
			ForecastActivity.setInfoButtonClickListener(ForecastActivity.info);
			ForecastActivity.info.setSelected(false);

			ForecastActivity.refresh = (ImageButton)ForecastActivity.vf.getCurrentView().findViewById(R.id.refresh);
			ForecastActivity.setRefreshButtonClickListener(ForecastActivity.refresh);
			ForecastActivity.refresh.setSelected(false);
		}


		//Be able to record another event caught
		eventCaught = false;

		// SimpleOnGestureListener.onFling returns false, so every fling is reported as not
		// consumed.
		return super.onFling(e1, e2, velocityX, velocityY);
	}
}
