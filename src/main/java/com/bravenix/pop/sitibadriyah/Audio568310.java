/*
 * Shows one audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. onCreate either builds the playlist from resource arrays or asks
 * Audio568310_PlaylistManager to load or expand it; the result arrives as a local broadcast to
 * PlaylistManagerReceiver, which replaces the playlist field, hands it to the audio service and
 * redraws the list. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters, so each start is matched by one
 * stop. AudioServiceReceiver turns playback broadcasts into seek bar, time and title updates, and
 * CacheSyncTask reconciles cache states off the main thread. Row context menus set ringtones
 * through a permission flow, share text, manage downloads and open a track info dialog filled by
 * loader tasks.
 */
package com.bravenix.pop.sitibadriyah;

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
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements the click listener for the control buttons and the two TrackListAdapter callbacks, so
 * row taps and row context menus come back to this activity; the adapter is built with this
 * activity passed in for all three roles.
 */
public class Audio568310
		extends AndromoActivity
		implements	View.OnClickListener,
					TrackListAdapter.TrackClickListener,
					TrackListAdapter.TrackContextMenuListener {

	//
	// Inner classes
	//

	/**
	 * Background task to keep the complete playlist synchronized with
	 * the audio cache manager.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * service fields through it from a background thread.
		 */
		Audio568310 activity;

		/**
		 * Walks every playlist item and fixes cache entries whose recorded state no longer matches
		 * the disk or the player, returning true when at least one entry was rewritten so
		 * onPostExecute redraws the list. With a bound audio service it also reconciles playing
		 * states; without one only the disk checks run. A cancel request stops the walk at the
		 * next item.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				final String mediaState = Environment.getExternalStorageState();
				// Read-only media counts as mounted because only existence of the file is checked;
				// when storage is absent isOnDisk stays false, so retained items lose their
				// finalized flag and downloaded items fall back to NONE.
				final boolean mounted = Environment.MEDIA_MOUNTED.equals(mediaState) ||
										Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
				boolean wifi = ConnectivityUtil.isOnWifi();
				if (activity.audioService != null) {
					// Compares the screen's playlist with the one the service holds; when they
					// differ, any PLAYING or STREAMING entry found here is marked STOPPED because
					// this screen's list is not the one playing.
					boolean sameplaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is active the current item is never consulted: both
					// later uses of isCurrentItem also require sameplaylist.
					AudioItem currentItem = (sameplaylist) ? activity.audioService.getCurrentItem()
														 : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) { break; }
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String url = item.source;
						boolean isCurrentItem = ((currentItem != null) &&
												 (item.source != null) &&
												 (currentItem.source != null) &&
												 (AudioItem.normalizeUri(item.source)
													.equalsIgnoreCase(AudioItem.normalizeUri(currentItem.source))));
						// Untracked URLs skip the disk and state checks, but the current-item
						// block below still writes a status for them.
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A retained entry whose file has vanished is unfinalized; one still
							// on disk is left untouched and does not set changed.
							if (cacheItem.retained) {
								boolean isOnDisk = false;
								if (mounted) {
									isOnDisk = activity.isCachedFileOnDisk(cacheItem.path);
								}
								if (! isOnDisk) {
									activity.cacheService.setItemFinalized(url, false);
									changed = true;
								}

							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isOnDisk = false;
								if (mounted) {
									isOnDisk = activity.isCachedFileOnDisk(cacheItem.path);
								}
								if (isOnDisk) {
									activity.cacheService.setItemFinalized(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// On Wi-Fi, queued entries for non-live items with a stream are handed
							// back to queueDownload; off Wi-Fi they stay queued. The else branch
							// only runs when this first test fails, so a QUEUED entry is never
							// considered for STOPPED.
							if ((wifi) && (state == CacheItem.CacheState.QUEUED)) {
								if (item.hasStream() && (! item.streamType.isLive())) {
									// Try to resume queue for tracked downloads
									activity.cacheService.queueDownload(item.source);
								}
							} else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
									   ((! sameplaylist) || (! isCurrentItem))) {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The row of the track the service holds gets STREAMING, PLAYING or PAUSED
						// from the service; when the service is neither playing nor paused,
						// continue skips the write so the entry keeps whatever state the code
						// above left.
						if (sameplaylist && isCurrentItem) {
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								status = (activity.audioService.isStreaming())
										? CacheItem.CacheState.STREAMING
										: CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.cacheService.setItemStatus(url, status);
							changed = true;
						}
					}
				} else {
					// Same disk reconciliation as the branch above, without any playback state
					// handling because no service can be asked.
					final int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) { break; }
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) { continue; }
						String url = item.source;
						if (activity.cacheService.isTracked(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.retained) {
								boolean isOnDisk = false;
								if (mounted) {
									isOnDisk = activity.isCachedFileOnDisk(cacheItem.path);
								}
								if (! isOnDisk) {
									activity.cacheService.setItemFinalized(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean isOnDisk = false;
								if (mounted) {
									isOnDisk = activity.isCachedFileOnDisk(cacheItem.path);
								}
								if (isOnDisk) {
									activity.cacheService.setItemFinalized(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			if (! isCancelled()) {
				if (changed && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives updates from the audio playback service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.bravenix.pop.sitibadriyah.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.STATE");
				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on any other name and on null.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting: show its title, show the pause button, stop the
					// blink and rewind the seek bar and time label to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						resetProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						// seekBar is looked up again because onStop and refreshPlaybackUi can
						// leave the field null or stale.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						resetProgressBlink();
						// The title is blanked unless it already reads the no_track text, which is
						// kept.
						if ((statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackUi resets the seek bar range, times and listener from the
						// service before the buttons are switched.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						resetProgressBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// Paused makes the current time label blink until a later state calls
						// resetProgressBlink.
						startProgressBlink();
						break;

					default:
						break;
				}
				// Every state broadcast rebinds all rows so their playing marks follow the new
				// state; recyclerView is assumed set, as onCreate assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.bravenix.pop.sitibadriyah.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position arrives in the same units as the seek bar maximum, which
					// refreshPlaybackUi sets from getDuration.
					int position = intent.getIntExtra("com.bravenix.pop.sitibadriyah.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.bravenix.pop.sitibadriyah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and the title is not
				// the no_track text; a null or empty text becomes the no_track text.
				if ((text != null) && (text.length() != 0)) {
					if ((audioService != null) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (! statusText.equals(getString(R.string.no_track)))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);

			} else if ("com.bravenix.pop.sitibadriyah.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.bravenix.pop.sitibadriyah.broadcast.ERROR".equals(action)) {
				// Errors replace the track title; a broadcast without a message leaves the title
				// as is.
				String error = intent.getStringExtra("com.bravenix.pop.sitibadriyah.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.pop.sitibadriyah.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.bravenix.pop.sitibadriyah.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests this activity
	 * starts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist at all or holds this same playlist, in which case the new list
				// is handed over below.
				boolean wasplaying = (audioService != null) &&
									 ((audioService.getPlaylist() == null) ||
									  (audioService.getPlaylist().isSamePlaylist(playlist)));
				// Captured before the swap so the loaded list takes the user's current modes
				// rather than the ones stored in the file.
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist newlist = Audio568310_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
						playlist = newlist;
						playlist.repeatMode = repeat_mode;
						playlist.shuffleMode = shuffle_mode;
						// syncPlaylistWithService runs before the view refresh so the new list
						// already carries the service's current index and playback state when rows
						// bind.
						syncPlaylistWithService(playlist);
						refreshPlaylistView();
						updateShuffleIndicator(getShuffleMode());
						updateRepeatIndicator(getRepeatMode());
						// A loaded list is written back through the manager; the expand branch
						// below skips this because its request already asks for saving after
						// expanding.
						savePlaylist();
						if (wasplaying) {
							audioService.setPlaylist(playlist);
							// setPlaylist is called again here even though syncPlaylistWithService
							// may already have passed the list, and startIndex is reset to 0 each
							// time.
							audioService.startIndex = 0;
						}
						refreshPlaybackUi();
						if (audioService != null) {
							if ((isPlayingThisPlaylist()) &&
								(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
								startProgressBlink();
							}
						}
				}

			} else if ("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing could be loaded, the list is rebuilt from the resource arrays
				// through an expand request, whose reply lands in the branch below.
				expandPlaylist();

			} else if ("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasplaying = (audioService != null) &&
						 ((audioService.getPlaylist() == null) ||
						  (audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeat_mode = getRepeatMode();
				Playlist.ShuffleMode shuffle_mode = getShuffleMode();
				Playlist newlist = Audio568310_PlaylistManager.getCurrentPlaylist();
				if (newlist != null) {
					playlist = newlist;
					playlist.repeatMode = repeat_mode;
					playlist.shuffleMode = shuffle_mode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasplaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when getCurrentPlaylist returned null, so the refresh spinner started
				// by expandPlaylist is collapsed on every expand reply.
				stopRefreshProgress();

			} else if ("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.STATUS");
				if (code != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, collapsing the refresh spinner.
					switch (PlaylistStatus.valueOf(code)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}


	//
	// Static members
	//

	private static String getEventPrefix() {
		// Lowercasing the literal gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private static boolean enabled = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the current theme is the material
	 * one.
	 */
	private static AndromoActivity.ThemeHelper helper = new AndromoActivity.ThemeHelper();

	/**
	 * Ids for the legacy showDialog mechanism; onCreateDialog and onPrepareDialog switch on them.
	 */
	protected static final int	DIALOG_TRACK_INFO				= 2,
								DIALOG_TRACK_PROGRESS			= 3;

	/**
	 * Context menu group ids; each menu item's id is the track index, so onContextItemSelected
	 * reads the action from the group and the track from the item id. It also switches on group
	 * ids 11 to 19 written as literals.
	 */
	protected static final int	MENU_RINGTONE		= 1,
								MENU_NOTIFICATION	= 2,
								MENU_ALARM			= 3,
								MENU_SHARE			= 4,
								MENU_TRACKS_INFO	= 6;

	/**
	 * Each value serves both as the sound type passed to setSoundFromTrack and as the request code
	 * of requestPermissions, so onRequestPermissionsResult maps the code straight back to the
	 * sound type.
	 */
	protected static final int	PERMISSIONS_REQUEST_RINGTONE		= 1,
								PERMISSIONS_REQUEST_NOTIFICATION	= 2,
								PERMISSIONS_REQUEST_ALARM			= 3;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;


	//
	// Protected members
	//
	int activityIndex = -1;

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio568310_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return helper.hasTheme(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	//
	// Private members
	//

	private int pendingPermissionType = -1,
				pendingPermissionTrack = -1;

	/**
	 * Reloaded from PodcastPreferences in every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one
	 * already showing.
	 */
	private Toast toast = null;

	private int defaultIconColor = 0xDFFFFFFF;
	private int activeIconColor = 0xDFFFFFFF;
	private int toolbarColor;

	View trackInfoView;
	Dialog trackInfoDialog;
	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied by
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	String trackInfoTitle,
		   trackInfoAlbum,
		   trackInfoArtist,
		   trackInfoYear,
		   trackInfoShoutcast,
		   trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved as a Parcelable so the progress dialog can restart
	 * the fetch after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Loader currently fetching track info; cancelled by the progress dialog's cancel listener and
	 * in onDestroy.
	 */
	LoaderTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * Source of the last live stream whose status request failed; isDifferentFromLastHtml compares
	 * against it so that stream is not queried again. It is saved and restored across recreation.
	 */
	volatile String lastBadHtml;

	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * serviceBinding is set when bindService is called and cleared in onStop, so onStart does not
	 * bind a second time while a connection is pending; the allow flags gate the context menu
	 * entries.
	 */
	private boolean serviceBound = false,
					serviceBinding = false,
					ringtoneAllowed = true,
					notificationAllowed = true,
					alarmAllowed = true,
					shareAllowed = true,
					shareMenuVisible = true;

	/**
	 * The screen's playlist; it can be replaced by the manager's loaded list or by the service's
	 * own instance when both describe the same playlist.
	 */
	private Playlist playlist;

	/**
	 * Saved across recreation; decides whether onStop saves the list and whether onRestart reloads
	 * or re-expands it.
	 */
	boolean playlistExpandable;
	private boolean autoPlayPending;

	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone,
	 * which hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none; whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and a service consumes
	 * it and resets it to -1.
	 */
	private int autoPlayTrack = -1;


	//
	// Private members - player interface
	//

	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * touch views on that thread.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	//
	// Private members
	//

	private int lastRotationValue = -1;

	/** True while the activity retains its instance across a configuration change. */
	private boolean retainingInstance;

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner once it does.
	 */
	private boolean refreshProgressPending;
	/**
	 * Keeps the refresh menu item; set only when the playlist is expandable.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing; compared with the
	 * no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask syncTask;
	private CacheWatchTask loadingTask;

	/**
	 * Playback connection: once bound it redraws the controls, resumes the pause blink, reconciles
	 * playlists with the service and fires any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,  IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			// The binder holds the service through a reference whose get() can yield null; the
			// checks below allow for that.
			audioService = (AudioService) binder.service.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) &&
				(isPlayingThisPlaylist()) &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startProgressBlink();
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist thisplaylist = audioService.getPlaylist();
				if ((thisplaylist != null) && (thisplaylist.size() != 0)) {
					// When the service already holds the same playlist, its instance replaces the
					// field and the adapter, so both sides share one current index and shuffle
					// order.
					if (playlist.isSamePlaylist(thisplaylist)) {
						playlist = thisplaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(thisplaylist);
						}
					}
				} else {
					// A service with no playlist, or an empty one, receives this screen's list
					// without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Cache connection: makes the service use this screen's cache file, merges in a one-time
	 * loader file and then starts the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,  IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.service.get();
			cacheServiceBound = true;
			String cache_name = "audio_cache.dat";
			// A service already holding another cache is switched to this file; when its current
			// name is null or empty the switch passes true, otherwise the old cache is registered
			// and saved first and false is passed. A service with no cache is switched with false.
			if (cache_name.length() > 0) {
				if (cacheService.cache != null) {
					if (! cache_name.equals(cacheService.currentFileName)) {
						if ((cacheService.currentFileName == null) || (cacheService.currentFileName.length() <= 0)) {
							cacheService.switchCache(cache_name, true);
						} else {
							// Keep the previous cache registered and saved before switching
							AudioCacheService.registerCache(cacheService.currentFileName, cacheService.cache);
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.switchCache(cache_name, false);
						}
					}
				} else {
					cacheService.switchCache(cache_name, false);
				}
			}
			String loader_name = "Audio568310_cache.dat";
			// The loader file is merged and deleted through AudioCacheLoader unless it was marked
			// not found or is already the current cache file.
			boolean needs_load = (loader_name.length() > 0)
					&& (! AudioCacheService.isMarkedNotFound(cacheService, loader_name))
					&& (! loader_name.equals(cacheService.currentFileName));
			if (needs_load) {
				Intent loadintent = new Intent(cacheService, AudioCacheLoader.class);
				loadintent.putExtra("com.bravenix.pop.sitibadriyah.extra.FILENAME", loader_name);
				loadintent.putExtra("com.bravenix.pop.sitibadriyah.extra.MERGE_AND_DELETE", true);
				cacheService.startService(loadintent);
			}
			startCacheSync();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// loadingTask is dropped together with the binding.
			cacheServiceBound = false;
			loadingTask = null;
		}
	};

	/**
	 * Each run flips the current time label between visible and invisible; startProgressBlink
	 * schedules it and resetProgressBlink stops it and leaves the label visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
	@Override
	public void run() {
		if (currentTimeView != null) {
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = ! blinkVisible;
		}
	}
	});

	/**
	 * Moves the seek bar and time label to the service's position and reposts itself after 1000 ms
	 * while the service is playing, so it stops by itself on pause or stop; a null service or seek
	 * bar, as after onStop, also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) { return; }
			if (seekBar == null) { return; }
			int position = audioService.getCurrentPosition();
			// A position of -1 means the service has none; the label then shows 0:00.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};


	//
	// Private methods - implementation
	//

	private boolean canWriteSettings() {
		// Before Android 6.0 there is no separate write-settings permission, so it counts as
		// granted.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A null or empty path never counts as on disk, and without a cache service nothing does.
	 */
	private boolean isCachedFileOnDisk(String path) {
		return (cacheService != null) &&
			   (path != null) && (path.length() > 0) &&
			   (new File(path).exists());
	}

	/**
	 * Starts CacheSyncTask once the screen has both its list and the bound cache service, one task
	 * at a time.
	 */
	private void startCacheSync() {
		if ((playlist != null) && (cacheService != null) && cacheServiceBound &&
			((syncTask == null) || (syncTask.getStatus() == AsyncTask.Status.FINISHED))) {
			syncTask = new CacheSyncTask();
			syncTask.activity = this;
			syncTask.execute();
		}
	}

	/**
	 * Remembers the request, then checks storage permission: without it, either a rationale dialog
	 * or the system request is shown, with the sound type as request code, and the result handler
	 * finishes the job. With permission the type is mapped to a RingtoneManager type and the
	 * pending values are cleared.
	 */
	private void setSoundFromTrack(int type, int track) {
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
								dialogOkToRequestPermissionListener,
								dialogDoNotRequestPermissionListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
			return;
		}
		switch (type) {
			case PERMISSIONS_REQUEST_RINGTONE:
				setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSIONS_REQUEST_ALARM:
				setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/** Asks the user to grant the system settings permission needed to set sounds. */
	private void requestWriteSettings(int type, int track) {
		// The positive button opens the system write-settings screen for this package;
		// onActivityResult then retries with the stored type and track. Negative, or cancelling
		// the dialog, clears them.
		pendingPermissionType = type;
		pendingPermissionTrack = track;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.bravenix.pop.sitibadriyah"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				dialogDoNotRequestPermissionListener);
	}

	/**
	 * Selects the track in the playlist, then starts the service's play action with the track
	 * index. The item is looked up through the adapter, so a missing adapter or null service makes
	 * this a no-op apart from the index change. titleView is cleared so the next setTrackTitle
	 * looks the view up again.
	 */
	private void playTrack(int track) {
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		TrackListAdapter listadapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = (listadapter != null) ? ((AudioItem) listadapter.getItem(track)) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.bravenix.pop.sitibadriyah.extra.TRACK_INDEX", track);
			startService(intent);
			titleView = null;
			if (! serviceBound) {
				// Bind to AudioService to set member variable 'audioService'
				serviceBinding = true;
				// Binding with the play intent attaches playbackConnection so its
				// onServiceConnected refreshes the controls.
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and a
	 * phone when the type is TYPE_RINGTONE; each failure shows its own toast. On success
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setRingtoneFromItem(int track, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if ((! hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.bravenix.pop.sitibadriyah.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.bravenix.pop.sitibadriyah.SetRingtoneService.AUDIO_FOLDER", playlist.folderPath);
					intent.putExtra("com.bravenix.pop.sitibadriyah.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/** Start playlist manager to reload playlist data. */
	private void loadPlaylist(long max_age_millisecs) {

		// Explicit intent to the playlist manager service; its reply comes back as a
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent loadintent = new Intent("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action.LOAD",
									   null,
									   Audio568310.this,
									   Audio568310_PlaylistManager.class);
		loadintent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.FILENAME", "Audio568310_playlist.json");
		// max_age_millisecs is in milliseconds; callers pass DateUtils.DAY_IN_MILLIS or 0.
		loadintent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);

		startService(loadintent);
	}

	/**
	 * Registers an empty playlist shell, carrying the storage key and the current modes, as the
	 * manager's current playlist before starting the service, which expands it from the four
	 * resource arrays and saves it afterwards. The local playlist shadows the field; the field
	 * changes only when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action.EXPAND",
									   null,
									   getApplicationContext(),
									   Audio568310_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio568310/playlist_1008239_849637_568310";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Playlist playlist = builder.build();

		Audio568310_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.FILES_RES_ID", R.array.Audio568310_track_files);
		intent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio568310_track_titles);
		intent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio568310_track_descriptions);
		intent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio568310_track_types);

		String filename = "Audio568310_playlist.json";
		intent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/** Hands a newly loaded playlist to the audio service, keeping the current track selected. */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// If the service holds a different playlist, nothing is handed over. If it holds the same
		// one under another instance, its current index is kept when it still points at the
		// playing item; otherwise the new list is searched by equals, then by source ignoring
		// case. Example: the service index is -1 and its current item's source is "A.mp3"; the new
		// list's item 2 has source "a.mp3", so index 2 becomes current. The playback state is then
		// copied and the new list handed to the service.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (! servicePlaylist.equals(playlist)) {
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						(! AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem current = audioService.getCurrentItem();
						index = -1;
						if (current != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (current.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String source = current.source;
								if ((newPlaylist.items != null) && (source != null)) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (source.equalsIgnoreCase(newPlaylist.items.get(i).source)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index still at -1 leaves the new list's own current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies the mode to this screen's list and the service's list. When shuffling, the service's
	 * list copies this list's shuffle order if the sizes agree or the service list is empty, and
	 * otherwise reshuffles on its own. The mode is stored under PLAYLIST_MODE, and a toast is
	 * shown only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
		if (p != null) {
			p.shuffleMode = mode;
			boolean shuffled = false;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null) &&
					(playlist.shuffleOrder != null)) {
					if ((p.items == null) ||
						(p.items.size() == 0) ||
						(playlist.shuffleOrder.size() == p.items.size())) {
						// A new list is built, so the two playlists never share one order object.
						p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shuffled = true;
					}
				}
				if (! shuffled) {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL resets the plain shuffle icon in the active color; SHUFFLE keeps the current
	 * drawable and switches to the default color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode first, then the playlist and the indicator; the mode is stored
	 * under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0)) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the active color, ONE_TRACK the
	 * repeat-one icon, ALL_TRACKS the plain icon in the default color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Builds the listening_to text: the title plus any of album, artist and year in parentheses,
	 * and the source when the item has a subtitle. Example: title "Song", empty album, artist
	 * "Ann", year "1999" gives "Song (Ann, 1999)". Without a title the source is used, and with
	 * neither the format gets an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title,
					album = item.album,
					artist = item.artist,
					year = item.year;
			if ((title != null) && (title.length() > 0)) {
				boolean hasAlbum = (album != null) && (album.length() > 0),
						hasArtist = (artist != null) && (artist.length() > 0),
						hasYear = (year != null) && (year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasSubtitle()) {
					if (title.length() > 0) { title += " "; }
					title += item.source;
				}
				text = title;
			} else if ((item.source != null) &&
					(item.source.length() > 0)){
				text = item.source;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The text is stored in statusText before the view lookup, so saved state keeps it even while
	 * no title view exists.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Cached title view; onStop and playTrack null it so the next setTrackTitle looks it up again.
	 */
	private TextView titleView;

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, then restores the scroll
	 * position. Pending auto-play fires only when the service is active, or paused on a different
	 * playlist; the request is cleared either way. A cache sync follows because the list may have
	 * changed.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || ((audioService.isPaused()) && (! same))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isActive() || ((audioService.isPaused()) && (! same))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
		startCacheSync();
	}

	private void restoreScrollPosition() {
		// Reads the activity's own preferences file, not the shared one from getPrefs;
		// saveScrollPosition writes the same listIndex key.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}
	/**
	 * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private static final String	PREFERENCES_FILE_NAME = "com.bravenix.pop.sitibadriyah.AudioActivity";

	/**
	 * The stored name must match a RepeatMode constant or valueOf throws. Whenever preferences
	 * exist, the stored value or its OFF default is returned, so the fallbacks in getRepeatMode
	 * apply only when getPrefs yields null.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
									Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Same as loadSavedRepeatMode, with SEQUENTIAL as the default for PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return (prefs != null) ? Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE",
								Playlist.ShuffleMode.SEQUENTIAL.name()))
							: null;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0, together with the
	 * playlist's playback state and current track.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The one test for whether this screen's playlist is the one the service is playing;
	 * receivers, buttons and the seek bar all depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) &&
				(playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public void onTrackClick(int track) {
		// Negative indexes from the adapter are ignored.
		if (track < 0) { return; }
		playTrack(track);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int track) {
		if ((playlist == null) ||
			(! playlist.isValidIndex(track))) { return; }

		AudioItem item = playlist.getItem(track);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_TRACKS_INFO, track, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if ((ringtoneAllowed) &&
				(hasTelephony())) {
			menu.add(MENU_RINGTONE, track, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(MENU_NOTIFICATION, track, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(MENU_ALARM, track, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(MENU_SHARE, track, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int stringRes = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				stringRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringRes = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(stringRes);
	}

	/**
	 * Builds a two-button alert; okListener receives the button code, and dismissing the dialog
	 * goes to cancelListener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener okListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Audio568310.this);
		builder.setMessage(message);
		// The same listener handles both buttons
		builder.setPositiveButton(android.R.string.ok, okListener);
		builder.setNegativeButton(android.R.string.cancel, okListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Without the menu item the request is deferred through refreshProgressPending until
	 * onCreateOptionsMenu runs.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	void stopRefreshProgress() {
		if (refreshMenuItem!= null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressPending = false;
	}

	/**
	 * Looks the seek bar up on every call. When the service is missing or busy with another
	 * playlist, the controls are disabled and reset to zero and the title shows no_track.
	 * Otherwise the bar takes the service's duration and position, the updater starts if playing,
	 * and user drags seek only while this playlist is active.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (! isPlayingThisPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetProgressBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.hasCurrentTrack()) {
				// The maximum is the track duration, so progress values and POSITION_CHANGED
				// positions share one unit.
				seekBar.setMax(audioService.getDuration());
				// The service title replaces the current one only when no title view is cached, no
				// text is stored, or the text is still the no_track text.
				if ((titleView == null) || (statusText == null) ||
					(statusText.equals(getString(R.string.no_track)))) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				// A duration of -1 is shown as 0:00.
				setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null)) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only when playing is true and this
	 * playlist is the one in the service.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean audible = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (audible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	/**
	 * Null never counts as different, so a live item without a source skips the status request.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return (html != null) && (! html.equals(lastBadHtml));
	}

	/**
	 * Called from loader callbacks; the dialog work is posted to the main thread handler, where
	 * the progress dialog is removed, the fields filled, the scroll reset and the info dialog
	 * shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio568310.this.removeDialog(DIALOG_TRACK_PROGRESS);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio568310.this.showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/** Blanks the track info fields before a loader fills them. */
	void clearTrackInfo() {
		// Chained assignment sets all six fields to the same empty string.
		trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/** Shows the track info fields in the track info dialog if it was created. */
	void refreshTrackInfo() {
		if (trackInfoDialog != null) {
			onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
		}
	}

	/** Copies the track and stream details shown by the track info dialog. */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// StreamInfo.empty() is compared by identity, so only that exact object counts as no info.
		if ((info != null) && (info != StreamInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = (info.getCurrentSong().length() > 0)
					? item.title + separator + separator + info.getCurrentSong()
					: item.title;
			shoutcast = new StringBuilder()
					.append(getString((info.status != 0) ? R.string.metadata_status_online
														 : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Requires the time view to have been looked up; otherwise the blinker is not reset.
	 */
	private void resetProgressBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag prevents a second post while the blink is already scheduled.
	 */
	private void startProgressBlink() {
		if (blinker != null) {
			if (! blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * The positive button issues the storage permission request with the stored type as request
	 * code; negative clears the pending request.
	 */
	private DialogInterface.OnClickListener dialogOkToRequestPermissionListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio568310.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			};

	private DialogInterface.OnCancelListener dialogDoNotRequestPermissionListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
			};

	/**
	 * A primary of -1 takes the default color from the toolbar theme style; any other value is
	 * used as is. The active color is the theme style's color when one resolves, else the default.
	 * Playback controls and time labels get the default color, and the shuffle and repeat
	 * indicators the active one.
	 */
	private void applyThemeColors(int primary) {
		if (primary == -1) {
			int theme_resource = R.attr.toolbar_theme;
			theme_resource = ThemeUtils.resolveThemeResource(this, theme_resource);
			if (theme_resource != 0) {
				theme_resource = ThemeUtils.resolveThemeStyle(this, theme_resource);
				defaultIconColor = ThemeUtils.getStyleColor(theme_resource);
			}
		} else {
			defaultIconColor = primary;
		}

		activeIconColor = defaultIconColor;
		int theme_resource = R.attr.toolbar_theme;
		theme_resource = ThemeUtils.resolveThemeResource(this, theme_resource);
		if (theme_resource != 0) {
			theme_resource = ThemeUtils.resolveThemeStyle(this, theme_resource);
			activeIconColor = ThemeUtils.getStyleColorOr(theme_resource, defaultIconColor);
		}

		ImageView view;
		view = findViewById(R.id.play);
		if (view != null) { view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN); }
		view = findViewById(R.id.pause);
		if (view != null) { view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN); }
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) { textView.setTextColor(defaultIconColor); }
		textView = findViewById(R.id.time_current);
		if (textView != null) { textView.setTextColor(defaultIconColor); }
		view = findViewById(R.id.prev);
		if (view != null) { view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN); }
		view = findViewById(R.id.next);
		if (view != null) { view.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN); }
		view = findViewById(R.id.indicator_shuffle);
		if (view != null) { view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN); }
		view = findViewById(R.id.indicator_repeat);
		if (view != null) { view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN); }
		textView = findViewById(R.id.time_total);
		if (textView != null) { textView.setTextColor(defaultIconColor); }
	}

	/**
	 * The manager saves whatever playlist is current, so this.playlist is registered before the
	 * save request starts.
	 */
	private void savePlaylist() {
		Intent saveintent = new Intent("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action.SAVE",
										null,
										Audio568310.this,
										Audio568310_PlaylistManager.class);
		saveintent.putExtra("com.bravenix.pop.sitibadriyah.PlaylistManager.extra.FILENAME", "Audio568310_playlist.json");
		Audio568310_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveintent);

	}

	/**
	 * Wires the controls, finds this activity's index, restores saved state and then gets a
	 * playlist: loaded or expanded by the manager service, built straight from resources, or left
	 * to a manager job already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio568310_activity_title);

		// Inflate media control buttons
		ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps the id of its own root.
			controlsStub.setInflatedId(View.NO_ID);
			// If inflation returns null the stub is hidden.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev_button = findViewById(R.id.prev);
		if (prev_button != null) {
			prev_button.setOnClickListener(this);
		}
		ImageButton next_button = findViewById(R.id.next);
		if (next_button != null) {
			next_button.setOnClickListener(this);
		}

		ImageButton button;
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		// Sets to true because its size won't change based on its contents
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find this activity's position in the activity list
		if (activityIndex == -1) {
			// Example: with entries "A" and "Audio568310" and this class in the same package, the
			// loop stops at 1 and activityIndex becomes 1; with no match the loop ends at the
			// array length and -1 is stored.
			String[] classnames = getResources().getStringArray(R.array.activity_000_classes);
			int track;
			String classname = getClass().getName();
			String prefix = getPackageName() + ".";
			for (track = 0; track < classnames.length; track++) {
				if (classname.equals(prefix + classnames[track])) { break; }
			}
			activityIndex = (track < classnames.length) ? track : -1;
		}

		// Restore saved instance state
		boolean showinginfo = false;
		if (savedInstanceState != null) {
			showinginfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showinginfo;
			// These keys must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request counts as showing info, which makes the playlist load below
			// use a max age of 0.
			if (pendingTrackItem != null) {
				showinginfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = false;

		// Skipped while the manager is loading or expanding, since its reply will arrive by
		// broadcast once onStart registers the receiver.
		if (! Audio568310_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefresh = true;
				// One day when no track info is showing, otherwise 0; for example a recreation
				// with the info dialog open loads with a max age of 0.
				long max_age = (!showingTrackInfo && !showinginfo)
								? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(max_age);
			} else {
				// Build playlist from resource arrays
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio568310/playlist_1008239_849637_568310";
				builder.expanderState = Playlist.PlaylistBuilder.ExpanderState.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio568310_track_files),
								  resources.getStringArray(R.array.Audio568310_track_titles),
								  resources.getStringArray(R.array.Audio568310_track_descriptions),
								  resources.getStringArray(R.array.Audio568310_track_types));

				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClass = getClass().getName();

				// A resource-built playlist needs no manager round trip, so the list is shown at
				// once.
				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; after recreation the restored values stand.
				needRefresh = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio568310_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Initialize content adController
		LinearLayout contentLayout = findViewById(R.id.contentAdLayout);
		AdManager.showContentAd(this, contentLayout);

		// Stores the current rotation in lastRotationValue.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotationValue = display.getRotation();
		}

		// Apply default theme colors
		applyThemeColors(-1);

	}

	/**
	 * Binds both services and registers the three receivers, each guarded so repeated starts
	 * without a stop do not double up, then redraws the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Reload stream type preference
		streamType = PodcastPreferences.getStreamType(this);

		if ((! serviceBound) && (! serviceBinding)) {
			// Start AudioService to restore playback state
			serviceBinding = true;
			int player = 0;
			Intent intent = new Intent("com.bravenix.pop.sitibadriyah.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.bravenix.pop.sitibadriyah.extra.PLAYER_TYPE", player);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound along the screen's life too; onStop unbinds it.
		if (! cacheServiceBound) {
			Intent intent = new Intent("com.bravenix.pop.sitibadriyah.AudioCache.action.START", null, this, AudioCacheService.class);
			// The flag takes bindService's result and is set again in onServiceConnected; onStop
			// unbinds only when it is true.
			cacheServiceBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Set up and register local broadcast receiver for state changes
			IntentFilter filter = new IntentFilter("com.bravenix.pop.sitibadriyah.broadcast.STATE_CHANGED");
			filter.addAction("com.bravenix.pop.sitibadriyah.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.bravenix.pop.sitibadriyah.broadcast.POSITION_CHANGED");
			filter.addAction("com.bravenix.pop.sitibadriyah.broadcast.TRACK_CHANGED");
			filter.addAction("com.bravenix.pop.sitibadriyah.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listens for the ringtone service's success and error broadcasts.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.bravenix.pop.sitibadriyah.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.bravenix.pop.sitibadriyah.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Set up and register local broadcast receiver for playlist manager updates
			IntentFilter filter = new IntentFilter("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: saves the expandable list, cancels the sync task, unbinds both services,
	 * unregisters the receivers and drops cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Skips saving while the manager is saving or expanding.
		if (playlistExpandable && (! Audio568310_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}

		// cancel(true) makes the sync loop stop at its next isCancelled check and prevents
		// onPostExecute from redrawing.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		titleView = null;		// Free reference to UI control
		seekBar = null;			// Free reference to UI control

		stopRefreshProgress();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expanded list is expanded again, and a saved one is reloaded with a max
		// age of one day.
		if (playlistExpandable) {
			// Only expandable playlists reach AdManager.onRestart; other manager statuses cause no
			// reload.
			AdManager.onRestart();
			PlaylistStatus status = Audio568310_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * A real primary color paints the controls bar; text goes to applyThemeColors, where -1 means
	 * take the colors from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int text) {
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(text);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * After the write-settings screen, a granted permission with a stored request reruns
	 * setSoundFromTrack, which may still ask for storage permission; a refusal clears the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
					setSoundFromTrack(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each sound request code retries its RingtoneManager type when the first result is granted;
	 * the stored request is cleared in every case, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_RINGTONE:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_NOTIFICATION:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_ALARM:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Checks the submenu entries matching getShuffleMode and getRepeatMode so the options menu
	 * shows the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;

		// Initialize shuffle mode submenu selection
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				item = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
														? R.id.shuffle_mode_off
														: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Initialize repeat mode submenu selection
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The share item is pinned to the bar with its icon when shareMenuVisible is set, and removed
	 * otherwise. The refresh item is kept only when needRefresh is set, and a deferred spinner
	 * request is honoured once the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Inflate menu from XML resource
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls the base activity's three-argument overload with the inflater and this menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle cases leave isHandled false, so the base activity also receives them; the repeat
	 * cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled	= false;

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistView can restore it when
				// the expanded list arrives.
				saveScrollPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				isHandled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
											null, this, audioService.getClass()));
				}
				isHandled = true;
				break;

			case R.id.share: {
				// The text comes from the service's current title and subtitle source when it has
				// a track, otherwise from the playlist's current item; if nothing was produced,
				// the activity label is used.
				String message = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getCurrentTitle();
					if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
						(! nowPlaying.equals(getString(R.string.no_track)))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item_info = audioService.getCurrentItem();
					if ((item_info != null) && (item_info.hasSubtitle())) {
						if (message.length() > 0) { message += " "; }
						message += item_info.source;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					message = getNowPlayingText(currentItem);
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				isHandled = true;
				break;
			}

			default:
				break;

		}

		return isHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 carries no track index and goes to the base activity.
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Stores the track and opens the progress dialog; onPrepareDialog starts the loader for
		// it.
		if (groupId == MENU_TRACKS_INFO) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(itemId);
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(DIALOG_TRACK_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId) {
			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundFromTrack(PERMISSIONS_REQUEST_RINGTONE, itemId);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_RINGTONE, itemId);
					}
				}
				break;

			case MENU_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundFromTrack(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
					}
				}
				break;

			case MENU_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundFromTrack(PERMISSIONS_REQUEST_ALARM, itemId);
					} else {
						requestWriteSettings(PERMISSIONS_REQUEST_ALARM, itemId);
					}
				}
				break;

			case MENU_SHARE:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null) {
							String message = getNowPlayingText(trackItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, ActivityLabels.getLabel(this, activityIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 11:
				// Download the track and play it when the download is done
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if ((trackItem != null) && trackItem.hasStream() && (! trackItem.streamType.isLive())) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = trackItem.title;
						Intent playIntent = new Intent("com.bravenix.pop.sitibadriyah.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.PLAYLIST_ID", currentPlaylist.playlistId);
						}
						playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.PLAYLIST_MANAGER_PREFIX",
								Audio568310_PlaylistManager.getPrefix());
						if ((title != null) && (! title.isEmpty())) {
							playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.TITLE", title);
						}
						Intent loadIntent = Audio568310_PlaylistManager.createLoadIntent(this, "Audio568310_playlist.json");
						playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlay != null) {
							if (cacheService != null) {
								cacheService.download(trackItem.source, false, true, pendingPlay);
							} else {
								Intent downloadIntent = new Intent("com.bravenix.pop.sitibadriyah.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", trackItem.source);
								downloadIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY_INTENT", pendingPlay);
								startService(downloadIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download the track
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					// Live streams and items without a stream cannot be downloaded; a bound cache
					// service queues the item, otherwise a DOWNLOAD intent is sent.
					if ((trackItem != null) && trackItem.hasStream() && (! trackItem.streamType.isLive())) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.bravenix.pop.sitibadriyah.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", trackItem.source);
							downloadIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.queueDownload(trackItem.source);
						}
					}
				}
				break;

			case 13:
				// Cancel a queued or running download
				if ((playlist != null) && (cacheService != null)) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						AudioCacheService service = cacheService;
						String url = trackItem.source;
						if ((service.cache != null) && (url != null) && (url.length() > 0)) {
							CacheItem.CacheState state = service.cache.getState(url);
							if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
								Intent cancelIntent = new Intent("com.bravenix.pop.sitibadriyah.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", url);
								cancelIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.AUDIO_CACHE_FILENAME",
										service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause the current track
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17:
				// Stop the current track
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			case 18:
				// Rewind the track to its start
				if ((audioService != null) && (playlist != null)) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPosition(playlist.getSource(itemId), 0);
						}
						reset = true;
					} else if (cacheService != null) {
						cacheService.setItemPosition(playlist.getSource(itemId), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					// Removes the cached file through the bound cache service, or through a DELETE
					// intent when it is not bound.
					if (trackItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.bravenix.pop.sitibadriyah.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.FROM_URI", trackItem.source);
							startService(deleteIntent);
						} else {
							cacheService.deleteItem(trackItem.source);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every listed group counts as handled even when its preconditions stopped it from acting.
		return true;
	}

	/**
	 * Handles the control buttons; play always hands this playlist to the service first, while
	 * previous and next go to the service only when this playlist is active and otherwise just
	 * move the list's selection.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		int id = view.getId();

		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Starts at the playlist's current index, or 0 without a playlist.
				int startPosition = (playlist != null) ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.TRACK_INDEX", startPosition);
				playIntent.putExtra("com.bravenix.pop.sitibadriyah.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass()));
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(),
											   null, this, audioService.getClass());
				startService(stopIntent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(),
											   null, this, audioService.getClass());
				startService(prevIntent);

			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(),
											   null, this, audioService.getClass());
				startService(nextIntent);

			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = getShuffleMode();
			// Toggles between the two shuffle modes with a toast naming the new state.
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast each time.
			switch (mode) {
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

	/**
	 * Cancels any info loader so its callback does not post dialogs after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// retainingInstance is set here and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		// The scroll position is saved on every pause, so restoreScrollPosition sees the latest
		// row.
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the fields onCreate reads back under the same keys; the scroll offset is read from
	 * the dialog only while it is showing, and pendingTrackItem is written only when non-null.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater lInflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = lInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
				infoBuilder.setTitle(R.string.track_info_dialog_title);
				dialog = infoBuilder.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									showingTrackInfo = false;
								}})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							})
							.create();
				// Kept so refreshTrackInfo can rerun onPrepareDialog on the existing dialog.
				trackInfoDialog = dialog;
				break;
			}

			case DIALOG_TRACK_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling with a loader running also drops the pending item and removes the
				// dialog so it is rebuilt next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio568310.this.trackInfoTask != null) {
							Audio568310.this.trackInfoTask.cancel(true);
							Audio568310.this.trackInfoTask = null;
							Audio568310.this.pendingTrackItem = null;
							removeDialog(DIALOG_TRACK_PROGRESS);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills the title and shows each of the five sections only when its text
	 * is non-empty. For the progress dialog, starts the loader matching the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				View heading, line;
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or null title shows the track_has_no_title text.
					String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
									? trackInfoTitle
									: getString(R.string.track_has_no_title);
					titleView.setText(title);
				}

				boolean hasInfo = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if (hasInfo) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				hasInfo = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if (hasInfo) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				hasInfo = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if (hasInfo) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				hasInfo = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (hasInfo) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}

				hasInfo = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if (hasInfo) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the new text has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio568310.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (textView != null) { textView.setVisibility(View.GONE); }
				}
			}

		} else if (id == DIALOG_TRACK_PROGRESS) {
			final AudioItem trackItem = pendingTrackItem;
			// With nothing pending, the dialog removal is posted rather than done while the dialog
			// is being prepared.
			if (trackItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio568310.this.removeDialog(Audio568310.DIALOG_TRACK_PROGRESS);
						}
					});
				}
				return;
			}

			// Live streams get a status request unless this source failed last time; a failure
			// records the source and still shows the dialog with empty stream info.
			if (trackItem.streamType.isLive()) {
				// Skip the status request if this stream already failed to give one
				if (isDifferentFromLastHtml(trackItem.source)) {
					pendingTrackItem = trackItem;
					LoaderTask.LoaderCallback listener = new LoaderTask.LoaderCallback() {
						@Override
						public void onLoaderFinished(LoaderTask task, LoaderResult result) {
							if (result.success) {
								showTrackInfo(trackItem, (StreamInfo) result.data);
								return;
							}
							Audio568310.this.lastBadHtml = trackItem.source;
							showTrackInfo(trackItem, StreamInfo.empty());
						}
					};
					StreamStatusTask task = new StreamStatusTask(listener);
					trackInfoTask = task;
					task.execute(trackItem.source);
				} else {
					showTrackInfo(trackItem, StreamInfo.empty());
				}
				return;
			}

			pendingTrackItem = trackItem;
			// For non-live items, success shows the info, and failure removes the progress dialog
			// and shows the error message in a toast.
			LoaderTask.LoaderCallback listener = new LoaderTask.LoaderCallback() {
				@Override
				public void onLoaderFinished(LoaderTask task, LoaderResult result) {
					if (result.success) {
						StreamInfo info = (StreamInfo) result.data;
						showTrackInfo(trackItem, info);
						return;
					}
					removeDialog(DIALOG_TRACK_PROGRESS);
					Toast.makeText(Audio568310.this, getString(R.string.track_info_error,
							result.errorMessage), Toast.LENGTH_LONG).show();
				}
			};
			if (trackItem.isLocalAsset()) {
				try {
					String path = trackItem.source;
					// Example: folderPath "audio" and source "a.mp3" open the asset "audio/a.mp3";
					// a null or empty folder uses the source alone.
					String filesdir = (playlist != null) ? playlist.folderPath : null;
					if ((filesdir != null) && (! "".equals(filesdir))) {
						path = filesdir + "/" + path;
					}
					AssetFileDescriptor fd = getAssets().openFd(path);
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					assetTask.execute(fd);
				} catch (IOException e) {
					// A missing asset clears the request and posts the dialog removal with an
					// error toast naming the source.
					e.printStackTrace();
					trackInfoTask = null;
					pendingTrackItem = null;
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Audio568310.this.removeDialog(DIALOG_TRACK_PROGRESS);
								Toast.makeText(Audio568310.this, getString(R.string.track_info_error,
																		   trackItem.source), Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} else {
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(trackItem.source);
			}
		}
	}

}
