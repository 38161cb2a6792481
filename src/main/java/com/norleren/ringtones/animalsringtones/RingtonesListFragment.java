package com.norleren.ringtones.animalsringtones;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SearchViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norleren.ringtones.animalsringtones.dao.RingtoneProviderMetaData.RingtoneTableMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * List fragment that shows the Ringtones the users can use as new ringtones,
 * alarms and notifications on their phones.
 * 
 */
public class RingtonesListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String RINGTONE_PATH = "/media/audio/ringtones/";

	public static final String ALARM_PATH = "/media/audio/alarms/";

	public static final String NOTIFICATION_PATH = "/media/audio/notifications/";

	public static final String RINGTONE_TYPE = "Ringtone";

	public static final String ALARM_TYPE = "Alarm";

	public static final String NOTIFICATION_TYPE = "Notification";

	// a single MediaPlayer shared by all rows
	private static MediaPlayer mp = new MediaPlayer();

	private static ImageButton currentPlayButton;

	private static ImageView currentPlayingView;

	private int mCurrentTrackId = -1;

	/** Font size of the ringtone titles **/
	private int FONT_SIZE = 20;

	// The internal standard request code for Choose Contact Activity
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;

	// The tag used for logging messages (for the logcat)
	private static final String TAG = "SoundboardActivity";

	// Activity Request codes
	private static final int RINGTONE_PICKER_RESULT = 999;

	protected CursorAdapter mAdapter;

	private static final boolean DEBUG = true;
	
	private int padding50dip;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Give some text to display if there is no data.
		setEmptyText(getString(R.string.error_no_favorites_items));

		// We have a menu item to show in action bar.
		setHasOptionsMenu(true);

		// Create the adapter we will use to display the loaded data.
		Cursor cursor = getActivity().managedQuery(
				RingtoneTableMetaData.CONTENT_URI, null, null, null, null);

		// Converts 50 dp to pixels for the current screen; at density 2.0 this gives 100 px.
		padding50dip = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources()
						.getDisplayMetrics());

		mAdapter = new RingtonesAdapter(getActivity(), cursor);

		setListAdapter(mAdapter);

		// Start out with a progress indicator.
		setListShown(false);

		// Prepare the loader. Either re-connect with an existing one,
		// or start a new one.
		getLoaderManager().initLoader(0, null, this);

		// make sure to dismiss the toolbar whenever the user scrolls
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change in scroll state closes the open toolbar.
				dismissToolbar();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// do nothing
			}
		});
	}

	/**
	 * Helper to stop the mp at all times.
	 */
	public void stopMp() {
		// Besides stopping the player, this clears every is_playing flag in the provider, so rows
		// show as not playing.
		if (mp != null) {
			// unset playing icons
			unsetPlaying();
			// stop media player. stop() is refused on an idle player, and the track id is dropped
			// so that the next tap loads the sound again instead of starting a stopped player.
			if (mp.isPlaying())
				mp.stop();
			mCurrentTrackId = -1;
		}
	}

	private String mCurFilter;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem item = menu.add("Search");
		item.setIcon(android.R.drawable.ic_menu_search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		View searchView = SearchViewCompat.newSearchView(getActivity());
		if (searchView != null) {
			SearchViewCompat.setOnQueryTextListener(searchView,
					new SearchViewCompat.OnQueryTextListenerCompat() {
						@Override
						public boolean onQueryTextChange(String newText) {
							// Called when the action bar search text has
							// changed.
							mCurFilter = !TextUtils.isEmpty(newText) ? newText
									: null;
							getLoaderManager().restartLoader(0, null,
									RingtonesListFragment.this);
							return true;
						}
					});
			item.setActionView(searchView);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("LoaderCustom", "Item clicked: " + id);
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri baseUri;
		if (mCurFilter != null) {
			// The filter is encoded so spaces or slashes stay within one path segment of the
			// filter URI.
			baseUri = Uri.withAppendedPath(
					RingtoneTableMetaData.CONTENT_FILTER_URI,
					Uri.encode(mCurFilter));
		} else {
			baseUri = RingtoneTableMetaData.CONTENT_URI;
		}

		// Now create and return a CursorLoader that will take care of
		// creating a Cursor for the data being displayed.
		return new CursorLoader(getActivity(), baseUri,
				RingtoneTableMetaData.PROJECTION, null, null, "_id DESC");
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onLoaderReset(Loader<Cursor> loader) {
		// This is called when the last Cursor provided to onLoadFinished()
		// above is about to be closed. We need to make sure we are no
		// longer using it.
		try {
			mAdapter.swapCursor(null);
		} catch (Error e) {
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Set the new data in the adapter.
		try {
			mAdapter.swapCursor(data);
		} catch (Error e) {
		}

		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockListFragment#onStart()
	 */
	@Override
	public void onStart() {
		// The MediaPlayer is static and shared by every instance, so playback and playing flags
		// are stopped when the fragment becomes visible and again when it stops.
		super.onStart();
		stopMp();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockListFragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		stopMp();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Only the ringtone picker result is handled. A null picked URI leaves the default
		// ringtone unchanged.
		case RINGTONE_PICKER_RESULT:
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(getActivity(),
							RingtoneManager.TYPE_RINGTONE, uri);
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Delete a Ringtone based on its {@code soundboardID}
	 * 
	 * @param soundboardID
	 * @param soundName
	 */
	private void deleteRingtone(int soundboardID, String soundName) {
		// Delete the file from SD card
		File sbFile = getRingtoneFile(soundboardID, soundName);
		// The steps run in order: delete the file, remove the MediaStore row matching the file's
		// absolute path, then clear is_saved. The logged count is 0 when no MediaStore row
		// matched.
		if (sbFile.exists())
			sbFile.delete();
		// Delete the Ringtone from the Android MediaStore
		Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(sbFile
				.getAbsolutePath());
		String where = android.provider.MediaStore.MediaColumns.DATA + "=?";
		int deleteCode = getActivity().getContentResolver().delete(
				ringtoneUri, where, new String[] { sbFile.getAbsolutePath() });
		Log.w(TAG, "MediaStore delete code: " + deleteCode);

		// now mark that ringtone as deleted
		markDeleted(soundboardID);

		// Show a toast to notify the user what they are doing
		CharSequence toastMsg = MessageFormat.format(getText(
				R.string.ringtone_deleted).toString(), soundName);
		Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Saves the raw resource as a ringtone file and sets it as the default
	 * sound of the given type.
	 * 
	 * @param soundboardID
	 * @param resourceID
	 * @param soundName
	 * @param type
	 * @return whether the sound could be added and set
	 */
	private boolean addAndSetRingtone(int soundboardID, int resourceID,
			String soundName, int type) {
		Uri newUri = addRingtone(soundboardID, resourceID, soundName, type);
		boolean result;
		// The system default for the given type changes only when a MediaStore URI was obtained.
		if (newUri != null) {
			// update our content provider
			RingtoneManager.setActualDefaultRingtoneUri(getActivity(), type,
					newUri);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private Uri addRingtone(int soundboardID, int resourceID,
			String soundName, int type) {
		// Pathname to save the ringtone
		File sbFile = getRingtoneFile(soundboardID, soundName);
		Uri newUri = null;
		ContentValues values = new ContentValues();
		// If the file already exists, it is not written again and markSaved is not called. Only
		// the flag for the requested type is set to 1 on the file's own MediaStore row, found by
		// its path as in deleteRingtone; without that row the result is null.
		if (sbFile.exists()) {
			Uri ringtoneUri = MediaStore.Audio.Media
					.getContentUriForPath(sbFile.getAbsolutePath());
			Cursor row = getActivity().managedQuery(ringtoneUri,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { sbFile.getAbsolutePath() }, null);
			if (!row.moveToFirst())
				return null;
			newUri = ContentUris.withAppendedId(ringtoneUri, row.getLong(0));
			// update our content provider
			switch (type) {
			case (RingtoneManager.TYPE_RINGTONE):
				values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
				break;
			case (RingtoneManager.TYPE_NOTIFICATION):
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
				break;
			case (RingtoneManager.TYPE_ALARM):
				values.put(MediaStore.Audio.Media.IS_ALARM, 1);
				break;
			default:
				Log.w(TAG, "Unknown Ringtone Type!");
				break;
			}
			getActivity().getContentResolver().update(newUri, values, null,
					null);
		} else {
			InputStream byteTone = getResources().openRawResource(resourceID);
			byte[] tempStore;

			// Save that byte array as a file on the SDcard, then add it to our
			// content provider
			try {
				// Any read or write failure returns null. Callers treat null as "could not add"
				// and change no default sound.
				try {
					tempStore = new byte[byteTone.available()];
					byteTone.read(tempStore);
				} finally {
					byteTone.close();
				}
			} catch (IOException e) {
				return newUri;
			}
			// create the directory path if it doesn't exist
			if (!sbFile.getParentFile().exists())
				sbFile.getParentFile().mkdirs();
			// Write the file to the SD Card
			try {
				FileOutputStream saveTone = new FileOutputStream(
						sbFile.getAbsolutePath());
				try {
					saveTone.write(tempStore);
					saveTone.flush();
				} finally {
					saveTone.close();
				}
			} catch (FileNotFoundException e) {
				return newUri;
			} catch (IOException e) {
				return newUri;
			}

			// The size is taken from the written file, not the buffer, so the MediaStore row
			// matches what is on disk.
			long fileSize = sbFile.length();

			// add mp3 to mediaprovider
			values.put(MediaStore.MediaColumns.DATA, sbFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, soundName);
			values.put(MediaStore.MediaColumns.SIZE, fileSize);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
			// Exactly one of the three type flags is true for a known type. For an unknown type
			// all three are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE,
					(type == RingtoneManager.TYPE_RINGTONE));
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
					(type == RingtoneManager.TYPE_NOTIFICATION));
			values.put(MediaStore.Audio.Media.IS_ALARM,
					(type == RingtoneManager.TYPE_ALARM));
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			// Insert it into the database
			Uri ringtoneUri = MediaStore.Audio.Media
					.getContentUriForPath(sbFile.getAbsolutePath());
			// The file is inserted into MediaStore before the row is marked saved. markSaved runs
			// even when insert returns null.
			newUri = getActivity().getContentResolver().insert(ringtoneUri,
					values);
			// now mark that ringtone as saved
			markSaved(soundboardID);
		}
		return newUri;
	}

	/**
	 * Gets the location of a ringtone file for use with the RingtoneManager
	 * 
	 * @param soundboardID
	 * @param soundName
	 * @return
	 */
	private final File getRingtoneFile(int soundboardID, String soundName) {
		StringBuilder sbPath = new StringBuilder(
				SdCardUtils.getRingtonesDirectory(false));
		StringBuilder filename = new StringBuilder(soundName);
		filename.append(soundboardID).append(".mp3");
		// The file name is the sound name followed by the row id, with every space turned into an
		// underscore. For example, "Lion Roar" with id 12 gives "<ringtones dir>/Lion_Roar12.mp3".
		// Adding and deleting both build the path here, so they always agree on the same file.
		sbPath.append('/').append(
				filename.toString().replaceAll(" ", "_"));
		return new File(sbPath.toString());
	}

	private void markSaved(int soundboardID) {
		ContentValues values = new ContentValues(1);
		values.put("is_saved", 1);
		// notify the contentProvider of the change to the saved status
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, soundboardID);
		getActivity().getContentResolver().update(ringtoneUri, values, null,
				null);
	}

	private void markDeleted(int soundboardID) {
		ContentValues values = new ContentValues(1);
		values.put("is_saved", 0);
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, soundboardID);
		getActivity().getContentResolver().update(ringtoneUri, values, null,
				null);
	}

	/**
	 * Save a sound as a Ringtone or Alarm or Notification based on the
	 * soundboardID and resourceID
	 * 
	 * @param soundboardID
	 * @param resourceID
	 * @param soundName
	 */
	private boolean saveSound(int soundboardID, int resourceID,
			String soundName, int dest) {
		boolean result = addAndSetRingtone(soundboardID, resourceID, soundName,
				dest);
		if (result) {
			CharSequence toastMsg = null;
			switch (dest) {
			case (RingtoneManager.TYPE_RINGTONE):
				toastMsg = MessageFormat.format(getText(
						R.string.ringtone_set_text).toString(), soundName);
				break;
			case (RingtoneManager.TYPE_NOTIFICATION):
				toastMsg = MessageFormat.format(getText(
						R.string.notification_set_text).toString(), soundName);
				break;
			case (RingtoneManager.TYPE_ALARM):
				toastMsg = MessageFormat.format(getText(R.string.alarm_set_text)
						.toString(), soundName);
				break;
			// An unknown type shows the error text and reports false, even though
			// addAndSetRingtone has already returned true.
			default:
				toastMsg = MessageFormat.format(getText(
						R.string.illegal_media_type_error).toString(),
						soundName);
				result = false;
				break;
			}
			// Show a toast to notify the user what they are doing
			Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT)
					.show();
		}
		return result;
	}

	/**
	 * Save a sound as a Contact Ringtone
	 * 
	 * @param soundboardID
	 * @param resourceID
	 * @param soundName
	 */
	private boolean chooseContactForRingtone(int soundboardID, int resourceID,
			String soundName) {
		Uri newUri = addRingtone(soundboardID, resourceID, soundName,
				RingtoneManager.TYPE_RINGTONE);
		try {
			if (newUri != null) {
				Intent intent = new Intent(Intent.ACTION_EDIT, newUri,
						getActivity(), ChooseContactActivity.class);
				// name of the ringtone to search for in Contacts database
				intent.putExtra("ringtoneName", soundName);
				// start the activity
				startActivityForResult(intent, REQUEST_CODE_CHOOSE_CONTACT);
			} else {
				// the SD card needs to be inserted (or some other error)
				Toast.makeText(getActivity(),
						getText(R.string.error_assign_contact),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "Couldn't open Choose Contact window");
		}
		// This always returns true. Failures are reported only through a toast or the log.
		return true;
	}

	/**
	 * Play an audio resource based on the {@code resId} and mark the
	 * {@code ringtoneId} as playing
	 * 
	 * @param ringtoneId
	 *            the row ID of the ringtone
	 * @param resId
	 *            {@link int}. The ResourceId of the ringtone we will be playing
	 * @param playingView
	 *            the image view which will have the icon to confirm that it
	 *            is playing
	 * @param playButton
	 */
	public synchronized void playAudioResource(int ringtoneId, int resId,
			ImageView playingView, ImageButton playButton) {
		// The views are stored in static fields because the MediaPlayer is static and outlives a
		// single row binding. The completion listener clears the flags and sets the track id back
		// to -1, so the next tap on a finished track starts it again instead of resuming.
		mCurrentTrackId = resId;
		currentPlayingView = playingView;
		currentPlayButton = playButton;
		setPlaying(ringtoneId);
		playSound(resId, new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				unsetPlaying();
				mCurrentTrackId = -1;
			}
		});
	}

	/**
	 * initTextView() - Based on the size (integer) and font (string), style the
	 * TextView
	 * 
	 * @param tv
	 *            {@link TextView} the TextView that is being styled
	 * @param size
	 *            {@link int} the size of the text, i.e 18
	 * @param font
	 *            {@link String} located in the assets directory, styles the
	 *            {@code tv}
	 */
	private TextView initTextView(TextView tv, int size, String font) {
		tv.setTextSize(size);
		tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),
				font));
		return tv;
	}

	/**
	 * Unset all playing ringtones because none will be playing at the end of
	 * this method
	 */
	private void unsetPlaying() {
		try {
			ContentValues values = new ContentValues();
			values.put("is_playing", 0);
			ContentResolver cr = getActivity().getContentResolver();
			cr.update(RingtoneTableMetaData.CONTENT_URI, values,
					"is_playing=1", null);
		} catch (Exception e) {
			Log.i(TAG, "Cannot unset the playing indicator" + e.getMessage());
		}
	}

	/**
	 * 
	 * @param ringtoneId
	 */
	private void unsetPlaying(int ringtoneId) {
		try {
			ContentValues values = new ContentValues();
			ContentResolver cr = getActivity().getContentResolver();
			Uri ringtoneUri = ContentUris.withAppendedId(
					RingtoneTableMetaData.CONTENT_URI, ringtoneId);
			values.put("is_playing", 1);
			cr.update(ringtoneUri, values, null, null);
		} catch (Exception e) {
			Log.i(TAG, "Cannot unset the playing indicator" + e.getMessage());
		}
	}

	/**
	 * Set the selected ringtone as having the playing ringtone. Also make sure
	 * that you set all other playing ringtones to not playing
	 */
	protected void setPlaying(int ringtoneId) {
		// All rows flagged as playing are cleared first, then the chosen row is set, so at most
		// one row carries is_playing=1. The same ContentValues is reused and its "is_playing"
		// value is overwritten before the second update.
		ContentValues values = new ContentValues();

		// Don't play any other sounds
		values.put("is_playing", 0);
		ContentResolver cr = getActivity().getContentResolver();
		cr.update(RingtoneTableMetaData.CONTENT_URI, values,
				"is_playing=1", null);

		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, ringtoneId);
		values.put("is_playing", 1);
		cr.update(ringtoneUri, values, null, null);
	}

	/**
	 * Pauses or resumes the playing. If the sound is paused and it resumes
	 * playing, this method will also make sure to set the current sound to
	 * playing in the content provider
	 * 
	 * @param ringtoneId
	 * @param pause
	 *            {@link Boolean} whether the user elected to pause the music
	 *            (false's the play is being restarted)
	 */
	private synchronized void playPauseAudio(int ringtoneId, boolean pause) {
		// Pausing clears every playing flag. Resuming restarts the player first and then flags
		// only this row.
		if (pause) {
			if (mp != null)
				mp.pause();
			unsetPlaying();
		} else {
			if (mp != null)
				mp.start();
			setPlaying(ringtoneId);
		}
	}

	protected void onPlayerException(Throwable t) {
		releasePlayer();
	}

	protected synchronized void releasePlayer() {
		mCurrentTrackId = -1;
		unsetPlaying();
		// Make sure the media player is prepared correctly
		if (mp != null) {
			// stop() is called only while playing. reset() then always leaves the player idle for
			// the next setDataSource.
			if (mp.isPlaying())
				mp.stop();
			mp.reset();
		}
	}

	protected void playSound(int resource, MediaPlayer.OnCompletionListener completion) {
		playSound(mp, resource, completion);
	}

	protected void playSound(MediaPlayer mPlayer, int resource,
			MediaPlayer.OnCompletionListener completion) {
		AssetFileDescriptor afd = getResources().openRawResourceFd(resource);

		try {
			// reset() returns the shared player to the idle state, which setDataSource needs
			// whatever the previous state was. The descriptor is closed right after setDataSource,
			// and prepare() runs synchronously before start().
			mPlayer.reset();
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
					afd.getLength());
			afd.close();
			mPlayer.prepare();
			mPlayer.start();
			mPlayer.setOnCompletionListener(completion);
		} catch (IllegalArgumentException e) {
			// Any failure while loading or starting drops the track id, clears the playing flags
			// and resets the player, so the next tap starts fresh.
			onPlayerException(e);
		} catch (IllegalStateException e) {
			onPlayerException(e);
		} catch (IOException e) {
			onPlayerException(e);
		}
	}

	/**
	 * private ImageView updateFavoriteButton(ImageView button, boolean
	 * isFavorite)
	 * 
	 * Method to be used when recycling an older view to update the favorite
	 * button
	 * 
	 * @param button
	 *            {@link View} - The view that contains the favorite button
	 * @param isFavorite
	 *            {@link Boolean} - Whether to set the favorite as a glow or not
	 *            (depends on the sound database)
	 */
	private void updateFavoriteButton(ImageView button, boolean isFavorite) {
		if (isFavorite) {
			button.setImageResource(R.drawable.favorite_glow);
		} else {
			button.setImageResource(R.drawable.favorite);
		}
	}

	/**
	 * Change the looks of the pause play button based on the current media
	 * state (i.e. playing or paused)
	 * 
	 * @param button
	 * @param isPlaying
	 */
	protected void updatePlayPauseButton(ImageButton button, boolean isPlaying) {
		if (!isPlaying) {
			button.setImageResource(R.drawable.play);
		} else {
			button.setImageResource(R.drawable.pause);
		}
	}

	/**
	 * 
	 * @param ringtoneId
	 * @return
	 */
	protected boolean isFavorite(int ringtoneId) {
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, ringtoneId);

		Cursor cursor = getActivity().managedQuery(ringtoneUri,
				RingtoneTableMetaData.FAVORITE_PROJECTION, null, null, null);

		if (!cursor.moveToFirst()) {
			Log.w(TAG, "Ringtone URI doesn't exist in the database.");
			getActivity().finish();
		}
		// Column 1 of FAVORITE_PROJECTION is read as the favorite flag; a stored 1 means favorite
		// and any other value means not.
		return (cursor.getInt(1) == 1);
	}

	/**
	 * Toggles whether the {@code ringtoneId} is a favorite or not
	 * 
	 * @param ringtoneId
	 *            {@link int} the row ID of the ringtone
	 * @return the new favorite state
	 */
	protected boolean setFavorite(int ringtoneId) {
		// row to update the favorite
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, ringtoneId);

		// read the current favorite state
		boolean isFavorite = isFavorite(ringtoneId);

		// update the sound to a favorite and update the sound
		ContentValues values = new ContentValues();
		int newValue = 0;
		// The stored favorite state is read, then its opposite is written; the returned value is
		// the new state.
		if (!isFavorite) {
			newValue = 1;
		}
		values.put("is_favorite", newValue);
		// notify the contentProvider of the change to the favorite status
		ContentResolver cr = getActivity().getContentResolver();
		cr.update(ringtoneUri, values, null, null);

		// tell the user what the soundboard file has been marked as
		return !isFavorite;
	}

	/**
	 * Populate an individual ringtone row with the data inside the
     * {@link Cursor}.
     * 
     * <b>Note<b> The holder is reused for recycled rows, so the click
     * listeners are set again every time the row is populated.
	 * 
	 */
	class RingtoneEntryHolder {
		/** This is the row ID of the ringtone **/
		private int id;
		
		/** This is the Raw Resource ID (R.raw...) of the sound **/
		private int rawId;

		/** This is the R.drawable... id **/
		private int imageId;

		/** Whether the sound is marked as new **/
		private boolean isNew;

		/** Whether the user have marked the sound as a favorite or not **/
		private boolean isFavorite;

		/** Whether the user has saved the sound in some form to their
		 * device **/
		private boolean isSaved;

		/** Whether the sound is currently playing **/
		private boolean isPlaying;

		/** This is the name of the soundboard file **/
		private String name;

		// Instance variables for the UI elements
		private ImageView _soundImage = null;
		private ImageView _playingImage = null;
		private TextView _title = null;
		private ImageButton _playButton = null;
		private ImageView _favoriteImage = null;
		private ImageView _newImage = null;
		private ImageButton _menuButton = null;
		private View row = null;

		// Other instance variables
		private View _toolbar;

		/**
		 * The constructor of the holder makes sure that all of the widgets are
		 * found and stored for future populating
		 * 
		 * @param row
		 *            {@link View} the view that we are holding in this object
		 */
		RingtoneEntryHolder(View row) {
			this.row = row;
			_soundImage = (ImageView) this.row
					.findViewById(R.id.ringtone_icon);
			_title = (TextView) this.row.findViewById(R.id.ringtone_name);
			_playButton = (ImageButton) this.row.findViewById(R.id.play_icon);
			_favoriteImage = (ImageView) this.row.findViewById(R.id.favorite);
			_menuButton = (ImageButton) this.row.findViewById(R.id.menu);
			_playingImage = (ImageView) this.row.findViewById(R.id.playing);
			_newImage = (ImageView) this.row.findViewById(R.id.isnew);
			_toolbar = this.row.findViewById(R.id.toolbar);
			// FONT_SIZE is passed to setTextSize(float), which takes the value in sp.
			_title = RingtonesListFragment.this.initTextView(_title, FONT_SIZE,
					App.FONT);
			// Creating any new row view also closes whichever toolbar is currently selected.
			dismissToolbar();
		}

		/**
		 * The method that populates the individual row elements with the actual
		 * values from the Cursor.
		 * 
		 * @param context
		 * @param c
		 *            the cursor that contains all of the values
		 */
		void populateFrom(Context context, Cursor c) {
			// The column indices are positions in RingtoneTableMetaData.PROJECTION, which lists the
			// table's columns in their order, so they fit the cursor of all columns as well.
			id = c.getInt(RingtoneTableMetaData.ID_COLUMN_INDEX);
			rawId = c.getInt(RingtoneTableMetaData.RAW_ID_COLUMN_INDEX); 
			imageId = c.getInt(RingtoneTableMetaData.IMAGE_ID_COLUMN_INDEX); 
			name = c.getString(RingtoneTableMetaData.NAME_COLUMN_INDEX); 
			isSaved = c.getInt(RingtoneTableMetaData.IS_SAVED_COLUMN_INDEX) == 1; 
			isFavorite = c.getInt(RingtoneTableMetaData.IS_FAVORITE_COLUMN_INDEX) == 1; 
			isPlaying = c.getInt(RingtoneTableMetaData.IS_PLAYING_COLUMN_INDEX) == 1; 
			isNew = c.getInt(RingtoneTableMetaData.IS_NEW_COLUMN_INDEX) == 1;

			_soundImage.setImageResource(imageId);
			_title.setText(name);
			if (isPlaying) {
				_playingImage.setImageResource(R.drawable.playing);
				_playButton.setImageResource(R.drawable.pause);
			} else {
				_playingImage.setImageResource(R.drawable.notplaying);
				_playButton.setImageResource(R.drawable.play);
			}

			// Play, pause or resume the sound of this row
			_playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View button) {
					// mCurrentTrackId holds a raw resource id, not a row id, and is -1 when
					// nothing is loaded. A different track always starts from the beginning,
					// playing or not. Tapping the current track pauses it if it is playing and
					// resumes it otherwise.
					if (mp.isPlaying()) {
						if (rawId != mCurrentTrackId) {
							playAudioResource(id, rawId, _playingImage, _playButton);
						} else {
							playPauseAudio(id, true);
						}
					} else {
						if (rawId != mCurrentTrackId) {
							playAudioResource(id, rawId, _playingImage, _playButton);
						} else {
							playPauseAudio(id, false);
						}
					}
				}
			});

			if (isFavorite) {
				_favoriteImage.setVisibility(View.VISIBLE);
			} else {
				_favoriteImage.setVisibility(View.GONE);
			}

			// the sound has been marked as New
			if (isNew && MainActivity.isFirstWeek(getActivity())) {
				_newImage.setVisibility(View.VISIBLE);
			} else {
				_newImage.setVisibility(View.GONE);
			}

			_menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View button) {
					// Vibrating for 30 ms needs the VIBRATE permission. Playback is stopped before
					// the toolbar opens.
					Vibrator v = (Vibrator) getActivity().getSystemService(
							Context.VIBRATOR_SERVICE);
					v.vibrate(30);
					stopMp();
					// this is a new toolbar, get rid of old ones
					if (_toolbar != selectedToolbar) {
						dismissToolbar();
					}

					// show our beautiful toolbar
					ExpandAnimation expandAni = new ExpandAnimation(_toolbar, 500);
					_toolbar.startAnimation(expandAni);
					selectedToolbar = _toolbar;

					// Favorite button
					final ImageButton favoriteButton = (ImageButton) _toolbar
							.findViewById(R.id.favorite);
					updateFavoriteButton(favoriteButton, isFavorite);
					favoriteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View button) {
							boolean fav = setFavorite(id);
							updateFavoriteButton(favoriteButton, fav);
							// update the corner overlay on the row
							if (fav) {
								_favoriteImage.setVisibility(View.VISIBLE);
							} else {
								_favoriteImage.setVisibility(View.GONE);
							}
							dismissToolbar();
						}
					});
					// Remove Button
					ImageButton removeButton = (ImageButton) _toolbar
							.findViewById(R.id.remove);
					removeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							deleteRingtone(id, name);
							dismissToolbar();
						}
					});
					// Alarm Button
					ImageButton alarmButton = (ImageButton) _toolbar
							.findViewById(R.id.alarm);
					alarmButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveSound(id, rawId, name,
									RingtoneManager.TYPE_ALARM);
							dismissToolbar();
						}
					});
					// Notifications Button
					ImageButton notificationButton = (ImageButton) _toolbar
							.findViewById(R.id.notification);
					notificationButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveSound(id, rawId, name,
									RingtoneManager.TYPE_NOTIFICATION);
							dismissToolbar();
						}
					});
					// Ringtones Button
					ImageButton ringtoneButton = (ImageButton) _toolbar
							.findViewById(R.id.ringtone);
					ringtoneButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							saveSound(id, rawId, name,
									RingtoneManager.TYPE_RINGTONE);
							dismissToolbar();
						}
					});
				}
			});
		}
	}

	class RingtonesAdapter extends CursorAdapter {
		RingtonesAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			RingtoneEntryHolder holder = (RingtoneEntryHolder) row.getTag();
			holder.populateFrom(context, cursor);
			
			// Only the last row gets the extra bottom padding. Rows are recycled, so every other
			// row must have its padding reset to 0. With 10 rows, position 9 is padded and
			// positions 0 to 8 are not.
			if ((cursor.getCount() - 1) == cursor.getPosition()) {
				row.setPadding(0, 0, 0, padding50dip);
			} else {
				row.setPadding(0, 0, 0, 0);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Each new row gets its holder as a tag; bindView relies on that tag being present.
			View row = getActivity().getLayoutInflater().inflate(
					R.layout.row_ringtone, parent, false);
			RingtoneEntryHolder holder = new RingtoneEntryHolder(row);
			row.setTag(holder);
			return row;
		}
	};
	
	private View selectedToolbar = null;

	/**
	 * This hides the tracked toolbar, sets its bottom margin to -50 pixels and forgets it. It does
	 * nothing when no toolbar is selected.
	 */
	private void dismissToolbar() {
		if (selectedToolbar != null) {
			((LinearLayout.LayoutParams) selectedToolbar.getLayoutParams()).bottomMargin = -50;
			selectedToolbar.setVisibility(View.GONE);
			selectedToolbar = null;
		}
	}
}
