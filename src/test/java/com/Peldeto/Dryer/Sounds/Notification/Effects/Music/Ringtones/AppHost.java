/*
 * Lets tests drive the app without a device. The constructor resets the local broadcast singleton,
 * registers media durations and creates the two bindable services, all before an activity is
 * launched. launch starts the manifest's launcher activity. pump delivers queued startService
 * intents to lazily created service instances, one per class, and runs due main-thread tasks;
 * runUntil repeats pump while other threads finish their work. service returns the same instance
 * the app is bound to, so tests can inspect it directly.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric, which records started and bound services
 * but runs none: it creates each service once, hands it the intents the app starts it with, gives
 * the bound services' binders to bindService, and tells Robolectric's MediaPlayer how long each
 * placeholder sound in the assets lasts.
 */
final class AppHost
{
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, created on first use and kept for the host's life.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts up across all services, so every startCommand gets a distinct start id.
	 */
	private int startId;

	AppHost()
	{
		// The support library's LocalBroadcastManager outlives a test: start each with a new one,
		// so receivers left by earlier tests' services hear nothing.
		try
		{
			Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
			lbm.setAccessible(true);
			lbm.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		registerAssetMedia();
		// Binding is wired now, before launch, because the activity may bind during setup.
		bindable(AudioService.class, "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.START");
		bindable(AudioCacheService.class, "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START");
	}

	/** bindService with the app's bind intent for that service connects to this host's instance. */
	private void bindable(Class<? extends Service> cls, String action)
	{
		Intent intent = new Intent(action, null, app, cls);
		// onBind is called once here with the app's own bind intent, and its binder is what every
		// matching bindService receives.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service(cls).onBind(intent));
	}

	/** Starts the manifest's launcher activity as Android does, then lets the app settle. */
	ActivityController<Activity> launch(Intent extras) throws Exception
	{
		// Resolved through the package manager, so the activity is whichever one the manifest
		// marks as launcher.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		Intent intent = new Intent(main).setClassName(app, info.activityInfo.name);
		if (extras != null)
			intent.putExtras(extras);
		@SuppressWarnings("unchecked")
		Class<Activity> cls = (Class<Activity>) Class.forName(info.activityInfo.name);
		// setup drives the activity through create, start and resume until it is visible.
		ActivityController<Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		// Runs the service starts and main-thread posts that setup queued.
		pump();
		return controller;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> cls)
	{
		return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
	}

	/** Delivers every started intent to its service and runs what the main thread has due. */
	void pump() throws Exception
	{
		Intent intent;
		// getNextStartedService removes each intent from Robolectric's queue, so intents started
		// during delivery are handled in the same loop.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			// Makes sure the controller exists before the map lookup below.
			service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
			services.get(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
		}
		// idle runs everything already due on the main looper, including AsyncTask results that
		// background threads posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pumps until the condition holds, for at most ten seconds. */
	boolean runUntil(BooleanSupplier condition) throws Exception
	{
		// Sleeps 10 ms between rounds so background threads get time to run. On timeout it returns
		// false rather than throwing, and callers may ignore that result.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
		{
			pump();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** Asset sounds reach MediaPlayer as descriptors into the resource apk: keyed by offset. */
	private void registerAssetMedia()
	{
		// Asset descriptors all point into the same resource file, so the offset is what tells
		// them apart.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		try
		{
			for (String name : app.getResources().getStringArray(R.array.Audio522791_track_files))
			{
				// openFd gives the asset's offset and length within that file, while the stream
				// reads its first bytes.
				try (AssetFileDescriptor afd = app.getAssets().openFd(name); InputStream in = app.getAssets().open(name))
				{
					byte[] header = new byte[44];
					new DataInputStream(in).readFully(header);
					// Bytes 28 to 31 of the header, read as a little-endian int.
					int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
					// The length minus the 44-byte header, turned into ms at byteRate bytes per
					// second: 80044 bytes at 16000 gives 5000. It is computed as a long because
					// getLength is long, and a zero byteRate throws and is wrapped below.
					int duration = (int) ((afd.getLength() - 44) * 1000 / byteRate);
					ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(duration, 0));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure aborts the host's construction.
			throw new IllegalStateException(e);
		}
	}
}
