/*
 * Robolectric tests of the "Track info" and "Share" context-menu actions on Audio522791, and of
 * UrlInfoLoader.parse for Shoutcast status lines. A loopback HttpServer on a free port answers
 * /7.html with the page field, counts requests, and blocks each reply on the answer latch, so a
 * test can hold a reply while it cancels the progress dialog. info drives one open-and-close cycle
 * of the track-info dialog, and text reads its fields.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.*;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	private final AppHost host;
	/**
	 * Volatile because the server thread writes it and runUntil lambdas on the test thread read
	 * it.
	 */
	private volatile int requests;
	/**
	 * One-shot: once counted down, every later request answers at once, so tests that hold no
	 * reply count it down first.
	 */
	private final CountDownLatch answer = new CountDownLatch(1);
	/**
	 * Volatile because the handler thread reads it while the test changes it between requests.
	 */
	private volatile String page = "";
	private HttpServer server;

	public TrackInfoTest() throws Exception
	{
		host = new AppHost();
	}

	@After
	public void stop()
	{
		// Releases any handler still waiting before stop(0), which does not wait for exchanges to
		// finish.
		answer.countDown();
		if (server != null)
			server.stop(0);
	}

	private String serve() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", x -> {
			requests++;
			// After ten seconds, or on interrupt, the handler answers anyway.
			try { answer.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			// The pages used here are ASCII, so their char count equals the byte count sent.
			x.sendResponseHeaders(200, page.length());
			x.getResponseBody().write(page.getBytes());
			x.close();
		});
		server.start();
		// The base URL with a trailing slash becomes the row's uri in liveStream.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void info(Audio522791 a, int row) throws Exception
	{
		// Checks that the progress dialog appears, waits until the activity flags the info as
		// shown, checks that the progress dialog is gone, then closes the info dialog and pumps so
		// the next call starts clean.
		a.onContextItemSelected(menuItem(a, row, "Track info"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(host.runUntil(() -> a.showingTrackInfo));
		assertNull(shadowOf(a).getDialogById(Audio522791.DIALOG_GETTING_TRACK_INFO));
		// as Android's showDialog does each time, Robolectric's only at creation
		var d = (AlertDialog) shadowOf(a).getDialogById(Audio522791.DIALOG_TRACK_INFO);
		a.onPrepareDialog(Audio522791.DIALOG_TRACK_INFO, d);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	private static String text(int id)
	{
		TextView v = ShadowDialog.getLatestDialog().findViewById(id);
		// Hidden fields give null, so a missing artist, album and year concatenate to "null null
		// null".
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void assetRowsShowTheirOwnInfo() throws Exception
	{
		var a = launch(host, true);
		var r = a.getResources();
		// Metadata registered under the "asset@" key with this asset's start offset appears for
		// row 1 only; row 2 shows no artist, album or year.
		try (var afd = a.getAssets().openFd(r.getStringArray(R.array.Audio522791_track_files)[1]))
		{
			var sound = DataSource.toDataSource("asset@" + afd.getStartOffset());
			ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Laundry Band");
			ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Spin Cycle");
			ShadowMediaMetadataRetriever.addMetadata(sound, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		}
		for (int row = 1; row < 3; row++)
		{
			info(a, row);
			assertEquals(r.getStringArray(R.array.Audio522791_track_titles)[row], text(R.id.title_text));
			assertEquals(r.getStringArray(R.array.Audio522791_track_descriptions)[row], text(R.id.description_text));
			assertEquals(row == 1 ? "Laundry Band Spin Cycle 2019" : "null null null",
				text(R.id.artist_text) + " " + text(R.id.album_text) + " " + text(R.id.year_text));
		}
	}

	@Test
	public void liveStreamRowsShowTheStatusPage() throws Exception
	{
		answer.countDown();
		var a = launch(host, true);
		liveStream(a, 1, serve());
		// Traced fields: 5 current, 1 status ("Online"), 9 peak, 100 maximum, 3 unique, 128
		// bitrate, then the title shown under the row title.
		page = "<html><body>5,1,9,100,3,128,Song Title</body></html>";
		info(a, 1);
		String nl = System.lineSeparator();
		assertEquals("Radio 1" + nl + nl + "Song Title", text(R.id.title_text));
		assertEquals(String.join(nl, "Online", "Listeners: 5 (3 unique)", "Peak listeners: 9", "Maximum listeners: 100", "Bitrate: 128 kbps"),
			text(R.id.shoutcast_text));
		// A page with no status line leaves only the row title and hides the Shoutcast text.
		page = "<html></html>";
		for (int i = 0; i < 2; i++)
		{
			info(a, 1);
			assertEquals("Radio 1", text(R.id.title_text));
			assertNull(text(R.id.shoutcast_text));
		}
		assertEquals(2, requests);

		// Closing the socket frees a port with nothing listening, so the fetch fails and only
		// "Radio 2" shows.
		var closed = new ServerSocket(0);
		closed.close();
		liveStream(a, 2, "http://127.0.0.1:" + closed.getLocalPort() + "/");
		info(a, 2);
		assertEquals("Radio 2", text(R.id.title_text));
	}

	@Test
	public void cancelledProgressLeavesNoInfo() throws Exception
	{
		var a = launch(host, true);
		liveStream(a, 1, serve());
		a.onContextItemSelected(menuItem(a, 1, "Track info"));
		// Captured before the cancel so its status can be polled afterwards.
		var task = a.trackInfoTask;
		assertTrue(host.runUntil(() -> requests == 1));
		// Cancels while the reply is held, then releases it; once the task finishes, no track-info
		// dialog may have been created.
		ShadowDialog.getLatestDialog().cancel();
		answer.countDown();
		assertTrue(host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED));
		host.pump();
		assertNull(shadowOf(a).getDialogById(Audio522791.DIALOG_TRACK_INFO));
	}

	@Test
	public void parsesShoutcastStatusLines()
	{
		for (String page : new String[] { null, "1,1,5,100,3,Song", "1,1,5,x,3,128,Song" })
			assertSame(StreamMetadata.empty(), UrlInfoLoader.parse(page));
		// The line of letters is passed over and the fields come from the second line: spaces
		// around numbers are trimmed, and everything after the sixth comma, "A, B - C", is the
		// trimmed title.
		var md = UrlInfoLoader.parse("<p>a,b,c,d,e,f,g\r\n 7 , 0 ,8,90,6, 64 ,A, B - C </p>");
		assertEquals("7 0 8 90 6 64 A, B - C", md.currentListeners + " " + md.status + " " + md.peakListeners + " " + md.maxListeners + " "
			+ md.uniqueListeners + " " + md.bitrate + " " + md.getTitle());
		// An empty title still counts as a parsed status line.
		assertNotSame(StreamMetadata.empty(), UrlInfoLoader.parse("1,1,5,100,3,128,"));
	}

	@Test
	public void sharesTheRowsTitle() throws Exception
	{
		var a = launch(host, true);
		a.onContextItemSelected(menuItem(a, 1, "Share"));
		var share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(a.getString(R.string.listening_to, "Dryer Buzzer"), share.getStringExtra(Intent.EXTRA_TEXT));
		// Blanking the item's title makes Share fall back to "Dryer Sounds".
		liveStream(a, 2, "").title = "";
		a.onContextItemSelected(menuItem(a, 2, "Share"));
		assertEquals(a.getString(R.string.listening_to, "Dryer Sounds"), shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
