/*
 * Drives the audio cache end to end against a local HTTP server. Intents sent to AudioCacheService
 * and FileDownloader download, save, reload, cancel and delete entries, and a local-broadcast
 * receiver records what the service announces. Each test checks the recorded broadcast names, the
 * cache item states and the files on disk. The last test uses AudioCacheMap directly to cover
 * eviction, merging and status callbacks. The server answers every path with the same 40000-byte
 * body: paths starting with /page claim text/html, and paths starting with /slow stall halfway
 * until the release latch opens.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
	static final String P = "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.";
	static final String FROM_URI = P + "extra.FROM_URI";
	final byte[] sound = new byte[40000];
	/**
	 * firstPart opens once the slow handler has flushed its first half, and release lets that
	 * handler send the rest; tearDown also opens release so a stalled handler does not outlive the
	 * test.
	 */
	final CountDownLatch firstPart = new CountDownLatch(1), release = new CountDownLatch(1);
	/**
	 * heard keeps the last dotted segment of every broadcast action except STATUS_CHANGE, whose
	 * status extra goes into statuses instead.
	 */
	final List<String> heard = new ArrayList<>(), statuses = new ArrayList<>();
	final ExecutorService pool = Executors.newCachedThreadPool();
	HttpServer server;
	AppHost host;
	Intent error;
	String base;

	@Before
	public void setUp() throws Exception
	{
		// The cache registry is process-wide: drop what earlier tests left.
		for (String f : new String[] { "audio_cache.dat", "Audio522791_cache.dat", "t.dat" })
			AudioCacheService.registerCache(f, null);
		Arrays.fill(sound, (byte) 7);
		// Port 0 lets the system choose a free port, which is read back into base after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(pool);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
			ex.sendResponseHeaders(200, sound.length);
			try (OutputStream out = ex.getResponseBody())
			{
				boolean slow = path.startsWith("/slow");
				// For a slow path only the first 20000 of the 40000 bytes go out now; the other
				// 20000 follow when release opens or after 10 seconds, whichever comes first.
				out.write(sound, 0, slow ? 20000 : sound.length);
				if (slow)
				{
					out.flush();
					firstPart.countDown();
					release.await(10, TimeUnit.SECONDS);
					out.write(sound, 20000, sound.length - 20000);
				}
			}
			catch (Exception ignored)
			{
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AppHost();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "STATUS_CHANGE", "FILE_NOT_FOUND" })
			filter.addAction(P + (a.startsWith("FILE") ? "AudioCacheLoader" : "AudioCache") + ".broadcast." + a);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				// ERROR intents are kept whole for their extras and are also added to heard,
				// because only STATUS_CHANGE skips that list.
				if (action.equals("ERROR"))
					error = intent;
				if (action.equals("STATUS_CHANGE"))
					statuses.add(intent.getStringExtra(P + "extra.STATUS"));
				else
					heard.add(action);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Opening release first lets a slow handler that is still waiting finish before the server
		// and its pool shut down.
		release.countDown();
		server.stop(0);
		pool.shutdownNow();
	}

	private void start(String action, String extra, String value)
	{
		// Actions starting with File go to FileDownloader and all others go to AudioCacheService;
		// the extra key gets the same package prefix as the action.
		host.app.startService(new Intent(P + action, null, host.app, action.startsWith("File") ? FileDownloader.class : AudioCacheService.class)
			.putExtra(P + extra, value));
	}

	private boolean download(String url) throws Exception
	{
		start("AudioCache.action.DOWNLOAD", "extra.FROM_URI", url);
		// Returns once the download has either finished or failed, so callers must check heard to
		// tell which.
		return host.runUntil(() -> heard.contains("DOWNLOADED") || heard.contains("ERROR"));
	}

	@Test
	public void downloadIntentCachesTheSoundSavesAndReloadsTheRecord() throws Exception
	{
		AudioCacheService svc = host.service(AudioCacheService.class);
		String url = base + "/bell.wav";
		assertTrue(download(url));
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), heard);
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		String name = svc.getItemFilename(url);
		// The cached name is the URL's hash code in hex, an underscore, a number, and the URL's
		// .wav extension.
		assertTrue(name, name.matches(Integer.toHexString(url.hashCode()) + "_\\d+\\.wav"));
		File file = new File(svc.getCacheDirectory(), name);
		assertArrayEquals(sound, Files.readAllBytes(file.toPath()));
		assertTrue(svc.isCached(url));

		start("AudioCache.action.SAVE_CACHE", "extra.FILENAME", "t.dat");
		assertTrue(host.runUntil(() -> heard.contains("SAVED")));
		// Dropping t.dat from the registry makes the fresh service read the saved file from disk
		// instead of sharing the map held in memory.
		AudioCacheService.registerCache("t.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setActiveFile("t.dat", false);
		assertTrue(host.runUntil(() -> fresh.isCached(url)));
		assertEquals(name, fresh.getItemFilename(url));

		heard.clear();
		start("AudioCache.action.DOWNLOAD", "extra.FROM_URI", url);
		assertTrue(host.runUntil(() -> heard.contains("ALREADY_IN_CACHE")));
		// A cache hit answers ALREADY_IN_CACHE without starting a new download.
		assertFalse(heard.contains("DOWNLOADING"));
	}

	@Test
	public void aCacheHitLeavesTheNextDownloadToSaveAndLeaveTheForeground() throws Exception
	{
		host.launch(null);
		AudioCacheService svc = host.service(AudioCacheService.class);
		String bell = base + "/bell.wav", hum = base + "/hum.wav";
		// Waits until the activity launch has made audio_cache.dat the service's current file
		// before any download starts.
		assertTrue(host.runUntil(() -> "audio_cache.dat".equals(svc.currentFile)));
		assertTrue(download(bell));
		// With the shared file active, a finished download is saved without a SAVE_CACHE intent.
		assertTrue(host.runUntil(() -> heard.contains("SAVED")));
		heard.clear();
		start("AudioCache.action.DOWNLOAD", "extra.FROM_URI", bell);
		assertTrue(host.runUntil(() -> heard.contains("ALREADY_IN_CACHE")));
		assertTrue(download(hum));
		assertTrue(host.runUntil(() -> heard.contains("SAVED")));
		// After the cache hit and the second download, the service must have left the foreground.
		assertTrue(shadowOf(svc).isForegroundStopped());
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setActiveFile("audio_cache.dat", false);
		assertTrue(host.runUntil(() -> fresh.isCached(bell) && fresh.isCached(hum)));
	}

	@Test
	public void htmlAnswerErrsCancelStopsAndDeleteRemoves() throws Exception
	{
		AudioCacheService svc = host.service(AudioCacheService.class);
		String page = base + "/page.wav";
		assertTrue(download(page));
		assertTrue(heard.contains("ERROR"));
		assertEquals(page, error.getStringExtra(P + "extra.FILE"));
		// The error names the URL in its FILE extra and mentions the refused text/html content
		// type.
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.State.ERROR, svc.getItem(page).state);
		assertFalse(svc.isCached(page));
		assertFalse(new File(svc.getItemPath(page)).exists());

		String slow = base + "/slow.wav";
		start("AudioCache.action.DOWNLOAD", "extra.FROM_URI", slow);
		// The cancel is sent only once the server has sent half the body and the item is
		// DOWNLOADING, so it reaches a running transfer.
		assertTrue(host.runUntil(() -> firstPart.getCount() == 0 && svc.getItem(slow).state == CacheItem.State.DOWNLOADING));
		start("FileDownloader.action.CANCEL", "extra.FROM_URI", slow);
		host.pump();
		// The rest of the body is released only after the cancel has been handled, so the download
		// cannot complete first.
		release.countDown();
		assertTrue(host.runUntil(() -> svc.getItem(slow).state == CacheItem.State.CANCELLED));
		assertFalse(svc.isCached(slow));
		assertFalse(new File(svc.getItemPath(slow)).exists());
		// After a cancel, neither the final file nor its .part sibling may remain.
		assertFalse(new File(svc.getItemPath(slow) + ".part").exists());

		heard.clear();
		String bell = base + "/bell.wav";
		assertTrue(download(bell));
		File file = new File(svc.getItemPath(bell));
		assertTrue(file.exists());
		start("AudioCache.action.DELETE", "extra.FROM_URI", bell);
		assertTrue(host.runUntil(() -> heard.contains("DELETED")));
		assertFalse(file.exists());
		assertFalse(svc.isCached(bell));
	}

	@Test
	public void activityOpensSharedCacheAndMergesItsOwnFileOnce() throws Exception
	{
		// Seeds the activity's own cache file with one entry before launch, so the launch has
		// something to merge into the shared cache.
		writeActivityCache("http://example.invalid/old.mp3");
		ActivityController<Activity> c = host.launch(null);
		AudioCacheService svc = host.service(AudioCacheService.class);
		File own = host.app.getFileStreamPath("Audio522791_cache.dat");
		// The launch must merge the old entry into the shared cache and then remove the activity's
		// file.
		assertTrue(host.runUntil(() -> svc.isCached("http://example.invalid/old.mp3") && !own.exists()));
		assertEquals("audio_cache.dat", svc.currentFile);
		// With this mark set, the second half checks that a rewritten activity file is left alone:
		// the file still exists and its entry never reaches the service.
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio522791_cache.dat"));
		c.pause().stop().destroy();
		heard.clear();

		writeActivityCache("http://example.invalid/new.mp3");
		host.launch(null);
		// Asking the loader for a file that does not exist yields FILE_NOT_FOUND, which gives the
		// second launch a broadcast to wait on.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "none.dat"));
		assertTrue(host.runUntil(() -> heard.contains("FILE_NOT_FOUND")));
		assertTrue(own.exists());
		assertFalse(svc.hasItemRecord("http://example.invalid/new.mp3"));
		assertTrue(svc.isCached("http://example.invalid/old.mp3"));
	}

	private void writeActivityCache(String uri) throws Exception
	{
		// The map has capacity 8 and no delete listener, holds one entry marked cached under
		// old.mp3, and is written in the map's own format.
		AudioCacheMap map = new AudioCacheMap(8, null);
		map.setFilename(uri, "old.mp3");
		map.setCached(uri, true);
		try (OutputStream out = host.app.openFileOutput("Audio522791_cache.dat", Context.MODE_PRIVATE))
		{
			map.writeTo(out);
		}
	}

	@Test
	public void mapEvictsLeastRecentlyUsedMergeKeepsCachedAndStatusChangesAreTold() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// The map has capacity 2, and the listener records each evicted URI together with whether
		// its file was deleted.
		AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + (ok ? " ok" : " failed")));
		File dir = new File(map.getDirectory());
		dir.mkdirs();
		for (String u : new String[] { "a", "b" })
		{
			map.setFilename(u, u + ".mp3");
			new File(dir, u + ".mp3").createNewFile();
		}
		// Reading a makes b the least recently used entry, so adding c as a third entry evicts b
		// and deletes b.mp3.
		map.getItem("a");
		map.setStatus("c", CacheItem.State.QUEUED);
		assertEquals(Arrays.asList("b ok"), deleted);
		assertFalse(new File(dir, "b.mp3").exists());
		assertTrue(map.hasItem("a") && new File(dir, "a.mp3").exists());

		AudioCacheMap older = new AudioCacheMap(8, null), newer = new AudioCacheMap(8, null);
		older.setFilename("a", "a.mp3");
		older.setCached("a", true);
		older.setStatus("c", CacheItem.State.ERROR);
		newer.setStatus("a", CacheItem.State.ERROR);
		newer.setCached("c", true);
		newer.setStatus("d", CacheItem.State.QUEUED);
		// When newer is merged into older, a stays cached with its filename even though newer has
		// a as ERROR, c becomes cached over older's ERROR, and d is added.
		older.mergeFrom(newer);
		assertTrue(older.isCached("a") && older.isCached("c") && older.hasItem("d"));
		assertEquals("a.mp3", older.getFilename("a"));

		List<String> told = new ArrayList<>();
		older.statusListener = (uri, state) -> told.add(uri + state);
		// Setting d to QUEUED again is not reported because its state does not change; only the
		// two real changes reach the listener.
		older.setStatus("d", CacheItem.State.QUEUED);
		older.setStatus("d", CacheItem.State.DOWNLOADING);
		older.setSizeAndStatus("d", 10, CacheItem.State.DOWNLOADED);
		assertEquals(Arrays.asList("dDOWNLOADING", "dDOWNLOADED"), told);
	}
}
