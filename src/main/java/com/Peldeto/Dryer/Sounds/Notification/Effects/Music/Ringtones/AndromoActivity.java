/*
 * Base for the app's screens, with a set order in onCreate: the subclass's layout goes in first,
 * and only then is the toolbar looked up. A subclass that enables the toolbar has the layout's
 * R.id.toolbar adopted as its action bar, with an Up arrow when a parent is reachable. Up presses
 * go through onOptionsItemSelected, which walks getParentClassNamesArray to pick a target. The
 * other hooks default to off or empty for subclasses to override.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the subclass's layout, makes the layout's Toolbar the
 * action bar and handles Up. The analytics hooks are only declared: no analytics service exists
 * in this app.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must exist before findViewById below, or the toolbar lookup finds nothing.
		setContentView();

		if (isToolbarEnabled())
		{
			Toolbar toolbar = findViewById(R.id.toolbar);
			// A layout without a toolbar view keeps the theme's own action bar and never gets the
			// swatch callback.
			if (toolbar != null)
			{
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// The same isParentReachable flag also gates the Up handling in
				// onOptionsItemSelected, so the arrow and its action stay in step.
				if (actionBar != null && isParentReachable())
					actionBar.setDisplayHomeAsUpEnabled(true);
				// The toolbar takes its colour from the theme, so there is no swatch to hand on.
				onToolbarSwatchReady(-1, -1);
			}
		}
	}

	/** The subclass's hook for setting its layout; called by onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId)
	{
		// The activity title is set too, so the title holds even when there is no action bar.
		setTitle(titleResId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleResId);
	}

	/**
	 * Off by default, so onCreate never looks for a toolbar unless a subclass says so.
	 */
	protected boolean isToolbarEnabled()
	{
		return false;
	}

	/**
	 * Off by default, so there is neither an Up arrow nor any Up handling.
	 */
	protected boolean isParentReachable()
	{
		return false;
	}

	/** Class names, relative to the package, of the screens that Up may lead to. */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	/**
	 * Called once the toolbar is set; -1 where there is no colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
	}

	/**
	 * Completes the options menu that the subclass inflated. The base adds no items of its own,
	 * so addBaseItems has nothing to add here.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		// Defers to the framework callback; the inflater is not used here.
		return super.onCreateOptionsMenu(menu);
	}

	/** Up leads to the first parent screen other than this one; without one it closes this one. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			for (String className : getParentClassNamesArray())
			{
				String fullName = getPackageName() + "." + className;
				// Skips an entry that names this very class, so Up never restarts the current
				// screen. With parents {"Main", "Detail"} on the Detail screen, Main is started.
				if (!fullName.equals(getClass().getName()))
				{
					Intent intent = new Intent().setComponent(new ComponentName(this, fullName));
					// CLEAR_TOP brings back a running instance of the parent and ends the screens
					// above it, rather than stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					break;
				}
			}
			// This screen closes whether or not a parent was started.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when an ad is to be loaded after the screen is shown. */
	public void onDelayedAdLoad()
	{
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	public static class ThemeHelper
	{
		/**
		 * True when the name of the context's theme (its resource entry name, such as
		 * "AppTheme") contains the given word, ignoring case.
		 */
		public boolean hasTheme(Context context, String name)
		{
			try
			{
				// Reads the theme declared in the manifest for the context's own class, so a
				// context that is not a registered activity fails the lookup and gives false.
				int themeId = context.getPackageManager().getActivityInfo(new ComponentName(context, context.getClass()), 0).getThemeResource();
				String themeName = context.getResources().getResourceEntryName(themeId);
				return themeName.toLowerCase().contains(name.toLowerCase());
			}
			catch (PackageManager.NameNotFoundException | RuntimeException e)
			{
				// A theme id of 0, from an activity with no theme of its own, makes
				// getResourceEntryName throw Resources.NotFoundException, which lands here as a
				// RuntimeException.
				return false;
			}
		}
	}
}
