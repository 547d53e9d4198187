/*
 * Reports each activity start and stop to EasyTracker and logs any failure instead of crashing;
 * activityStarted ensures a stop is sent only after a start succeeded.
 */
package com.draritia.garrinix.ui;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import unnamed.Logger;

public class AutoFragmentActivity extends SherlockFragmentActivity
{
	boolean activityStarted;

	@Override
	public void onStart()
	{
		super.onStart();

		try
		{
			EasyTracker.getInstance().activityStart(this);
			activityStarted = true;
		}
		catch (Exception e)
		{
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void onStop()
	{
		if (activityStarted)
		{
			try
			{
				EasyTracker.getInstance().activityStop(this);
			}
			catch (Exception e)
			{
				Logger.error(e.getMessage());
			}
		}

		super.onStop();
	}
}
