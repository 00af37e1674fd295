/*
 * Robolectric tests of the context-menu actions on Audio522791 that make a row's sound the default
 * notification sound, ringtone or alarm. Each test launches the activity through launch, which
 * first sets the write-settings app op and the granted permissions. It then picks a menu item by
 * the end of its title with menuItem. It checks either the copied file and the row inserted into
 * the fake Media provider, or the dialog, settings and permission chain, or the intent that starts
 * SetRingtoneService. The helpers are static so TrackInfoTest can reuse them through a static
 * import.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	private final AppHost host;

	public SetRingtoneTest() throws Exception
	{
		// JUnit builds a new instance for every test method, so each test gets its own AppHost.
		host = new AppHost();
	}

	/**
	 * Fake provider for the "media" authority that keeps the last inserted values and returned uri
	 * in static fields, so the test can compare them with the default the settings hold.
	 */
	public static class Media extends ContentProvider
	{
		static ContentValues values;
		static Uri uri;
		public boolean onCreate() { return true; }
		/**
		 * The System.nanoTime() id makes each of the three inserts in setsEachDefaultSound give a
		 * different uri, so the equality check matches only the latest insert.
		 */
		public Uri insert(Uri u, ContentValues v) { values = v; return uri = ContentUris.withAppendedId(u, System.nanoTime()); }
		public String getType(Uri u) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
	}

	/**
	 * Builds the row's real context menu by calling createContextMenu on the RecyclerView child at
	 * that index, then returns the first item whose title ends with label. It returns null when
	 * none matches, which the phoneless test relies on; a label such as "ringtone" also matches a
	 * longer title ending in it.
	 */
	static MenuItem menuItem(Audio522791 a, int row, String label)
	{
		var menu = new ContextMenuBuilder(a);
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().endsWith(label))
				return menu.getItem(i);
		return null;
	}

	static void canWrite(AppHost host, boolean allowed)
	{
		// MODE_ERRORED denies the op, which makes the activity show its write-settings explanation
		// dialog before doing anything else.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode("android:write_settings", Process.myUid(), host.app.getPackageName(),
			allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	static Audio522791 launch(AppHost host, boolean canWrite, String... granted) throws Exception
	{
		// App op, permissions and mounted storage are set before the launch so the activity sees
		// them from creation; mounting is also needed to copy into the public directories.
		canWrite(host, canWrite);
		shadowOf(host.app).grantPermissions(granted);
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		var a = (Audio522791) host.launch(null).get();
		// Waits for more than two laid-out children, so that rows 1 and 2, which the tests use,
		// exist.
		assertTrue(host.runUntil(() -> ((RecyclerView) a.findViewById(R.id.recycler)).getChildCount() > 2));
		return a;
	}

	static AudioItem liveStream(Audio522791 a, int row, String uri) throws Exception
	{
		// Swaps the track in the activity's private playlist by reflection and returns the new
		// LIVE_STREAM item titled "Radio <row>", so callers can change it further.
		var playlist = Audio522791.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		var item = new AudioItem(uri, "Radio " + row, "", AudioItem.Type.LIVE_STREAM);
		((Playlist) playlist.get(a)).tracks.set(row, item);
		return item;
	}

	static Intent lastStart(AppHost host)
	{
		// Keeps the last started service intent whose class ends with SetRingtoneService, or null
		// if none. Comparing results with assertSame shows that no newer start took place.
		Intent last = null;
		for (var i : shadowOf(host.app).getAllStartedServices())
			last = i.getComponent().getClassName().endsWith("SetRingtoneService") ? i : last;
		return last;
	}

	@Test
	public void setsEachDefaultSound() throws Exception
	{
		Robolectric.setupContentProvider(Media.class, "media");
		var a = launch(host, true, WRITE_EXTERNAL_STORAGE);
		byte[] asset = a.getAssets().open("dryer_buzzer.wav").readAllBytes();
		// The three arrays and types run in parallel by index, e.g. index 1 pairs "ringtone",
		// DIRECTORY_RINGTONES, IS_RINGTONE and TYPE_RINGTONE.
		String[] items = { "notification sound", "ringtone", "alarm sound" }, dirs = { DIRECTORY_NOTIFICATIONS, DIRECTORY_RINGTONES, DIRECTORY_ALARMS },
			flags = { IS_NOTIFICATION, IS_RINGTONE, IS_ALARM };
		int[] types = { TYPE_NOTIFICATION, TYPE_RINGTONE, TYPE_ALARM };
		for (int i = 0; i < 3; i++)
		{
			int type = types[i];
			var file = new File(getExternalStoragePublicDirectory(dirs[i]), "dryer_buzzer.wav");
			a.onContextItemSelected(menuItem(a, 1, items[i]));
			// Each type's default is still null until its own item is handled, so this wait ends
			// only once that copy and insert are done.
			assertTrue(host.runUntil(() -> getActualDefaultRingtoneUri(a, type) != null));
			assertEquals(Media.uri, getActualDefaultRingtoneUri(a, type));
			assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
			assertEquals(file.getPath(), Media.values.getAsString(DATA));
			for (String flag : flags)
				assertEquals(flag == flags[i], Media.values.getAsBoolean(flag));
		}
	}

	@Test
	public void writeSettingsIsAskedForFirst() throws Exception
	{
		var a = launch(host, false);
		a.onContextItemSelected(menuItem(a, 1, "notification sound"));
		var d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.write_settings_permission_request), d.<TextView>findViewById(android.R.id.message).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		var settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		canWrite(host, true);
		// Result code 0 is RESULT_CANCELED, yet the flow goes on, so the activity decides from the
		// current write-settings state.
		a.onActivityResult(settings.requestCode, 0, null);
		var asked = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, asked.requestedPermissions);
		// 0 is PERMISSION_GRANTED, which lets the notification request reach the service.
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
		var start = lastStart(host);
		assertEquals(TYPE_NOTIFICATION, start.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
		assertEquals("Dryer Buzzer", ((AudioItem) start.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);

		canWrite(host, false);
		// Drains the queued settings start so the later assertNull sees only starts made after the
		// negative button.
		shadowOf(a).getNextStartedActivityForResult();
		a.onContextItemSelected(menuItem(a, 1, "alarm sound"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work the click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		canWrite(host, true);
		// A stale settings result after declining must not resume the alarm request: no new
		// permission request and no new service start.
		a.onActivityResult(settings.requestCode, 0, null);
		assertSame(asked, shadowOf(a).getLastRequestedPermission());
		assertSame(start, lastStart(host));
	}

	@Test
	public void liveStreamsAndPhonelessDevices() throws Exception
	{
		var a = launch(host, true, WRITE_EXTERNAL_STORAGE);
		liveStream(a, 1, "");
		a.onContextItemSelected(menuItem(a, 1, "notification sound"));
		// The live-stream row is refused with a toast naming the sound type, and no service
		// starts.
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(lastStart(host));
		shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Each menuItem call builds a fresh menu, so the phone type change applies and the
		// ringtone item is gone.
		assertNull(menuItem(a, 2, "ringtone"));
	}
}
