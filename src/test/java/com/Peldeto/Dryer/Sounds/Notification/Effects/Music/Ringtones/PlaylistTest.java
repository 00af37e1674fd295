/*
 * Tests Audio522791_PlaylistManager and Playlist. A receiver records the manager's local
 * broadcasts, and actions() turns them into short names with any status attached. The tests cover
 * the expand, save, load and refresh sequence of a launch, the manager's replies to errors, stale
 * files and cancel, next and previous under each repeat and shuffle mode, and a FileTask save and
 * load round trip with cancellation. pipe() and feed() use a named pipe to hold a load open until
 * the test lets it read.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791_PlaylistManager.*;
import static com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Playlist.AdvanceReason.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	static final String FILE = "Audio522791_playlist.json";
	final AppHost host = new AppHost();
	final List<Intent> got = new ArrayList<>();

	void listen()
	{
		IntentFilter f = new IntentFilter();
		for (String s : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR})
			f.addAction(s);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent i)
			{
				got.add(i);
			}
		}, f);
	}

	String actions()
	{
		// Strips the action prefix and a fixed-length part after it, leaving names such as
		// PLAYLIST_SAVED, and appends :status when the intent carries EXTRA_STATUS.
		return got.stream().map(i -> i.getAction().substring(getActionPrefix().length() + 10)
			+ (i.hasExtra(EXTRA_STATUS) ? ":" + i.getStringExtra(EXTRA_STATUS) : "")).collect(Collectors.joining(" "));
	}

	/**
	 * True once at least n broadcasts have arrived within the wait runUntil allows.
	 */
	boolean answered(int n) throws Exception
	{
		return host.runUntil(() -> got.size() >= n);
	}

	static String row(Activity a, int i)
	{
		return ((TextView) ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(i).findViewById(R.id.row_title)).getText().toString();
	}

	@Test
	public void listIsExpandedSavedThenLoadedAndRefreshed() throws Exception
	{
		listen();
		File saved = host.app.getFileStreamPath(FILE);
		ActivityController<Activity> c = host.launch(null);
		assertTrue(answered(3));
		// The first launch finds no saved file, so it answers NOT_FOUND, then expands the list and
		// saves it.
		assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND PLAYLIST_EXPANDED PLAYLIST_SAVED", actions());
		assertTrue(saved.isFile());
		assertEquals("Dryer Tumble", row(c.get(), 0));
		RecyclerView l = c.get().findViewById(R.id.recycler);
		// Only the first row ends up activated; the second must not be.
		assertTrue(host.runUntil(() -> l.getChildAt(0).isActivated() && !l.getChildAt(1).isActivated()));
		c.pause().stop().destroy();
		// Closing the activity saves once more, which is the fourth broadcast; the file is then
		// edited so the next launch shows it was loaded rather than rebuilt.
		assertTrue(answered(4));
		Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("Dryer Tumble", "Saved Tumble").getBytes("UTF-8"));
		got.clear();
		c = host.launch(null);
		Activity a = c.get();
		assertTrue(host.runUntil(() -> ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() > 0 && got.size() > 0));
		assertEquals("PLAYLIST_LOADED", actions().split(" ")[0]);
		assertEquals("Saved Tumble", row(a, 0));
		got.clear();
		shadowOf(a).clickMenuItem(R.id.refresh);
		// Refresh expands the list again and replaces the edited title with the original.
		assertTrue(host.runUntil(() -> actions().contains("PLAYLIST_EXPANDED") && row(a, 0).equals("Dryer Tumble")));
		c.pause().stop().destroy();
	}

	@Test
	public void managerAnswersErrorStaleAndCancel() throws Exception
	{
		listen();
		Intent load = new Intent(ACTION_LOAD, null, host.app, Audio522791_PlaylistManager.class);
		// An empty filename is answered with ERROR_LOADING.
		host.app.startService(new Intent(load).putExtra(EXTRA_FILENAME, ""));
		assertTrue(answered(1));
		Playlist p = build();
		new Playlist.FileTask(p).save(host.app, "old.json");
		// Backdates the file by two days (2 × 86400000 ms), so the plain LOAD intent reports it as
		// STALE, while the intent from createLoadIntent loads it.
		assertTrue(host.app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
		host.app.startService(new Intent(load).putExtra(EXTRA_FILENAME, "old.json"));
		assertTrue(answered(2));
		host.app.startService(createLoadIntent(host.app, "old.json"));
		assertTrue(answered(3));
		assertEquals(p.tracks, getCurrentPlaylist().tracks);
		// A LOAD held on an empty pipe keeps the manager busy while EXPAND and CANCEL arrive.
		File held = pipe("held.json");
		host.app.startService(createLoadIntent(host.app, "held.json"));
		setCurrentPlaylist(p);
		host.app.startService(new Intent(ACTION_EXPAND, null, host.app, Audio522791_PlaylistManager.class));
		host.app.startService(new Intent(ACTION_CANCEL, null, host.app, Audio522791_PlaylistManager.class));
		host.app.startService(new Intent(load).putExtra(EXTRA_FILENAME, ""));
		host.pump();
		feed(held);
		assertTrue(answered(6));
		// After the first three replies, the held load is cancelled, the queued expand is
		// cancelled with it, and the empty-filename load sent after the cancel still runs and
		// fails.
		assertEquals("ERROR:ERROR_LOADING PLAYLIST_NOT_LOADED:STALE PLAYLIST_LOADED ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING ERROR:ERROR_LOADING", actions());
	}

	File pipe(String name) throws Exception
	{
		File f = host.app.getFileStreamPath(name);
		// mkfifo creates a named pipe, and opening it for reading blocks until a writer opens it,
		// which keeps a load in progress.
		assertEquals(0, new ProcessBuilder("mkfifo", f.getPath()).start().waitFor());
		return f;
	}

	static void feed(File pipe)
	{
		// The writer runs on a daemon thread because its open blocks until a reader is present; it
		// then writes {} as the body.
		Thread writer = new Thread(() -> {
			try (FileOutputStream out = new FileOutputStream(pipe))
			{
				out.write("{}".getBytes());
			}
			catch (Exception e)
			{
			}
		});
		writer.setDaemon(true);
		writer.start();
	}
	static Playlist build()
	{
		Playlist.Builder b = new Playlist.Builder(null);
		b.id = "x";
		b.ownerClassName = "Owner";
		// Three tracks named A, B and C are given only two type entries, and B loads back as
		// LIVE_STREAM in the round-trip test.
		b.setTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"}, null, new String[] {"file", "live_stream"});
		return b.build();
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffle()
	{
		Playlist p = build();
		// A fresh playlist's first next gives 0; with repeat off it stops at the end, returning -1
		// and keeping index 2.
		assertEquals(0, p.next(MANUAL));
		assertEquals(1, p.next(COMPLETED));
		assertEquals(2, p.next(MANUAL));
		assertEquals(-1, p.next(MANUAL));
		assertEquals(-1, p.next(COMPLETED));
		assertEquals(2, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertEquals(-1, p.previous());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: previous from 0 gives 2, and completion from 2 gives 0.
		assertEquals(2, p.previous());
		assertEquals(0, p.next(COMPLETED));
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the track only on completion; a manual next still moves on.
		assertEquals(0, p.next(COMPLETED));
		assertEquals(1, p.next(MANUAL));
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleOrder = Arrays.asList(1, 2, 0);
		// Shuffle walks shuffleOrder [1, 2, 0] from current index 1, giving 2, then 0, then -1 at
		// the end; previous from 0 steps back to 2.
		assertEquals(2, p.next(MANUAL));
		assertEquals(0, p.next(MANUAL));
		assertEquals(-1, p.next(MANUAL));
		assertEquals(2, p.previous());
		p.shuffle();
		// shuffle() builds a new order that is a permutation of all three indices.
		assertEquals(Arrays.asList(0, 1, 2), p.shuffleOrder.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void fileTaskRoundTripAndCancel() throws Exception
	{
		Playlist p = build();
		p.title = "T";
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.shuffleOrder = Arrays.asList(2, 0, 1);
		p.setCurrentIndex(1);
		p.tracks.get(1).artist = "Artist";
		new Playlist.FileTask(p).save(host.app, "rt.json");
		Playlist.FileTask t = new Playlist.FileTask();
		t.load(host.app, "rt.json");
		Playlist q = new Playlist(t, host.app);
		assertEquals(p.tracks, q.tracks);
		assertEquals(AudioItem.Type.LIVE_STREAM, q.tracks.get(1).type);
		assertEquals("Artist", q.tracks.get(1).artist);
		assertTrue(q.isSamePlaylist(p));
		assertEquals("T", q.title);
		assertEquals(Playlist.Builder.Source.RESOURCES, q.source);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
		assertEquals(p.shuffleOrder, q.shuffleOrder);
		assertEquals(1, q.getCurrentIndex());
		// The task records the file's modification time when it loads.
		assertEquals(host.app.getFileStreamPath("rt.json").lastModified(), t.lastModified);
			Playlist.FileTask task = new Playlist.FileTask();
		File held = pipe("held.json");
		Thread loader = new Thread(() -> {
			try
			{
				task.load(host.app, "held.json");
			}
			catch (Exception e)
			{
			}
		});
		loader.start();
		// Waits up to 10 s for the loader, blocked on the pipe, to reach RUNNING before requesting
		// the cancel.
		for (long end = System.currentTimeMillis() + 10000; task.state != Playlist.FileTask.State.RUNNING && System.currentTimeMillis() < end; )
			Thread.sleep(10);
		task.state = Playlist.FileTask.State.CANCELLING;
		// Feeding the pipe unblocks the load, which must then see CANCELLING and end as CANCELLED.
		feed(held);
		loader.join(10000);
		assertEquals(Playlist.FileTask.State.CANCELLED, task.state);
	}
}
