/*
 * A playlist audio player screen. It builds a track list from bundled resource arrays, or has a
 * playlist manager service load or expand it, and shows it in a RecyclerView. It drives a bound
 * playback service and a bound download cache service, partly by direct calls and partly by start
 * intents. Playback state comes back as local broadcasts that update the seek bar, time labels,
 * play/pause buttons and title, and a Runnable polls the position each second while a track plays.
 * Shuffle and repeat choices are stored in shared preferences and copied onto both the local
 * playlist and the service's playlist. Binding and receiver registration happen in onStart and are
 * undone in onStop.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The same instance handles transport button clicks and the adapter's row click and context menu
 * callbacks. Each context menu entry uses the track index as its item id and the action constant
 * as its group id, so onContextItemSelected can recover both.
 */
public class Audio522791 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
	/**
	 * True when the playlist manager service supplies the playlist, by loading a saved file or
	 * expanding the resource arrays, instead of the playlist being built in onCreate. onRestart
	 * and onStop only do their refresh and save work while it is true, and it survives recreation
	 * through the saved state.
	 */
	private boolean playlistExpandable;

	private static boolean sFirstRun = true;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * These values are used as menu group ids. The first three also serve as runtime permission
	 * request codes, so onRequestPermissionsResult can tell whether the granted permission was for
	 * a ringtone, a notification sound or an alarm sound.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_QUEUE = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_STREAM = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_DELETE = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE = 19;
	/**
	 * Ids for the managed dialog path: showDialog leads to onCreateDialog once and to
	 * onPrepareDialog on every show, and removeDialog discards the dialog so the next showDialog
	 * builds it again.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it before
	 * continuing a pending set-as action.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	/**
	 * The set-as action and track index waiting on a permission answer, with -1 meaning nothing is
	 * pending. Every grant, denial, cancel and permission result resets both to -1, so a stale
	 * index is never reused.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh animation was asked for before the options menu existed.
	 * onCreateOptionsMenu starts the animation once refreshMenuItem has been found, and both
	 * animation methods clear the flag.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only on the
	 * expandable-playlist paths of onCreate and is carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * The last text given to setTrackTitle. Several handlers compare it with the no_track string
	 * to decide whether the current title may be overwritten or cleared.
	 */
	private String statusText;
	private View trackInfoView;
	/**
	 * True from the moment the track info dialog is shown until the user presses OK or cancels it.
	 * It is saved with the instance state, and onCreate uses it to choose a refresh max age of 0
	 * instead of one day.
	 */
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
	 * of the service connection callback or setupPlaylistView runs with both a playlist and a
	 * service consumes it once and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Set only on a fresh launch that did not come from a notification, and cleared once the first
	 * track has been started or the autoplay chance has passed. A recreated activity therefore
	 * never restarts playback by itself.
	 */
	private boolean autoStartPending;
	/**
	 * Holds the source string that came with the last empty stream-metadata result. isNewHtml
	 * compares an item's URI against it, so a live stream whose URI equals this value skips the
	 * URL loader and shows its info at once.
	 */
	volatile String lastBadHtml;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Created lazily by showToast and reused afterwards; only its text changes between messages.
	 */
	private Toast toast = null;
	/**
	 * The position of this class name in the activity_000_classes array, found in onCreate. The
	 * share actions use it to fetch the activity title when a track has nothing to describe.
	 */
	int activityIndex = -1;
	private int toolbarColor;
	/**
	 * Colours for the player controls. iconColor paints active controls and iconTintColor paints
	 * inactive shuffle and repeat states. Both start as white with alpha 0xDF (223 of 255) and are
	 * replaced by applyToolbarTheme.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int iconTintColor = 0xDFFFFFFF;

	/**
	 * serviceBindRequested is set as soon as bindService is called, before the connection arrives.
	 * A second onStart therefore does not bind twice, and onStop unbinds whenever either flag is
	 * set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareIconEnabled = true;

	/**
	 * The item whose info the progress dialog is fetching. onPrepareDialog starts a loader for it.
	 * It is saved as a Parcelable, so after recreation the restored progress dialog starts the
	 * fetch again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info loader. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and each loader callback clears it.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * The track info dialog's contents are kept in fields so that onSaveInstanceState can save
	 * them and onPrepareDialog can refill a recreated dialog view. trackInfoScrollY restores the
	 * dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private AudioService audioService;
	private CacheRefreshTask cacheTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configRetained;
	/**
	 * The display rotation read in onCreate; it stays -1 if the default display is null.
	 */
	private int displayRotation = -1;
	private AudioCacheApi pendingCacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Each run of the wrapped Runnable flips currentTimeView between visible and invisible, which
	 * makes the time label blink. The paused-state handlers start it by posting blinker.runnable
	 * with blinker.interval and setting running. startTimeBlink resets it and forces the label to
	 * stay visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label may not have been looked up yet; setCurrentTimeText assigns it lazily.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Created with the activity, so it is tied to the looper of the thread that builds the
	 * activity. Loader callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Builds the share text. Example: title "Song", artist "Band", album "Live" gives "Song (Band,
	 * Live)"; remote items also get " " and their URI. An item with neither title nor URI gives "".
	 */
	private String getTrackDescription(AudioItem ai)
	{
		String trackDescription = "";
		if (ai != null)
		{
			String trackTitle = ai.title;

			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = ai.artist;
				String trackAlbum = ai.album;
				String trackYear = ai.year;

				boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean haveYear = (trackYear != null && trackYear.length() > 0);

				// The parenthesised part is added only when at least one of artist, album or year
				// is present, with the present parts joined by ", ". For example, a title with
				// only a year gives "Song (1999)", and a title with artist and year gives "Song
				// (Band, 1999)".
				if (haveArtist || haveAlbum || haveYear)
				{
					trackTitle = trackTitle + " (";
					if (haveArtist)
					{
						trackTitle = trackTitle + trackArtist;
						if (haveAlbum)
						{
							trackTitle = trackTitle + ", " + trackAlbum;
							if (haveYear)
								trackTitle = trackTitle + ", " + trackYear;
						}
						else if (haveYear)
							trackTitle = trackTitle + ", " + trackYear;
					}
					else if (haveAlbum)
					{
						trackTitle = trackTitle + trackAlbum;
						if (haveYear)
							trackTitle = trackTitle + ", " + trackYear;
					}
					else if (haveYear)
						trackTitle = trackTitle + trackYear;

					trackTitle = trackTitle + ")";
				}

				// Remote items get their URI appended after a space, so the shared text carries a
				// link to the track.
				if (ai.isRemote())
				{
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";
					trackTitle = trackTitle + ai.uri;
				}

				trackDescription = trackTitle;
			}
			else
			{
				// An untitled item falls back to its raw URI with no parentheses, whether it is
				// remote or not. A null or empty URI leaves the description empty.
				if (ai.uri != null && ai.uri.length() > 0)
					trackDescription = ai.uri;
			}
		}

		// Nothing to describe gives "", which the share actions replace with the activity title.
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * This is the second step of a set-as action; the write-settings step, when needed, comes
	 * before it. The action and track are stored first so that the permission callbacks can finish
	 * the job. With storage write permission already granted, the matching SetRingtoneService
	 * request starts at once and the pending state is cleared.
	 */
	private void requestSetAsPermission(int requestType, int itemIndex)
	{
		pendingRequestCode = requestType;
		pendingItemIndex = itemIndex;

		// Without the permission, the request code passed to requestPermissions is the action
		// constant itself. onRequestPermissionsResult maps that code back to a ringtone type.
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When the platform says an explanation is due, a confirm dialog appears first. Only
			// OK goes on to the system permission prompt; Cancel or backing out clears the pending
			// action.
			if (showPermissionRationale)
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio522791.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}

			// Returning here keeps the pending action and index for the permission callback; the
			// resets below run only on the granted path.
			return;
		}
		else
		{
			// Request types other than the three set-as constants start nothing, but they still
			// clear the pending state below.
			switch (requestType)
			{
				case CONTEXT_MENU_RINGTONE:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_NOTIFICATION:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_ALARM:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to LOAD the saved playlist file, passing maxAge through
	 * the MAX_AGE_MILLISECS extra. onCreate passes one day or 0, and onRestart passes one day. The
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void schedulePlaylistRefresh(long maxAge)
	{
		Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.action.LOAD", null, this,
			Audio522791_PlaylistManager.class);
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio522791_playlist.json");
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called from loader callbacks, so all UI work is posted to the handler. Artist, album and
	 * year are reset to empty here, which hides those sections, unless the caller sets them
	 * before the posted dialog shows.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata md)
	{
		// Loader state is cleared before anything is posted, so a new info request can start even
		// while this result is still waiting on the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing the progress dialog instead of dismissing it makes the next
					// DIALOG_GETTING_TRACK_INFO show build a fresh dialog and cancel listener.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcast = "";
					// With real stream metadata, the title becomes the item title, a blank line
					// and then the stream's own title. The stream-statistics block lists online
					// state (a nonzero status means online), current and unique listeners, peak
					// listeners, maximum listeners and bitrate, one per line.
					if (md != null && md != StreamMetadata.empty())
					{
						String lineSeparator = System.getProperty("line.separator");
						if (md.getTitle().length() > 0)
							trackInfoTitle = item.title + lineSeparator + lineSeparator + md.getTitle();
						else
							trackInfoTitle = item.title;
						shoutcast = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
							+ getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + lineSeparator
							+ getString(R.string.metadata_peak_listeners, md.peakListeners) + lineSeparator
							+ getString(R.string.metadata_max_listeners, md.maxListeners) + lineSeparator
							+ getString(R.string.metadata_bitrate, md.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// An empty string hides the stream-statistics section, because onPrepareDialog
					// shows a section only when its text is non-empty.
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					// A newly fetched result always opens scrolled to the top; only a restored
					// dialog reuses a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * A null URI gives false, so onPrepareDialog shows a live stream without a URI directly with
	 * empty metadata.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint. SHUFFLE keeps the current drawable
	 * and paints it in the active colour. Any other mode falls back to the inactive look and
	 * returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton mi = findViewById(R.id.indicator_shuffle);
		if (mi != null)
		{
			int tint;
			switch (mode)
			{
				case SEQUENTIAL:
					mi.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = iconTintColor;
					break;
				case SHUFFLE:
					tint = iconColor;
					break;
				default:
					mi.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					mi.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			mi.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode goes onto the local playlist and onto the service's playlist, and both are
	 * reshuffled when the mode is SHUFFLE. The mode is then stored under PLAYLIST_MODE, the
	 * indicator is redrawn, and a non-empty message is shown as a toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String shuffleMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// The service may hold a different Playlist object, or none at all, so it is updated
		// separately from the local field.
		Playlist pl = (audioService != null ? audioService.getPlaylist() : null);
		if (pl != null)
		{
			pl.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean useExistingShuffleList = false;
				if (playlist != null && playlist.shuffleOrder != null)
				{
					// The service copies the UI's order when its track list is empty or the same
					// size. For example, 10 local tracks shuffled with 10 service tracks gives the
					// service the same order; with 12 service tracks the service shuffles on its
					// own.
					if (pl.tracks == null || pl.tracks.size() == 0 || playlist.shuffleOrder.size() == pl.tracks.size())
					{
						// Reuse the UI's shuffle order when the service's track list is empty or the same size
						pl.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						useExistingShuffleList = true;
					}
				}

				// This also runs when the local playlist is null or has no shuffle order yet.
				if (!useExistingShuffleList)
					pl.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		// loadShuffleMode reads the stored name back with valueOf, so only enum constant names may
		// be written under this key.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (shuffleMessage != null && shuffleMessage.length() > 0)
			showToast(shuffleMessage);
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain repeat icon, both painted in the active colour by the final
	 * setColorFilter. Any other mode falls back to the inactive look and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView ii = findViewById(R.id.indicator_repeat);
		if (ii != null)
		{
			int tint;
			switch (mode)
			{
				case OFF:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = iconTintColor;
					break;
				case ONE_TRACK:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = iconColor;
					break;
				case ALL_TRACKS:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
					tint = iconColor;
					break;
				default:
					ii.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ii.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			ii.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first, then the local playlist field is set. Either may be absent, and
	 * the stored preference is written regardless, so a later getRepeatMode returns the new mode
	 * even with no playlist loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String repeatMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (repeatMessage != null && repeatMessage.length() > 0)
			showToast(repeatMessage);
	}

	/**
	 * OK and Cancel share one listener, so each caller's listener switches on the button value.
	 * Backing out of the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
			.show();
	}

	/**
	 * The pause button shows only while the service is playing and holds this activity's playlist;
	 * in every other case the play button shows. Both views are looked up lazily and cached in
	 * fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// playing is true but the service holds another activity's playlist, so this still counts
		// as not playing here.
		boolean isCurrentPlaylist = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Null or empty messages are ignored, so callers may pass an optional message straight
	 * through.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A toolbarColor of -1 means no explicit colour: the text colour of the toolbar theme becomes
	 * iconColor, or the previous iconColor stays if no toolbar theme resolves. iconTintColor
	 * starts equal to iconColor and is replaced by the theme's icon tint when a toolbar theme
	 * exists.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		if (toolbarColor == -1)
		{
			// No value provided, try to figure out a good color setting from the theme
			int toolbarThemeId = ThemeUtil.resolveThemeId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				int toolbarTextColor = ThemeUtil.getTextColor(ThemeUtil.obtainTheme(this, toolbarThemeId));
				iconColor = toolbarTextColor;
			}
		}
		else
		{
			iconColor = toolbarColor;
		}

		// Without a toolbar theme, the inactive tint equals the active colour, so shuffle and
		// repeat states look the same.
		iconTintColor = iconColor;

		int toolbarThemeId = ThemeUtil.resolveThemeId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			int iconTint = ThemeUtil.getIconTint(ThemeUtil.obtainTheme(this, toolbarThemeId), iconColor);
			iconTintColor = iconTint;
		}

		// Transport buttons and time labels take iconColor, while the shuffle and repeat
		// indicators take iconTintColor. Any view missing from the layout is skipped.
		ImageView iv = findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(iconColor);

		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(iconColor);

		iv = findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

		iv = findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);

		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(iconColor);
	}

	/**
	 * This is the first step of a set-as action on devices that gate system settings. OK opens the
	 * system write-settings screen for this package with REQUEST_CHANGE_SETTINGS, and
	 * onActivityResult re-checks the permission there before continuing. Cancel or backing out
	 * clears the pending action.
	 */
	private void requestWriteSettingsPermission(int requestType, int itemIndex)
	{
		pendingRequestCode = requestType;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones"));
							startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * Before API 23 there is no per-app write-settings permission, so the result is true. From API
	 * 23 on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
				canWrite = false;
		}

		return canWrite;
	}

	/**
	 * The checks run in this order: mounted external storage, a playlist, a valid index, not a
	 * live stream, and a phone-capable device when a ringtone is requested. Each failure shows a
	 * long toast naming the sound type. When all pass, SetRingtoneService receives the item, the
	 * playlist folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					// Live streams have no file to install, so the toast says why.
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG)
							.show();
					}
					else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// AudioItem goes in as an extra, so it must be Parcelable or Serializable.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(ringtoneType)), Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * A background pass that reconciles the cache records of every playlist track with the files
	 * on disk and, when the audio service is bound, with the player's state. The activity field
	 * must be set before execute. onPostExecute redraws the list only when some record changed and
	 * the task was not cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, Object, Boolean>
	{
		Audio522791 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Becomes true whenever a cache record is edited; that decides whether the adapter is
			// told to redraw.
			boolean dataSetChanged = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// Make sure the cached items are still in the cache, since files might have been removed
				String storageState = Environment.getExternalStorageState();
				boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY
					.equals(storageState));

				// Queued downloads are resubmitted only when DownloadPolicy allows it.
				boolean downloadAllowed = DownloadPolicy.isAllowed();

				// With the audio service bound, playback states are corrected too. Without it, the
				// else branch only checks the files of pinned and downloaded items.
				if (activity.audioService != null)
				{
					boolean playingPlaylist = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
					// When the service plays another playlist, the empty item stands in, and
					// playingItem stays false for every track.
					AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							// URIs are normalised and compared ignoring case, so two spellings of
							// the same address still match the playing track.
							boolean playingItem = (playingPlaylist && item.uri != null && currentItem != null && currentItem.uri != null && AudioItem
								.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri)));

							if (activity.cacheService.hasItemRecord(fromUri))
							{
								CacheItem ci = activity.cacheService.getItem(fromUri);
								// A pinned record whose file is gone, or whose local filename is
								// empty, or whose storage is unavailable, is unpinned.
								if (ci.pinned)
								{
									boolean fileExists = false;
									if (storageAvailable && activity.cacheService != null && ci.localFilename != null && ci.localFilename.length() > 0)
									{
										String localPath = activity.cacheService.getItemPath(fromUri);
										File file = new File(localPath);
										fileExists = file.exists();
									}

									if (!fileExists)
									{
										// File doesn't exist in the cache anymore, so clear the state
										activity.cacheService.setItemPinned(fromUri, false);
										dataSetChanged = true;
									}
								}
								else if (ci.state == CacheItem.State.DOWNLOADED)
								{
									// A downloaded but unpinned record is pinned when its file
									// exists and reset to NONE when it does not. Both paths count
									// as a change.
									boolean fileExists = false;
									if (storageAvailable && activity.cacheService != null && ci.localFilename != null && ci.localFilename.length() > 0)
									{
										String localPath = activity.cacheService.getItemPath(fromUri);
										File file = new File(localPath);
										fileExists = file.exists();
									}

									if (fileExists)
									{
										activity.cacheService.setItemPinned(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemState(fromUri, CacheItem.State.NONE);
									}

									dataSetChanged = true;
								}

								// Re-queueing applies only to downloadable, non-live items and
								// only when the policy allows. A record left PLAYING or STREAMING
								// for a track that is not the service's current track is reset to
								// STOPPED.
								CacheItem.State itemState = ci.state;
								if (downloadAllowed && itemState == CacheItem.State.QUEUED)
								{
									// If we have a cache item for this entry and the download policy is OK, then queue a download for the item
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.queueDownload(item.uri);
									}
								}
								else if ((itemState == CacheItem.State.PLAYING || itemState == CacheItem.State.STREAMING)
									&& (!playingPlaylist || !playingItem))
								{
									// We were playing a track, but now we are not and we should be reset to STOPPED
									activity.cacheService.setItemState(fromUri, CacheItem.State.STOPPED);
									dataSetChanged = true;
								}
							}

							// The service's current track gets STREAMING or PLAYING while it plays
							// and PAUSED while paused. A stopped current track keeps whatever
							// state it had.
							if (playingPlaylist && playingItem)
							{
								// Update the cache state of the track that is playing or paused
								if (activity.audioService.isPlaying())
								{
									activity.cacheService.setItemState(fromUri, activity.audioService.isStreaming() ? CacheItem.State.STREAMING
										: CacheItem.State.PLAYING);
									dataSetChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemState(fromUri, CacheItem.State.PAUSED);
									dataSetChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Service not bound: only pinned and downloaded records are checked against
					// their files.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String fromUri = item.uri;
							if (activity.cacheService.hasItemRecord(fromUri))
							{
								CacheItem ci = activity.cacheService.getItem(fromUri);
								if (ci.pinned)
								{
									boolean fileExists = false;
									if (storageAvailable && activity.cacheService != null && ci.localFilename != null && ci.localFilename.length() > 0)
									{
										String localPath = activity.cacheService.getItemPath(fromUri);
										File file = new File(localPath);
										fileExists = file.exists();
									}

									if (!fileExists)
									{
										// File doesn't exist in the cache anymore, so clear the state
										activity.cacheService.setItemPinned(fromUri, false);
										dataSetChanged = true;
									}
								}
								else if (ci.state == CacheItem.State.DOWNLOADED)
								{
									boolean fileExists = false;
									if (storageAvailable && activity.cacheService != null && ci.localFilename != null && ci.localFilename.length() > 0)
									{
										String localPath = activity.cacheService.getItemPath(fromUri);
										File file = new File(localPath);
										fileExists = file.exists();
									}

									if (fileExists)
									{
										activity.cacheService.setItemPinned(fromUri, true);
									}
									else
									{
										activity.cacheService.setItemState(fromUri, CacheItem.State.NONE);
									}

									dataSetChanged = true;
								}
							}
						}
					}
				}
			}

			return dataSetChanged;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Boolean dataSetChanged)
		{
			// onStop cancels the task, so a finished run after the activity stopped does not touch
			// the adapter.
			if (!isCancelled())
			{
				if (dataSetChanged)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Rows report the tapped index; a negative value such as RecyclerView.NO_POSITION is ignored.
	 */
	@Override
	public void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrackAt(position);
	}

	/**
	 * menuItemId is the track index and becomes the item id of every entry. The group id names the
	 * action, which onContextItemSelected switches on. The ringtone entry appears only on
	 * phone-capable devices, and the track info entry only when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int menuItemId)
	{
		if (playlist != null && playlist.isValidIndex(menuItemId))
		{
			AudioItem item = playlist.getItem(menuItemId);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, menuItemId, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasCellularPhone())
				menu.add(CONTEXT_MENU_RINGTONE, menuItemId, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_NOTIFICATION, menuItemId, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_ALARM, menuItemId, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_SHARE, menuItemId, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio522791_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The parent screen is reachable only when the theme helper reports the material theme for
	 * this activity.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return themeHelper.hasTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * On return from the system write-settings screen, the permission is checked again. If it was
	 * granted and a set-as action is pending, the flow continues to the storage permission step;
	 * otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CHANGE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both values must still be set; a cancel or an earlier result may already have
				// cleared them.
				if (pendingRequestCode != -1 && pendingItemIndex != -1)
				{
					requestSetAsPermission(pendingRequestCode, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the audio service as start intents built from its own action
	 * strings, and do nothing while the service is unbound. Previous and next either drive the
	 * service or only move the local selection. The shuffle and repeat indicators cycle the modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this playlist and a zero paused position before playback is
					// asked for, so it starts from the beginning of the selected track.
					audioService.setPlaylist(playlist);
					audioService.pausedSeekPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist, track index 0 is sent.
					int trackIndex = 0;
					if (playlist != null)
						trackIndex = playlist.getCurrentIndex();
					intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is on this playlist, it changes track. Otherwise only the local
				// current index moves and the list redraws, and no playback starts.
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between just two modes: SEQUENTIAL becomes SHUFFLE, and anything
				// else becomes SEQUENTIAL.
				Playlist.ShuffleMode pm = getShuffleMode();
				if (pm == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step. Other values change nothing.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track index, and the group id selects the action. Items with id -1,
	 * and groups this switch does not know, go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();
		if (menuItemId != -1)
		{
			boolean handled = true;

			switch (item.getGroupId())
			{
				case CONTEXT_MENU_RINGTONE:
					// Each set-as action is checked again against its enable flag. It then runs
					// the write-settings step first when that permission is missing, or goes
					// straight to the storage permission step.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAsPermission(CONTEXT_MENU_RINGTONE, menuItemId);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, menuItemId);
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAsPermission(CONTEXT_MENU_NOTIFICATION, menuItemId);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION, menuItemId);
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
							requestSetAsPermission(CONTEXT_MENU_ALARM, menuItemId);
						else
							requestWriteSettingsPermission(CONTEXT_MENU_ALARM, menuItemId);
					}
					break;
				// Sharing sends plain text through ACTION_SEND. A track with nothing to describe
				// falls back to "listening to" followed by the activity title.
				case CONTEXT_MENU_SHARE:
					if (shareMenuEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem ai = playlist.getItem(menuItemId);
							if (ai != null)
							{
								String trackTitle = getTrackDescription(ai);

								if (trackTitle.length() == 0)
								{
									trackTitle = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
							startActivity(intent);
					}
					break;
				// Both play entries start the selected track the same way.
				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_STREAM:
					playTrackAt(menuItemId);
					break;
				// Download-and-play applies only to downloadable, non-live items. A PLAY intent
				// for AudioService, carrying the track index, playlist id, manager action prefix
				// and optional title, is wrapped in a PendingIntent and handed to the cache, so
				// playback can start once the download completes.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
					if (playlist != null)
					{
						AudioItem ai = playlist.getItem(menuItemId);
						if (ai != null)
						{
							boolean canStream = ai.isDownloadable() && !ai.type.isLiveStream();
							if (canStream)
							{
								// Each PendingIntent gets its own code from RequestCodes.next().
								int requestCode = RequestCodes.next();

								String trackTitle = ai.title;
								Intent startIntent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null, this,
									AudioService.class);
								startIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", menuItemId);
								startIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
								startIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", playlist.id);
								startIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
									Audio522791_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty())
									startIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE", trackTitle);

								// The PLAY intent also carries a PendingIntent that reloads the
								// saved playlist file through the playlist manager.
								Intent loadIntent = Audio522791_PlaylistManager.createLoadIntent(this, "Audio522791_playlist.json");
								PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
								startIntent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
									loadPendingIntent);

								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
								if (pendingIntent != null)
								{
									// With the cache service bound, the download is started by a
									// direct call; otherwise a DOWNLOAD start intent with AUTOPLAY
									// true carries the same PendingIntent.
									if (cacheService != null)
									{
										cacheService.downloadFile(ai.uri, false, true, pendingIntent);
									}
									else
									{
										Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", ai.uri);
										intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
										intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(intent);
									}
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}

					break;
				case CONTEXT_MENU_PAUSE:

					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds. The paused position and the resume flag are
					// cleared first, so the next play starts from the beginning.
					if (audioService != null && playlist != null)
					{
						boolean currentlyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));

						if (currentlyPlaying)
						{
							audioService.pausedSeekPosition = 0;
							audioService.setResumePausedPosition(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_STOP:
					if (audioService != null && playlist != null)
					{
						boolean currentlyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));

						if (currentlyPlaying)
						{
							audioService.pausedSeekPosition = 0;
							audioService.setResumePausedPosition(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Deletes the cached file of the chosen track, by a direct call when the cache
				// service is bound or through a DELETE start intent otherwise.
				case CONTEXT_MENU_DELETE_CACHE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							if (cacheService != null)
								cacheService.deleteCached(audioItem.uri);
							else
							{
								Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// This case needs both services' references to be checked. For the service's
				// current track it rewinds playback to 0 and sets the cached size to 0. For any
				// other track it sets the size to 0 only when the cache service is bound. The list
				// redraws after any change.
				case CONTEXT_MENU_DELETE:
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						boolean currentlyPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId));

						if (currentlyPlaying)
						{
							// Reset the track that is currently playing
							audioService.pausedSeekPosition = 0;
							audioService.setResumePausedPosition(false);
							audioService.seekTo(0);

							if (cacheService != null)
								cacheService.setItemSize(playlist.getTrackUri(menuItemId), 0);
							changed = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getTrackUri(menuItemId), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Cancelling is only sent for tracks whose cache state is QUEUED or DOWNLOADING.
				// The FileDownloader intent names the URI, the current time and the cache file
				// currently open, and is started through the cache service's context.
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							if (cacheService.cache != null && fromUri != null && fromUri.length() > 0)
							{
								CacheItem.State state = cacheService.cache.getState(fromUri);
								if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING)
								{
									Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL", null,
										cacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", fromUri);
									intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
									intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
										cacheService.currentFile);
									cacheService.startService(intent);
								}
							}
						}
					}
					break;
				// Queues a background download without autoplay for downloadable, non-live tracks,
				// by a direct call when bound or through a DOWNLOAD start intent with AUTOPLAY
				// false.
				case CONTEXT_MENU_QUEUE:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (cacheService == null)
							{
								Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
								startService(intent);
							}
							else
								cacheService.queueDownload(audioItem.uri);
						}
					}
					break;
				// Only the item is stored here. Showing the progress dialog triggers
				// onPrepareDialog, which starts the matching loader.
				case CONTEXT_MENU_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(menuItemId);
						if (audioItem != null)
						{
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				default:
					handled = false;
					break;
			}

			if (!handled)
				handled = super.onContextItemSelected(item);

			return handled;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls and list, restores saved dialog and menu state, decides on autoplay,
	 * and then gets a playlist in one of three ways. If the manager is already busy, it waits for
	 * its broadcast; for an expandable playlist, it schedules a load; otherwise it builds the
	 * playlist from the bundled resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be assigned before onStart registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio522791_activity_title);

		{
			// The music controls come from a ViewStub; if inflation returns null, the stub is
			// hidden.
			ViewStub stub = findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.music_controls);
				// With NO_ID, the inflated root keeps the id from its own layout, which later
				// lookups of R.id.music_controls rely on.
				stub.setInflatedId(View.NO_ID);
				View inflated = stub.inflate();

				if (inflated == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
		}

		// All transport buttons and indicators send their clicks to onClick; buttons missing from
		// the layout are skipped.
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton ib = findViewById(R.id.prev);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = findViewById(R.id.next);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = findViewById(R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener(this);

		ib = findViewById(R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the activity index from the strings array property
		if (activityIndex == -1)
		{
			// The full class name is compared with the package name, a dot and each entry. For
			// example, with entries {"Main", "Audio522791"} the index becomes 1. With no match it
			// stays -1.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			activityIndex = -1;
			for (int i = 0; i < classNames.length; i++)
			{
				if (className.equals(prefix + classNames[i]))
				{
					activityIndex = i;
					break;
				}
			}
		}

		boolean trackInfoPending = false;
		// Dialog, title and menu state saved by onSaveInstanceState is read back under the same
		// keys.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A saved pending item means an info fetch was cut short. trackInfoPending then
			// selects a max age of 0 below, like an open info dialog does.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title here keeps status text such as an error message across rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Both autoplay inputs come from the launching intent extras: a track index and a
		// notification flag.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A recreated activity or a launch from a notification never autoplays the first track.
		if (savedInstanceState == null && !fromNotification)
			autoStartPending = true;

		// The manager is already working, so no new request is sent and the playlist arrives by
		// broadcast. On a fresh start the refresh flags are set from whether the playlist is
		// expandable, and the animation runs only while the manager is expanding.
		if (Audio522791_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			if (Audio522791_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Use a one-day max age unless track info is being shown or fetched
				long maxAge = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
				// DateUtils.DAY_IN_MILLIS is 86,400,000 ms. A 0 max age is chosen whenever track
				// info is showing or was being fetched.
				schedulePlaylistRefresh(maxAge);
			}
			else
			{
				// Not expandable: the playlist is built in place from the four resource arrays,
				// with stored shuffle and repeat modes and this class as owner. It is ready
				// immediately, so the list is set up now instead of on a broadcast.
				Playlist.Builder plb = new Playlist.Builder(this);

				plb.id = "Audio522791/playlist_0";

				plb.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				plb.setTracks(resources.getStringArray(R.array.Audio522791_track_files), resources.getStringArray(R.array.Audio522791_track_titles),
					resources.getStringArray(R.array.Audio522791_track_descriptions), resources.getStringArray(R.array.Audio522791_track_types));

				plb.updateMode = Playlist.UpdateMode.AUTOMATIC;

				plb.shuffleMode = getShuffleMode();
				plb.repeatMode = getRepeatMode();

				plb.ownerClassName = getClass().getName();

				// The fixed id is what isSamePlaylist comparisons with the service's playlist
				// depend on; the expandPlaylist builder uses the same id.
				playlist = plb.build();

				setupPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display dp = wm.getDefaultDisplay();
		if (dp != null)
			displayRotation = dp.getRotation();

		// -1 asks applyToolbarTheme to derive the icon colour from the toolbar theme;
		// onToolbarSwatchReady repeats the call once a colour is known.
		applyToolbarTheme(-1);
	}

	/**
	 * The track info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
	 * and onSaveInstanceState reads the scroll offset from. The progress dialog's cancel listener
	 * stops the running loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is inflated once per dialog build; removeDialog makes the next show
				// inflate a fresh one.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the loader and clears the pending item.
				// Without a running task, nothing is cleared and the dialog simply closes.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share action is pinned to the toolbar with its icon, or removed when share icons are
	 * disabled. The refresh item is kept only when needRefreshAction is set, and any deferred
	 * refresh animation starts once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareIconEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// This is the base class's three-argument overload, which receives the inflater and menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * The service reference is dropped here, but unbinding already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items that this switch does not fully handle go on to the base class. The shuffle items
	 * leave handled false after changing the mode, and the repeat items do so when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved before the manager rebuilds the list, so
			// setupPlaylistView can restore it when PLAYLIST_EXPANDED arrives.
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				// Share text priority: the service's now-playing text when it is prepared and the
				// text is not the no_track string, plus the URI for remote items; then the local
				// playlist's current track description; then "listening to" with the activity
				// title.
				String trackTitle = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						trackTitle = getString(R.string.listening_to, nowPlaying);

					AudioItem ai = audioService.getCurrentItem();
					if (ai != null && ai.isRemote())
					{
						if (trackTitle.length() > 0)
							trackTitle = trackTitle + " ";
						trackTitle = trackTitle + ai.uri;
					}
				}
				else if (playlist != null)
				{
					// An index of -1 means no track is selected, so the text stays empty and the
					// activity title fallback applies.
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						trackTitle = getTrackDescription(audioItem);
					}
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, trackTitle);

				startActivity(share);
				break;
			// The mode is changed first, and handled stays false, so the base class also receives
			// the item.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// The repeat items need a playlist; without one they go to the base class and the mode
			// is left unchanged.
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * The first fully visible row, the playlist's player state and its current index are written
	 * to the activity's preferences each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScrollPosition();

		configRetained = false;
	}

	/**
	 * The track info dialog is refilled from the trackInfo fields on every show. For the progress
	 * dialog, the matching loader is started, and its callback later replaces the progress dialog
	 * with the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// A dialog restored while showingTrackInfo is false, or before any view was
				// inflated, is left as it is.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv = trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// A null or empty title shows the track_has_no_title string.
						String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
						tv.setText(title);
					}

					// Each of the five sections (artist, album, year, stream statistics,
					// description) follows the same rule. Its heading, divider and text are
					// visible only when its text is non-empty, and fully gone otherwise, so empty
					// sections take no space.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView descriptionView = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoArtist);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					descriptionView = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoAlbum);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					descriptionView = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoYear);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					descriptionView = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoShoutcast);
							descriptionView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					descriptionView = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (descriptionView != null)
						{
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so that it runs after the text has been laid
							// out; scrolling earlier would be limited to the old content height.
							if (scrollView != null)
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (descriptionView != null)
							descriptionView.setVisibility(View.GONE);
					}
				}
				break;

			// Live streams use the URL loader unless their URI matches lastBadHtml, in which case
			// the info shows at once with empty metadata. Other items use the asset or file
			// loader. With no pending item, the progress dialog is removed.
			case DIALOG_GETTING_TRACK_INFO:
				AudioItem pendingItem = pendingTrackItem;
				if (pendingItem != null)
				{
					if (pendingItem.type.isLiveStream())
					{
						boolean loadPageInfo = isNewHtml(pendingItem.uri);
						if (loadPageInfo)
						{
							UrlInfoLoader.Callback callback = new UrlInfoLoader.Callback()
							{
								@Override
								public void onComplete(final AudioItem item, final String url)
								{
									trackInfoTask = null;
									pendingTrackItem = null;
									lastBadHtml = null;

									showTrackInfo(item, StreamMetadata.empty());
								}

								@Override
								public void onUrlInfoLoaded(final AudioItem item, final String url, final StreamMetadata md, final String source)
								{
									trackInfoTask = null;
									// An empty metadata result remembers its source in
									// lastBadHtml, and a real result clears it.
									pendingTrackItem = null;

									if (md == StreamMetadata.empty())
										lastBadHtml = source;
									else
										lastBadHtml = null;

									showTrackInfo(item, md);
								}
							};

							UrlInfoLoader task = new UrlInfoLoader(pendingItem, callback);
							trackInfoTask = task;

							task.execute(pendingItem.uri);
						}
						else
						{
							// The repeated stream skips the network and shows the item's own title
							// and description.
							showTrackInfo(pendingItem, StreamMetadata.empty());
						}
					}
					else
					{
						// Artist, album and year are read from the retriever after showTrackInfo
						// has cleared them. The dialog appears from a posted Runnable, so these
						// values are already set when onPrepareDialog reads them.
						FileInfoLoader.Callback callback = new FileInfoLoader.Callback()
						{
							@Override
							public void onComplete(final AudioItem audioItem, final String audioFileName)
							{
								trackInfoTask = null;
								pendingTrackItem = null;

								showTrackInfo(audioItem, null);
							}

							@Override
							public void onMetadataLoaded(final AudioItem audioItem, final String audioFileName, final MediaMetadataRetriever mm)
							{
								trackInfoTask = null;
								pendingTrackItem = null;

								showTrackInfo(audioItem, null);
								trackInfoArtist = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
								trackInfoAlbum = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
								trackInfoYear = mm.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
							}
						};

						// Asset tracks are opened through AssetFileDescriptor, with the playlist
						// folder as a path prefix when one is set. For example, folder "sounds"
						// and URI "a.mp3" open "sounds/a.mp3".
						if (pendingItem.isAsset())
						{
							AssetInfoLoader task = new AssetInfoLoader(pendingItem, callback);
							trackInfoTask = task;

							try
							{
								String assetPath = pendingItem.uri;
								String assetFolder = playlist.folder;
								if (assetFolder != null && !"".equals(assetFolder))
								{
									assetPath = assetFolder + "/" + assetPath;
								}

								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							}
							catch (IOException e)
							{
								// When the asset cannot be opened, the loader state is cleared and
								// only the progress dialog is removed; no info dialog appears.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							FileInfoLoader task = new FileInfoLoader(pendingItem, callback);
							trackInfoTask = task;

							task.execute(pendingItem.uri);
						}
					}
				}
				else
				{
					// Nothing to fetch, for example a restored progress dialog without a saved
					// item, so the dialog is removed on the next handler turn.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}

						});
					}
				}
				break;
		}
	}

	/**
	 * Before the menu shows, the submenu entries for the current shuffle and repeat modes are
	 * checked. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem smi = menu.findItem(R.id.shuffle_mode);
		if (smi != null)
		{
			SubMenu sub = smi.getSubMenu();
			if (sub != null)
			{
				Playlist.ShuffleMode pm = getShuffleMode();
				int menuItemId;
				if (pm == Playlist.ShuffleMode.SEQUENTIAL)
					menuItemId = R.id.shuffle_mode_off;
				else
					menuItemId = R.id.shuffle_mode_on;

				MenuItem mi = sub.findItem(menuItemId);
				if (mi != null)
				{
					mi.setChecked(true);
				}

			}
		}

		smi = menu.findItem(R.id.repeat_mode);
		if (smi != null)
		{
			SubMenu sub = smi.getSubMenu();
			if (sub != null)
			{
				int menuItemId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem mi = sub.findItem(menuItemId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the set-as actions. A grant starts SetRingtoneService for the
	 * stored track index, a denial does nothing, and other codes go to the base class. The pending
	 * action is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_RINGTONE:
				{
					// An empty grantResults array, which the platform can deliver when a request
					// is interrupted, counts as a denial.
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * On return to the screen, an expandable playlist is brought up to date. If the manager's
	 * status is EXPANDED the resource arrays are expanded again; if it is SAVED a load with a
	 * one-day max age is scheduled; other statuses change nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus ps = Audio522791_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (ps == PlaylistStatus.SAVED)
			{
				schedulePlaylistRefresh(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * The flag is set just before a configuration change retains state, and onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Every key written here is read back in onCreate, so renaming one here requires renaming it
	 * there too, including LastBad7Html.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is captured only while it is showing; otherwise the last
		// stored offset is saved.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers, each at most once per start,
	 * and then redraws the player from the service's current state. Everything set up here is
	 * undone in onStop.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// The preferred player type is read each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running. The audio service arrives
			// in playerConnection and the cache service in cacheConnection.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receiving STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
		// ERROR drives the player controls while the screen is started.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Runs before the services connect, so it first shows the stopped "no track" state; the
		// connection callbacks refresh again.
		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds both services, unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Skipping the save while the manager works avoids racing its own save of the expanded
		// playlist.
		if (playlistExpandable && !Audio522791_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet, so the
		// pending connection is released too.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound || cacheBindRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing seekBar also stops progressUpdater, which reposts only while seekBar is
		// non-null. Clearing trackTitleView makes the next setTrackTitle look the view up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A swatch colour, when one is given, repaints the music controls bar. The icons are then
	 * coloured from toolbarColor, with -1 meaning derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;

			LinearLayout ll = findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(this.toolbarColor);
		}

		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The stored preference wins. loadRepeatMode returns OFF when nothing is stored, so the
	 * playlist, service and OFF fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else
			{
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the stored preference, then the playlist, then the service,
	 * then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		// A stored name that is not a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

		return shuffleMode;
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED replace the local playlist and
	 * sync it into the service. NOT_LOADED falls back to expanding the resource arrays. ERROR with
	 * ERROR_EXPANDING stops the refresh animation. SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// True when the service exists and either holds no playlist or holds the same
				// playlist as before. For example, a service still on another activity's playlist
				// gives false, so its playback is not taken over.
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// The modes are read before the playlist is replaced, so the user's stored choices
				// override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands its result over as its current playlist; a null result leaves
				// everything unchanged.
				Playlist loaded = Audio522791_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is saved back through the manager.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.pausedSeekPosition = 0;
					}
					refreshPlayerUi();
					// When the service is paused on this playlist, the time label starts blinking,
					// just as a Paused broadcast would make it.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						if (blinker != null && !blinker.running)
						{
							blinker.handler.postDelayed(blinker.runnable, blinker.interval);
							blinker.running = true;
						}
					}
				}
				return;
			}

			// No usable saved file, so the playlist is rebuilt from the resource arrays.
			if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			// Same adoption steps as LOADED, without the save, since expandPlaylist already asks
			// the manager to save after expanding. The animation stops even when no playlist came
			// back.
			if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio522791_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.pausedSeekPosition = 0;
					}
					refreshPlayerUi();
				}
				stopRefreshAnimation();
				return;
			}

			// Only the ERROR action gets past this test. Its STATUS extra is parsed with valueOf,
			// and only ERROR_EXPANDING needs handling.
			if (!"com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to the label used in toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSetAsLabel(int ringtoneType)
	{
		int resourceId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resourceId);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist, so another
	 * screen's playback never changes these controls. State changes update the controls and redraw
	 * the list, position changes move the seek bar, and now-playing and error texts become the
	 * title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
				// The STATE extra must hold an AudioService.State constant name, because valueOf
				// throws on anything else.
				AudioService.State state = AudioService.State.valueOf(status);
				switch (state)
				{
					// Stopped resets the seek bar and time to zero, shows the play button and
					// stops the blink. The title is cleared unless it already shows the no_track
					// string.
					case Stopped:

						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTimeBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Preparing already counts as playing for the buttons, so pause shows while
					// the stream buffers.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						startTimeBlink();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						startTimeBlink();
						break;
					// Paused starts the blinking time label, and only if the blinker is not
					// already running.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null && !blinker.running)
						{
							blinker.handler.postDelayed(blinker.runnable, blinker.interval);
							blinker.running = true;
						}
						break;
					default:
						break;
				}

				// Rows show per-track play state, so every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates arrive only while seekBar is set, that is between
				// refreshPlayerUi and onStop.
				if (seekBar != null)
				{
					int seekPos = intent.getIntExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the service is stopped becomes "", unless the title already shows no_track.
				String nowPlaying = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");

				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}

				setTrackTitle(nowPlaying);
			}
			else if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title; a broadcast without a message changes
				// nothing.
				String message = intent.getStringExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * The view is looked up once and cached; a missing view makes this a no-op.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Only fully mounted storage counts; read-only storage cannot receive the copied sound file.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Hands the loaded playlist to the audio service, keeping the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service holds no playlist, the new one is handed over directly. Otherwise the
		// handover happens only when the service's playlist matches the local one or the new one,
		// and the service's current track is then carried over by index.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.initialize();
				// same stays true when the service holds the very same object, or when all ten
				// listed fields are equal to the local playlist's.
				Playlist current = playlist;
				boolean same = true;
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!ObjectUtil.equal(servicePlaylist.name, current.name) || !ObjectUtil.equal(servicePlaylist.id, current.id)
							|| !ObjectUtil.equal(servicePlaylist.ownerClassName, current.ownerClassName)
							|| !ObjectUtil.equal(servicePlaylist.folder, current.folder)
							|| !ObjectUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode)
							|| !ObjectUtil.equal(servicePlaylist.updateMode, current.updateMode)
							|| !ObjectUtil.equal(servicePlaylist.repeatMode, current.repeatMode)
							|| !ObjectUtil.equal(servicePlaylist.source, current.source)
							|| !ObjectUtil.equal(servicePlaylist.tracks, current.tracks)
							|| !ObjectUtil.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							same = false;
						}
					}
					else
					{
						same = false;
					}
				}

				// When neither comparison matches, the service is on another playlist and is left
				// untouched.
				if (same || servicePlaylist.isSamePlaylist(newPlaylist))
				{
					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only when it still points at the item
					// the service is playing; otherwise the item is searched for in the new
					// playlist.
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null)
						{
							if (newPlaylist.tracks != null)
							{
								int size = newPlaylist.tracks.size();
								// The first search uses AudioItem equality. If that finds nothing,
								// the second compares URIs ignoring case. For example, a current
								// URI of "A.mp3" matches a track stored as "a.mp3".
								for (int n = 0; n < size; n++)
								{
									if (currentItem.equals(newPlaylist.tracks.get(n)))
									{
										index = n;
										break;
									}
								}
							}

							if (index == -1)
							{
								String currentUri = currentItem.uri;
								if (newPlaylist.tracks != null && currentUri != null)
								{
									int size = newPlaylist.tracks.size();
									for (int n = 0; n < size; n++)
									{
										if (currentUri.equalsIgnoreCase(newPlaylist.tracks.get(n).uri))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// An index that is still -1 or out of range leaves the new playlist's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				else
					return;

				// The new playlist records the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.pausedSeekPosition = 0;
		}
	}

	/**
	 * On connection, the player UI is refreshed and the playlist is reconciled with the service.
	 * Any autoplay request from the launch is then served here, for the case where the playlist
	 * existed before the service connected.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			// The service is obtained through the binder's reference, which can yield null; the
			// code below checks for that.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();

			serviceBound = true;

			refreshPlayerUi();

			// A service already paused on this playlist makes the time label blink straight away.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				if (audioService.getState() == AudioService.State.Paused)
				{
					if (blinker != null && !blinker.running)
					{
						blinker.handler.postDelayed(blinker.runnable, blinker.interval);
						blinker.running = true;
					}
				}
			}

			// Read the current playlist from the service, or hand ours to it when it has none
			if (playlist != null && audioService != null)
			{
				Playlist readPlaylist = audioService.getPlaylist();
				// When the service holds the same non-empty playlist, its object is adopted so the
				// list and the service share one current index. When the service's playlist is
				// missing or empty, ours is handed to it.
				if (readPlaylist != null && readPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(readPlaylist))
					{
						playlist = readPlaylist;
						audioService.pausedSeekPosition = 0;
						audioService.setResumePausedPosition(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(readPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.pausedSeekPosition = 0;
					audioService.setResumePausedPosition(false);
				}

				// An explicit track from the intent wins over the first-track autostart, and both
				// are consumed here.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if (autoStartPending)
				{
					playTrackAt(0);
					autoStartPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// audioService stays assigned after a disconnect; only the bound flag changes.
		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Makes "audio_cache.dat" the cache service's active file, saving and closing any other
		// open file first. It then merges this activity's own cache file into it and starts a
		// CacheRefreshTask.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder)
		{
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheBound = true;

			// Open the shared audio cache, saving any other cache that is currently open
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0)
			{
				// Three cases: a cache open on no file switches with true; a cache open on another
				// file is saved and closed, then switched with false; no cache at all switches
				// with false. A cache already on this file is left alone.
				if (cacheService.cache != null)
				{
					if (!cacheFilename.equals(cacheService.currentFile))
					{
						if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0)
						{
							cacheService.setActiveFile(cacheFilename, true);
						}
						else
						{
							cacheService.saveToCache(cacheService.currentFile);
							cacheService.closeCache(cacheService.currentFile);
							cacheService.setActiveFile(cacheFilename, false);
						}
					}
				}
				else
				{
					cacheService.setActiveFile(cacheFilename, false);
				}
			}

			// Merge this activity's own cache file into the shared cache
			String activityCacheFilename = "Audio522791_cache.dat";
			// The merge is skipped when the file was marked not found before or is already the
			// active file. MERGE_AND_DELETE asks the loader to remove the per-activity file after
			// merging it.
			if (activityCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, activityCacheFilename)
				&& !activityCacheFilename.equals(cacheService.currentFile))
			{
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", activityCacheFilename);
				intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}

			// A new task is created on every connection, and onStop cancels it.
			cacheTask = new CacheRefreshTask();
			cacheTask.activity = Audio522791.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			pendingCacheBinding = null;
		}
	};

	/**
	 * True whenever the service holds this activity's playlist, whether playing, paused or
	 * stopped; the name does not require active playback.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears the field. When the
	 * service is missing or on another playlist, the controls show a stopped "no track" state.
	 * Otherwise they show the service's position, duration and title, and the one-second updater
	 * is restarted.
	 */
	private void refreshPlayerUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);

				// The service's position and duration are read only after it is prepared; an
				// unprepared track shows progress 0.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when there is no view yet, no status text, or the
					// no_track string, so an error or status message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					// A position of -1 means unknown, so the bar shows 0 and the label "0:00".
					int position = audioService.getPosition();
					String progressText = "0:00";
					if (position != -1)
					{
						seekBar.setProgress(position);
						progressText = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}

					setCurrentTimeText(progressText);

					int duration = audioService.getDuration();
					String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(durationText);

					// The one-second updater is started only while playing and reposts itself only
					// while playing. A pending run is removed first, so repeated refreshes keep one
					// updater instead of starting another each time.
					if (audioService.isPlaying())
					{
						seekBar.removeCallbacks(progressUpdater);
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
				else
					seekBar.setProgress(0);

				// The listener is reinstalled on each refresh. Only user drags seek, and only
				// while the service holds this playlist; the time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons follow the service's playing state, not its prepared state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each run copies the service's position to the seek bar and label, then reposts itself one
	 * second later while the service is still playing. A null service or a cleared seekBar ends
	 * the chain.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				// A position of -1 is passed to setProgress, which clamps it to the bar's minimum;
				// the label shows "0:00".
				int pos = audioService.getPosition();
				if (pos != -1)
				{
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
			}
		}
	};

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Selects the track locally, then asks the service to play it. The item is looked up through
	 * the adapter, so the index must be within the adapter's range; an index out of range, or no
	 * bound service, leaves playback unchanged.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem ai = null;
		if (adapter != null)
			ai = adapter.getItem(trackIndex);

		// The service gets this playlist with a cleared paused position, so playback starts at the
		// beginning of the requested index.
		if (ai != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.pausedSeekPosition = 0;
			audioService.setResumePausedPosition(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// If the service has not connected yet, the same intent is also bound. The connection
			// callback then refreshes the UI, so this call returns early.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlayerUi();
		}
	}

	/**
	 * The blinker is reset and the label forced visible. This does nothing until
	 * setCurrentTimeText or the blinker has looked up currentTimeView.
	 */
	private void startTimeBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so later title checks see the latest
	 * text.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the four resource arrays and to save
	 * it after expanding. PLAYLIST_EXPANDED then delivers the result to PlaylistManagerReceiver,
	 * and the refresh animation runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio522791_PlaylistManager.class);

		// The builder carries only the id, update mode, stored modes and owner. It becomes the
		// manager's current playlist before the EXPAND intent is sent.
		Playlist.Builder plb = new Playlist.Builder(this);

		plb.id = "Audio522791/playlist_0";

		plb.updateMode = Playlist.UpdateMode.AUTOMATIC;

		plb.shuffleMode = getShuffleMode();
		plb.repeatMode = getRepeatMode();

		plb.ownerClassName = getClass().getName();

		Audio522791_PlaylistManager.setCurrentPlaylist(plb.build());

		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522791_track_files);
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522791_track_titles);
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio522791_track_descriptions);
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio522791_track_types);
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio522791_playlist.json");
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// Uses the application context, so the request does not depend on this activity staying
		// alive.
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. Once both a playlist and the service exist, it serves a pending autoplay
	 * request; without the service, the request waits for the connection callback.
	 */
	private void setupPlaylistView()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist);

			recyclerView.setAdapter(pa);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				// Only play the track when the player is stopped, or paused on another playlist
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean playTrack = false;
				// A track plays only when the service is stopped, or paused on another playlist.
				// For example, AutoPlayTrack 3 while the service is paused on this playlist plays
				// nothing, yet the request is still consumed.
				if (audioService.isStopped())
					playTrack = true;
				else if (audioService.isPaused())
					playTrack = !playingCurrentPlaylist;

				if (playTrack)
				{
					playTrackAt(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoStartPending)
			{
				// Only play the track when the player is stopped, or paused on another playlist
				boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				boolean playTrack = false;
				if (audioService.isStopped())
					playTrack = true;
				else if (audioService.isPaused())
					playTrack = !playingCurrentPlaylist;

				if (playTrack)
				{
					playTrackAt(0);
				}
			}
			else
			{
				// No autoplay request is pending, so autoStartPending needs no reset.
				return;
			}

			// Reached after either request has been considered, whether or not a track started.
			autoStartPending = false;
		}
	}

	/**
	 * A fixed-name preferences file holding REPEAT_MODE and PLAYLIST_MODE. The scroll row uses
	 * getPreferences, which is per activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Jumps to the stored row, or to row 0 when none has been saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example in an empty list, so row 0 is stored.
			if (listIndex == -1)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no phone. A missing TelephonyManager is treated as a phone,
	 * so the ringtone option stays available.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();

			if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
				return false;
		}

		return true;
	}

	/**
	 * The intent carries only the file name; the playlist to save goes to the manager through
	 * setCurrentPlaylist just before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.Audio522791.PlaylistManager.action.SAVE", null, this,
			Audio522791_PlaylistManager.class);
		intent.putExtra("com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME", "Audio522791_playlist.json");
		Audio522791_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. Before the options menu
	 * exists, it only sets startProgressWhenReady, and onCreateOptionsMenu starts the animation
	 * later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}

	}

	/**
	 * Collapses the action view if the item exists, and always clears the deferred flag so a later
	 * menu build does not restart the animation.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}
}
