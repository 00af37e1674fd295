/*
 * Finds a screen's title by its position in the activity_000_classes string array by loading the
 * manifest label of the activity that entry names. The application's label stands in when the
 * index is out of range or the class is not found.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles
{
	private ActivityTitles()
	{
	}

	/**
	 * The label the manifest gives the activity at that index; the app's name when the index is
	 * off the array or the activity is unknown.
	 */
	public static String get(Context context, int index)
	{
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		if (index >= 0 && index < classNames.length)
		{
			try
			{
				// Each entry is relative to the package: an entry "Main" becomes "<package>.Main".
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// fall back to the app's name
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
