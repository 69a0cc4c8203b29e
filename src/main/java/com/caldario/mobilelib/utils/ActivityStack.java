/*
 * Keeps a process-wide registry of activity records, each identified by its class name plus a key,
 * together with a parallel list of class names and a separately set current activity. addRecord
 * moves a record to the end of the list, so the last record counts as the top, and getTopClassName
 * reads it. findRecord looks up a record through a probe built from a class name and key, and
 * finishAll calls finish on each live activity still held by a record. getInstance creates the
 * single instance on its first call.
 */
package com.caldario.mobilelib.utils;

import android.app.Activity;

import com.caldario.mobilelib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ActivityStack
{
	private Activity currentActivity;
	
	/**
	 * Its iterator works on a snapshot, so finishAll keeps going even if records are removed while
	 * it walks the list.
	 */
	private CopyOnWriteArrayList<ActivityRecord> activityRecords = new CopyOnWriteArrayList<ActivityStack.ActivityRecord>();
	
	/**
	 * Gets one entry on every addRecord call, even when an equal record was only moved, so a class
	 * name can appear more than once; removeRecord drops one occurrence.
	 */
	private ArrayList<String> activityNames = new ArrayList<String>();
	
	private static ActivityStack instance;
	
	private List<Activity> activities = new ArrayList<Activity>();
	
	private ActivityStack()
	{
		
	}
	
	public static ActivityStack getInstance()
	{
		if (instance == null)
		{
			instance = new ActivityStack();
		}
		return instance;
	}
	
	/**
	 * @return the currentActivity
	 */
	public Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	/**
	 * @param currentActivity
	 *            the currentActivity to set
	 */
	public void setCurrentActivity(Activity currentActivity)
	{
		this.currentActivity = currentActivity;
	}
	
	public static class ActivityRecord
	{
		
		/**
		 * Activity key
		 */
		private String key;
		
		/**
		 * Activity class name
		 */
		private String className;
		
		/**
		 * Activity对象，可能为空
		 */
		private Activity activity;
		
		/**
		 * 是否finished
		 */
		private boolean finished;
		
		public ActivityRecord(BaseActivity activity, String key)
		{
			this.activity = activity;
			this.key = key;
			this.className = activity.getClass().getName();
		}
		
		/**
		 * Builds a probe without an Activity, used only as the equality target in findRecord.
		 */
		private ActivityRecord(String className, String key)
		{
			this.className = className;
			this.key = key;
		}
		
		public Activity getActivity()
		{
			return activity;
		}
		
		@Override
		public String toString()
		{
			// Class name and key are joined with no separator; for example, class "a.B" with key
			// "1" gives "a.B1". equals compares these strings, so the activity and finished fields
			// play no part in matching.
			return new StringBuilder().append(className).append(key).toString();
		}
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof ActivityRecord)
			{
				return toString().equals(o.toString());
			}
			else
			{
				return false;
			}
		}
		
		public void setFinished(boolean finished)
		{
			this.finished = finished;
		}
	}
	
	public void addRecord(ActivityRecord activityRecord)
	{
		// contains and remove use equals, so an existing equal record is taken out and the new one
		// goes to the end as the top.
		if (activityRecords.contains(activityRecord))
		{
			activityRecords.remove(activityRecord);
		}
		activityRecords.add(activityRecord);
		activityNames.add(activityRecord.className);
	}
	
	public void removeRecord(ActivityRecord activityRecord)
	{
		activityNames.remove(activityRecord.className);
		activityRecords.remove(activityRecord);
	}

	public ActivityRecord findRecord(String className, String key)
	{
		ActivityRecord target = new ActivityRecord(className, key);
		// indexOf returns the first record whose joined name and key equal the probe's, or -1 when
		// none does.
		int index = activityRecords.indexOf(target);
		if (index >= 0 && index < activityRecords.size())
		{
			return activityRecords.get(index);
		}
		else
		{
			return null;
		}
	}
	
	public void finishAll()
	{
		if (activityRecords != null)
		{
			Iterator<ActivityRecord> iter = activityRecords.iterator();
			while (iter.hasNext())
			{
				ActivityRecord record = iter.next();
				if (record != null)
				{
					Activity a = record.getActivity();
					if (a != null && !a.isFinishing())
					{
						a.finish();
					}
				}
			}
		}
	}

	public String getTopClassName()
	{
		// Returns an empty string rather than null when no records exist.
		if(activityRecords != null&&activityRecords.size() > 0){
			return activityRecords.get(activityRecords.size()-1).className;
		}else {
			return "";
		}
	}

	/**
	 * Matches on the class's full name, the same form that addRecord stores.
	 */
	public boolean containsActivity(Class clazz){
		return activityNames != null&&clazz!=null&&activityNames.contains(clazz.getName());
	}
}
