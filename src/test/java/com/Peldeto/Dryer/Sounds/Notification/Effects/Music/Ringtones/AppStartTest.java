/*
 * Launches the main activity through AppHost and checks its first screen: one row per track title
 * in order, the toolbar title and refresh item, visible music controls with exactly one of play
 * and pause shown, and the ad layout. It then relaunches at two narrow widths to check that the
 * repeat indicator stays inside the window. Last, it stops an activity right after start and
 * checks that no service binding is left.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	@Test
	public void launcherShowsTitleControlsAndOneRowPerTrack() throws Exception
	{
		AppHost host = new AppHost();
		ActivityController<Activity> c = host.launch(null);
		Activity a = c.get();
		RecyclerView list = a.findViewById(R.id.recycler);
		String[] titles = a.getResources().getStringArray(R.array.Audio522791_track_titles);
		// The check waits until the list holds exactly one child per entry of the title array
		// before it compares row texts.
		assertTrue(host.runUntil(() -> list.getChildCount() == titles.length));
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		Toolbar toolbar = a.findViewById(R.id.toolbar);
		assertEquals(a.getString(R.string.Audio522791_activity_title), toolbar.getTitle().toString());
		assertNotNull(toolbar.getMenu().findItem(R.id.refresh));
		assertTrue(a.findViewById(R.id.music_controls) instanceof LinearLayout);
		for (int id : new int[] {R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total, R.id.track_title, R.id.indicator_shuffle})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// Comparing the two visibility flags with assertNotEquals requires exactly one of play and
		// pause to be visible, never both and never neither.
		assertNotEquals(a.findViewById(R.id.play).getVisibility() == View.VISIBLE, a.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
		assertNotNull(a.findViewById(R.id.contentAdLayout));
		c.pause().stop().destroy();
		for (String width : new String[] { "w320dp", "w360dp" })
		{
			RuntimeEnvironment.setQualifiers(width);
			c = host.launch(null);
			View repeat = c.get().findViewById(R.id.indicator_repeat);
			int[] at = new int[2];
			repeat.getLocationInWindow(at);
			// The indicator needs a positive width, and its right edge (window x plus width) must
			// not pass the decor view's width; the width qualifier labels a failing case.
			assertTrue(width, repeat.getWidth() > 0 && at[0] + repeat.getWidth() <= c.get().getWindow().getDecorView().getWidth());
			c.pause().stop().destroy();
		}
		// stopped before the services answer: both binds are still undone
		Robolectric.buildActivity(Audio522791.class).create().start().stop();
		host.pump();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
	}
}
