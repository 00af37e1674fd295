package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it loads no ad and leaves the ad slot
 * empty and hidden, so that the screens that call it run as they would without an ad to show.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Leaves the slot empty: there is no ad network to fill it from. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout)
	{
		if (adLayout != null)
		{
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing to refresh without an ad network. */
	public static void refresh()
	{
	}
}
