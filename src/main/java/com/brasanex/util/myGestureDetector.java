/*
 * Turns horizontal flings into swipe callbacks on the AR activity: moving over 120 pixels left
 * calls leftSwipe, over 120 right calls rightSwipe, if horizontal speed exceeds 200 and vertical
 * drift stays within 250.
 */
package com.brasanex.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brasanex.ARBaseActivity;

/**
 * gesture detector class
 *
 */
public class myGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private static final int SWIPE_MIN_DISTANCE 	= 120;
	private static final int SWIPE_MAX_OFF_PATH 		= 250;
	private static final int SWIPE_THRESHOLD_VELOCITY 	= 200;

	private ARBaseActivity _activity;

	public myGestureDetector(ARBaseActivity act) {
		_activity = act;
	}

	/**
	 * handle fling events
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Example: from x 400 to 250 at velocity -800 is 150 left, so leftSwipe runs; exceptions
		// here are ignored.
		try {
			// if too much vertical
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
				return false;

			// right to left swipe
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				_activity.leftSwipe();
			}
			// left to right swipe
			else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				_activity.rightSwipe();
			}
		} catch (Exception e) {
		}

		// Returns false even when a swipe fired, so the fling is reported unconsumed.
		return false;
	}
}
