/*
 * Runs as a JUnit test under Robolectric. It builds an AppHost and launches the activity, then
 * waits until the list has rows and the audio service has left its stopped state. Finally it
 * prints a text picture of the screen.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the host. Starts the launcher activity and prints what its screen
 * shows. Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		AppHost host = new AppHost();
		Activity activity = host.launch(null).get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The result of runUntil is ignored: after ten seconds the launcher goes on and prints
		// whatever is there.
		host.runUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
		// A fresh start also starts the first sound: let the player get there.
		host.runUntil(() -> !host.service(AudioService.class).isStopped());
		// One more pump so the controls reflect the player's latest state.
		host.pump();
		System.out.println(describe(activity));
	}

	static String describe(Activity activity)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Title: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildCount counts only rows that are laid out, so a long list prints just the visible
		// ones.
		for (int i = 0; i < list.getChildCount(); i++)
			sb.append("  ").append(i + 1).append(". ").append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('\n');
		// The pause button's visibility stands for playback: visible means playing.
		boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
		sb.append("Controls: ").append(playing ? "pause" : "play").append(" | ")
			.append(((TextView) activity.findViewById(R.id.track_title)).getText()).append(" | ")
			.append(((TextView) activity.findViewById(R.id.time_current)).getText()).append(" / ")
			.append(((TextView) activity.findViewById(R.id.time_total)).getText());
		return sb.toString();
	}
}
