/*
 * Drives playback through the main activity and AudioService. open() launches the activity, waits
 * until the service is already playing with five rows listed, and then registers a receiver that
 * records each STATE_CHANGED state. The helpers tap rows, click views and run the main looper
 * forward. With them the tests check service state, the controls, the notification, repeat and
 * shuffle behaviour, restarts and error display. Every MediaPlayer is set to fail the test on a
 * call made in an invalid state, and close() unregisters the receiver and destroys the activity
 * after each test.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private static final String P = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.";
	{
		// The instance initializer registers the create listener, so every player created during
		// the test asserts on any call made in a state the player does not allow.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
	}
	private final AppHost host = new AppHost();
	/**
	 * The service is fetched once when the test object is built and is the instance whose state
	 * the tests read after each click.
	 */
	private final AudioService s = host.service(AudioService.class);
	private final List<String> states = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			states.add(intent.getStringExtra(P + "extra.STATE"));
		}
	};
	private ActivityController<Activity> c;
	private Audio522791 a;

	@Test
	public void tapPlaysAndTheControlsFollow() throws Exception
	{
		open();
		tap(1);
		// tap cleared states just before the click, so these are only the transitions the tap
		// caused.
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals("Dryer Buzzer", text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		assertEquals(TimeFormatter.format(length("dryer_buzzer.wav")), text(R.id.time_total));
		// The foreground notification's content intent must reopen this activity with
		// fromNotification set to true.
		Intent open = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio522791.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		click(R.id.pause);
		assertEquals(AudioService.State.Paused, s.getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		// While paused, the current time blinks: it is hidden 600 ms after the pause and shown
		// again 500 ms later, and it stays shown once playing resumes.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(s.isPlaying());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

		click(R.id.next);
		assertTrue(s.isPlaying());
		assertEquals(2, s.getPlaylist().getCurrentIndex());
		assertEquals("Dryer Hum", text(R.id.track_title));
		int[] ticks = {0};
		((TextView) a.findViewById(R.id.time_current)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence t, int st, int co, int af) {}
			public void onTextChanged(CharSequence t, int st, int be, int co) {}
			public void afterTextChanged(Editable e) { ticks[0]++; }
		});
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
		// One second of playback changes the current-time text exactly once, to 0:01.
		assertEquals(1, ticks[0]);
		assertEquals("0:01", text(R.id.time_current));

		SeekBar bar = a.findViewById(R.id.seekbar);
		// x lies 60% of the way along the bar's track inside its padding; a down and up there must
		// seek past 1000 ms, leave the service position equal to the progress, and update the time
		// label to match.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f;
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0));
		host.pump();
		assertTrue(bar.getProgress() > 1000);
		assertEquals(bar.getProgress(), s.getPosition());
		assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));

		shadowOf(a).clickMenuItem(R.id.share);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Dryer Hum", share.getStringExtra(Intent.EXTRA_TEXT));

		click(R.id.prev);
		assertEquals(1, s.getPlaylist().getCurrentIndex());
		assertEquals("Dryer Buzzer", text(R.id.track_title));

		shadowOf(a).clickMenuItem(R.id.stop);
		host.pump();
		assertEquals(AudioService.State.Stopped, s.getState());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void completionFollowsRepeatModeAndNextFollowsShuffleOrder() throws Exception
	{
		open();
		shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
		ColorFilter repeatOff = filter(R.id.indicator_repeat);
		tap(4);
		finishTrack();
		// With repeat off, finishing the last row only stops playback: no Preparing or Playing
		// follows.
		assertEquals(Arrays.asList("Stopped"), states);
		assertEquals("0:00", text(R.id.time_current));

		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		assertNotEquals(repeatOff, filter(R.id.indicator_repeat));
		tap(4);
		finishTrack();
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		// Repeat all wraps from the last row, index 4, to index 0.
		assertEquals(0, s.getPlaylist().getCurrentIndex());
		assertEquals("Dryer Tumble", text(R.id.track_title));

		shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		tap(4);
		finishTrack();
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals(4, s.getPlaylist().getCurrentIndex());
		// Repeat one restarts row 4 from its start, so the position is under 100 ms right after
		// completion.
		assertTrue(s.getPosition() < 100);

		shadowOf(a).clickMenuItem(R.id.repeat_mode_off);
		ColorFilter shuffleOff = filter(R.id.indicator_shuffle);
		click(R.id.indicator_shuffle);
		assertNotEquals(shuffleOff, filter(R.id.indicator_shuffle));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		// The test follows the service's own shuffle order: it starts at the first entry, steps
		// through the next three with next, and expects completion to move to the fifth entry and
		// keep playing even though repeat is off.
		List<Integer> order = s.getPlaylist().shuffleOrder;
		tap(order.get(0));
		for (int k = 1; k < 4; k++)
		{
			click(R.id.next);
			assertEquals(order.get(k), (Integer) s.getPlaylist().getCurrentIndex());
		}
		finishTrack();
		assertEquals(order.get(4), (Integer) s.getPlaylist().getCurrentIndex());
		assertTrue(s.isPlaying());
	}

	@Test
	public void aListRebuiltWhilePlayingKeepsThePlayingTrack() throws Exception
	{
		open();
		tap(3);
		Playlist old = s.getPlaylist();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// Refresh replaces the playlist object, but next must still advance from the playing track
		// and land on Dryer End Chime.
		assertTrue(host.runUntil(() -> s.getPlaylist() != old));
		click(R.id.next);
		assertEquals("Dryer End Chime", s.getCurrentItem().title);
		c.pause().stop().destroy();
		// The closing activity saves the list again: drop it once written, so the start expands it.
		assertTrue(host.runUntil(() -> a.getFileStreamPath("Audio522791_playlist.json").delete()));
		open();
		assertEquals("Dryer End Chime", text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatSurviveARestart() throws Exception
	{
		open();
		click(R.id.indicator_shuffle);
		// One click on the repeat indicator from the default mode sets ONE_TRACK, as the checks
		// after the restart show.
		click(R.id.indicator_repeat);
		c.pause().stop().destroy();
		open();
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
	}

	@Test
	public void aMissingFileShowsTheError() throws Exception
	{
		open();
		// Adds a sixth track pointing at a missing file, and notifies the adapter so that row 5
		// exists before it is tapped.
		s.getPlaylist().tracks.add(new AudioItem("gone.wav", "Gone", "", AudioItem.Type.FILE));
		((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
		tap(5);
		assertEquals(AudioService.State.Stopped, s.getState());
		// The title shows the unable-to-play message with the track's name, and play is visible
		// again.
		assertEquals(a.getString(R.string.playback_unable_to_play, "Gone"), text(R.id.track_title));
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void timeFormats()
	{
		assertEquals("0:00", TimeFormatter.format(0));
		// 65999 ms is 65.999 s and shows as 1:05, so seconds are truncated, not rounded; 3723000
		// ms is 1 h 2 min 3 s.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}

	private void open() throws Exception
	{
		c = host.launch(null);
		a = (Audio522791) c.get();
		// The receiver is registered only after the service is already playing and all five rows
		// are bound, so the state from the first launch is never recorded.
		assertTrue(host.runUntil(() -> s.isPlaying() && ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() == 5));
		IntentFilter f = new IntentFilter(P + "broadcast.STATE_CHANGED");
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(recorder, f);
	}

	@After
	public void close()
	{
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(recorder);
		if (c != null)
			c.pause().stop().destroy();
	}

	private void tap(int row) throws Exception
	{
		RecyclerView list = a.findViewById(R.id.recycler);
		// Scrolling and pumping first makes sure the row's view holder exists before it is
		// clicked; states is cleared just before the click so only the click's effects are
		// recorded.
		list.scrollToPosition(row);
		host.pump();
		states.clear();
		list.findViewHolderForAdapterPosition(row).itemView.performClick();
		host.pump();
	}

	private void click(int id) throws Exception
	{
		a.findViewById(id).performClick();
		host.pump();
	}

	private void finishTrack() throws Exception
	{
		states.clear();
		// Advances the looper by the remaining time plus 10 ms so the completion fires; for
		// example, a 3000 ms track at position 1200 ms idles 1810 ms.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(s.getDuration() - s.getPosition() + 10));
		host.pump();
	}

	private ColorFilter filter(int id)
	{
		return ((ImageView) a.findViewById(id)).getColorFilter();
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int length(String asset) throws Exception
	{
		// Reads an asset's duration by preparing a separate player on the asset's file descriptor,
		// for comparison with the total-time label.
		MediaPlayer mp = new MediaPlayer();
		try (AssetFileDescriptor afd = a.getAssets().openFd(asset))
		{
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		mp.prepare();
		return mp.getDuration();
	}
}
