/*
 * Shows the provider's favorite ringtone rows in a list and plays each row's raw sound resource on
 * tap. Each row also has an expandable toolbar that can toggle its favorite mark, delete its
 * copied file, or install it as the default alarm, notification or ringtone. Playback goes through
 * one MediaPlayer shared by every instance. mCurrentTrackId holds the loaded resource id (-1 when
 * none), and the provider's is_playing column marks the row whose icons show playback; setPlaying,
 * unsetPlaying and stopMp keep these in step. Installing copies the raw resource to an .mp3 file,
 * inserts or updates its MediaStore row, sets the system default and marks the provider row saved.
 * At most one row toolbar is open at a time, tracked in selectedToolbar.
 */
package com.norleren.ringtones.animalsringtones;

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
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListFragment;
import com.norleren.ringtones.animalsringtones.dao.RingtoneProviderMetaData.RingtoneTableMetaData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

/**
 * The fragment is its own loader callback; the loader's results only decide when the list replaces
 * the progress indicator.
 */
public class FavoritesListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
    
	private static final String TAG = "SoundboardActivity";
	private static final boolean DEBUG = true;
	public static final String ALARM_PATH = "/media/audio/alarms/";
	public static final String RINGTONE_PATH = "/media/audio/ringtones/";
	public static final String NOTIFICATION_PATH = "/media/audio/notifications/";
	public static final String ALARM_TYPE = "Alarm";
	public static final String RINGTONE_TYPE = "Ringtone";
	public static final String NOTIFICATION_TYPE = "Notification";
	/**
	 * Sent with the contact chooser; onActivityResult has no case for it, so its results go
	 * straight to the superclass.
	 */
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 2;
	/**
	 * The only request code onActivityResult acts on.
	 */
	private static final int RINGTONE_PICKER_RESULT = 999;

	/**
	 * Static, so every instance of this fragment shares one player; it is reset and reused for
	 * each sound rather than recreated.
	 */
	private static MediaPlayer mp = new MediaPlayer();
	protected CursorAdapter mAdapter;
	/**
	 * Raw resource id (not the row _id) of the sound loaded into mp, or -1 when nothing is loaded;
	 * the play button compares it with the row's rawId to choose between restarting and pausing or
	 * resuming.
	 */
	private int mCurrentTrackId = -1;
	/**
	 * Passed to initTextView for every row title.
	 */
	private int FONT_SIZE = 20;
	
	/**
	 * The one row toolbar currently expanded, or null; dismissToolbar hides it and clears this
	 * field.
	 */
	private View selectedToolbar = null;
	
	private String mCurFilter;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getString(R.string.error_no_favorites_items));
		setHasOptionsMenu(false);
		
		// managedQuery ties this cursor's lifecycle to the activity, and the selection limits the
		// adapter to rows whose is_favorite is 1.
		Cursor cursor = getActivity().managedQuery(
				RingtoneTableMetaData.CONTENT_URI, null, "is_favorite=1", null,
				null);
		mAdapter = new RingtonesAdapter(getActivity(), cursor);
		setListAdapter(mAdapter);
		// Start out with a progress indicator.
		setListShown(false);
		// Loader id 0 with this fragment as callbacks; its finish is what makes the list visible.
		getLoaderManager().initLoader(0, null, this);
		
		// Any change of scroll state collapses the open toolbar, because the toolbar belongs to a
		// row view that the list can reuse for another row while scrolling.
		getListView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						dismissToolbar();
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});
	}
	
	/**
	 * Queries every row, newest _id first; onLoadFinished only uses the finish event and does not
	 * hand this cursor to the adapter.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(),
				RingtoneTableMetaData.CONTENT_URI,
				RingtoneTableMetaData.PROJECTION, null, null, "_id DESC");
	}

	/**
	 * Called when a previously created loader is being reset, thus making its
	 * data unavailable.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Called when a previously created loader has finished its load.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
      	// The list should now be shown.
		if (isResumed()) {
			// Animate the swap from the progress indicator only when the fragment is resumed;
			// before that it is shown without animation.
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}
	@Override
	public void onStart() {
		 super.onStart();
	     // Stopping on both start and stop also clears is_playing in the provider, so rows never
	     // come back showing a sound as playing.
	     stopMp();
	}
	
    @Override
    public void onStop() {
        super.onStop();
        stopMp();
    }
	
	public void stopMp() {
		if (mp != null) {
			// stop() is refused on an idle player, and the track id is dropped so that the next
			// tap loads the sound again instead of starting a stopped player.
			if (mp.isPlaying()) {
				mp.stop();
			}
			mCurrentTrackId = -1;

			// Clears the flag on every row, which turns all pause icons back to play.
			unsetPlaying();
		}
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a picker result with RESULT_OK and a picked URI changes the default ringtone; every
		// path, including other request codes, ends in the superclass call, since each break just
		// leaves the switch.
		switch (requestCode) {
		case RINGTONE_PICKER_RESULT:
			if (resultCode == android.app.Activity.RESULT_OK) {
				Uri ringtoneUri = intent
						.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (ringtoneUri != null) {
					// If ringtoneUri is null most likely "Silent" was chosen
					RingtoneManager.setActualDefaultRingtoneUri(
							getActivity(), RingtoneManager.TYPE_RINGTONE,
							ringtoneUri);
					break;
				}
			} else if (resultCode == android.app.Activity.RESULT_CANCELED) {
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	/**
	 * 
	 * @param soundId
	 * @param soundTitle
	 */
	private void deleteRingtone(int soundId, String soundTitle) {
		// The path is rebuilt from the same id and title addRingtone used, so it points at the
		// copy that method wrote.
		File sbFile = getRingtoneFile(soundId, soundTitle);
		if (sbFile.exists()) {
			sbFile.delete();
		}
		// getContentUriForPath gives the external audio URI for paths on external storage and the
		// internal one otherwise, so the delete targets the table holding this file.
		Uri ringtoneUri = MediaStore.Audio.Media
				.getContentUriForPath(sbFile.getAbsolutePath());

		String where = MediaStore.MediaColumns.DATA + "=?";
		int deleteCode = this.getActivity().getContentResolver()
		.delete(ringtoneUri, where, new String[] { sbFile.getAbsolutePath() });
		// The count is 0 when MediaStore had no row for the path.
		Log.w(TAG, "MediaStore delete code: " + deleteCode);
		// Clears is_saved even if neither a file nor a MediaStore row existed.
		markDeleted(soundId);
		
		// The title is argument 0 of the message pattern.
		CharSequence toastMsg = MessageFormat.format(getText(
				R.string.ringtone_deleted).toString(),
				soundTitle);
		Toast.makeText(this.getActivity(), toastMsg, Toast.LENGTH_SHORT)
		.show();
	
	}
	/**
	 * 
	 * @param soundId
	 * @param resourceId
	 * @param soundTitle
	 * @param type
	 * @return
	 */
	private boolean addAndSetRingtone(int soundId, int resourceId,
			String soundTitle, int type) {
		// type is a RingtoneManager.TYPE_* value, used both for the MediaStore flag and for the
		// default being replaced; a null URI means copying or registering failed.
		Uri newUri = addRingtone(soundId, resourceId, soundTitle, type);

		if (newUri == null) {
			return false;
		} else {
			RingtoneManager.setActualDefaultRingtoneUri(this.getActivity(),
					type, newUri);
			return true;
		}

	}
	/**
	 * 
	 * @param soundId
	 * @param resourceId
	 * @param soundTitle
	 * @param type
	 * @return
	 */
	private Uri addRingtone(int soundId, int resourceId, String soundTitle,
			int type) {
		File sbFile = getRingtoneFile(soundId, soundTitle);
		ContentValues values = new ContentValues();
		Uri newUri = null;
		// First check if the file already exists.If not, write to disk. An existing file's own
		// MediaStore row is found by its path, as in deleteRingtone; without it null is returned.
		if (sbFile.exists()) {
			Uri ringtoneUri = MediaStore.Audio.Media.getContentUriForPath(sbFile
					.getAbsolutePath());
			Cursor row = this.getActivity().managedQuery(ringtoneUri,
					new String[] { MediaStore.MediaColumns._ID },
					MediaStore.MediaColumns.DATA + "=?",
					new String[] { sbFile.getAbsolutePath() }, null);
			if (!row.moveToFirst()) {
				return null;
			}
			newUri = ContentUris.withAppendedId(ringtoneUri, row.getLong(0));

			// Only the flag for the chosen type is set, so an existing row keeps flags from
			// earlier choices; an unknown type only logs and leaves values empty.
			switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
				break;
			case RingtoneManager.TYPE_ALARM:
				values.put(MediaStore.Audio.Media.IS_ALARM, 1);
				break;
			default:
				Log.w(TAG, "Unknown Ringtone Type!");
				break;
			}

			this.getActivity().getContentResolver()
					.update(newUri, values, null, null);

		} else {

			// The whole sound is buffered in memory: the array is sized by available() and filled
			// by one read().
			InputStream byteTone = getResources().openRawResource(resourceId);

			byte[] tempStore;
			long fileSize = 0;
			try {
				try {
					tempStore = new byte[byteTone.available()];
					byteTone.read(tempStore);
				} finally {
					byteTone.close();
				}
			} catch (IOException exception1) {
				return null;
			}
			// Creates the ringtones directory on first use.
			if (!sbFile.getParentFile().exists()) {
				sbFile.getParentFile().mkdirs();
			}
			// Any failure to open or write the file returns null before MediaStore is touched.
			try {
				final FileOutputStream saveTone = new FileOutputStream(
						sbFile.getAbsolutePath());
				try {
					saveTone.write(tempStore);
					saveTone.flush();
				} finally {
					saveTone.close();
				}
			} catch (FileNotFoundException fileNotFoundException) {
				return null;
			} catch (IOException ioException) {
				return null;
			}
			// The size recorded is that of the file as written.
			fileSize = sbFile.length();
			values.put(MediaStore.MediaColumns.DATA, sbFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, soundTitle);
			values.put(MediaStore.MediaColumns.SIZE, fileSize);
			// Fixed MIME type, matching the .mp3 name getRingtoneFile builds.
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
			values.put(MediaStore.Audio.Media.ARTIST,
					getString(R.string.app_name));
			// Booleans, so a known type sets exactly one of the three flags true; an unknown type
			// sets all three false.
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
			// ContentResolver.insert returns the new row's URI, or null if the provider refuses,
			// and that result is what the caller gets.
			newUri = this.getActivity().getContentResolver()
					.insert(ringtoneUri, values);
			// Marks the provider row saved once the insert has run, whatever its result.
			this.markSaved(soundId);
		}
		return newUri;
	}
	
	/**
	 * Example: name "Lion Roar" and id 7 give "<ringtones dir>/Lion_Roar7.mp3"; the id is appended
	 * before spaces are replaced, and only spaces are changed.
	 */
	private final File getRingtoneFile(int fileId, String name) {
		StringBuilder sbPath = new StringBuilder(
				SdCardUtils.getRingtonesDirectory(false));

		StringBuilder filename = new StringBuilder(name);
		filename.append(fileId).append(".mp3");

		sbPath.append('/').append(filename.toString().replaceAll(" ", "_"));
		return new File(sbPath.toString());
	}
	
	/**
	 * 
	 * @param id
	 */
	private void markSaved(int id) {
		// Sets is_saved to 1 on the provider row with this _id; markDeleted writes 0 the same way.
		ContentValues values = new ContentValues(1);
		values.put("is_saved", 1);
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, id);

		this.getActivity().getContentResolver()
				.update(ringtoneUri, values, null, null);
	}

	/**
	 * 
	 * @param id
	 */
	private void markDeleted(int id) {
		ContentValues values = new ContentValues(1);
		values.put("is_saved", 0);
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, id);

		this.getActivity().getContentResolver()
				.update(ringtoneUri, values, null, null);
	}

	/**
	 * 
	 * @param soundId
	 * @param resourceId
	 * @param soundTitle
	 * @param type
	 * @return
	 */
	private boolean saveSound(int soundId, int resourceId, String soundTitle,
			int type) {
		CharSequence toastMsg;
		// A toast is shown only on success, chosen by type; an unknown type that got through shows
		// the illegal type message and turns the result to false.
		boolean success = addAndSetRingtone(soundId, resourceId, soundTitle,
				type);
		if (success) {
			switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				toastMsg = MessageFormat.format(getText(
						R.string.ringtone_set_text).toString(),
						soundTitle);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				toastMsg = MessageFormat.format(getText(
						R.string.notification_set_text).toString(),
						soundTitle);
				break;

			case RingtoneManager.TYPE_ALARM:
				toastMsg = MessageFormat.format(getText(
						R.string.alarm_set_text).toString(),
						soundTitle);
				break;

			default:
				toastMsg = MessageFormat.format(getText(
						R.string.illegal_media_type_error).toString(),
						soundTitle);
				success = false;
				break;
			}
			Toast.makeText(this.getActivity(), toastMsg, Toast.LENGTH_SHORT)
					.show();
		}

		return success;
	}

	/**
	 * @param soundId
	 * @param resourceId
	 * @param soundTitle
	 * @return
	 */
	private boolean chooseContactForRingtone(int soundId, int resourceId,
			String soundTitle) {
		// Registers the sound as a ringtone (flag set) without making it the default, then hands
		// its MediaStore URI to ChooseContactActivity with the title as extra "ringtoneName".
		final Uri ringtoneUri = addRingtone(soundId, resourceId,
				soundTitle, RingtoneManager.TYPE_RINGTONE);
		try {
			if (ringtoneUri != null) {
				Intent chooseContactIntent = new Intent(
						Intent.ACTION_EDIT, ringtoneUri,
						getActivity(),
						ChooseContactActivity.class);
				chooseContactIntent.putExtra("ringtoneName",
						soundTitle);
				this.startActivityForResult(chooseContactIntent,
						REQUEST_CODE_CHOOSE_CONTACT);
			} else {
				Toast.makeText(this.getActivity(),
						this.getText(R.string.error_assign_contact),
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			Log.e(TAG, "Couldn't open Choose Contact window");
		}

		return true;
	}

	/**
	 * Start playing the ringtone
	 * 
	 */
	public synchronized void playAudioResource(int soundID, int resourceId,
			ImageView playingView, ImageButton playButton) {
		// Configure the media player
		mCurrentTrackId = resourceId;
		// Provider flags are switched to this row before playback begins, so the icons update even
		// if playSound then fails and resets the player.
		setPlaying(soundID);
		// On completion both the is_playing flags and mCurrentTrackId are cleared, so the next tap
		// on the same row loads the sound again instead of resuming a finished player.
		playSound(resourceId, new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				unsetPlaying();
				mCurrentTrackId = -1;

			}
		});
	}

	/**
	 * @param soundNameText
	 * @param fontSize
	 * @param fontFilename
	 * @return
	 */
	private TextView initTextView(TextView soundNameText, int fontSize,
			String fontFilename) {
		// A new Typeface is created from the asset on every call, which happens once per row view
		// created.
		soundNameText.setTextSize(fontSize);
		soundNameText.setTypeface(Typeface.createFromAsset(this
				.getActivity().getAssets(), fontFilename));
		return soundNameText;
	}

	/**
	 * @param soundId
	 * @param isPause
	 */
	private synchronized void playPauseAudio(int soundId, boolean isPause) {
		if (isPause) {
			if (mp != null) {
				mp.pause();
			}

			unsetPlaying();
		} else {
			if (mp != null) {
				mp.start();
			}

			// Re-marks the row as playing, clearing any other row first.
			setPlaying(soundId);
		}

	}

	/**
	 * Handles playback errors by releasing the player
	 * 
	 * @param throwable
	 */
	protected void onPlayerException(Throwable throwable) {
		// Every player error ends here, leaving the player idle and no row marked playing.
		releasePlayer();
	}

	/**
	 * Release ringtone player resources
	 */
	protected synchronized void releasePlayer() {
		// Clearing the id makes the next tap go through playAudioResource and load the sound from
		// scratch.
		mCurrentTrackId = -1;
		unsetPlaying();

		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}

			// reset returns the player to the idle state, the only state in which setDataSource is
			// accepted.
			mp.reset();
		}
	}

	protected void playSound(int soundId,
			MediaPlayer.OnCompletionListener onCompletionListener) {
		// Always uses the shared static player.
		this.playSound(mp, soundId, onCompletionListener);
	}

	/**
	 * 
	 * @param mPlayer
	 * @param soundId
	 * @param onCompletionListener
	 */
	protected void playSound(MediaPlayer mPlayer, int soundId,
			MediaPlayer.OnCompletionListener onCompletionListener) {
		AssetFileDescriptor afd = getResources().openRawResourceFd(soundId);
		try {
			// Reset first, because setDataSource is only accepted in the idle state and the player
			// may hold an earlier sound.
			mPlayer.reset();

			mPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
            // Close the afd to free up resources
            afd.close();
			// prepare is synchronous, so this blocks the calling thread until the sound is ready;
			// closing the descriptor just before is fine since the player keeps its own reference.
			mPlayer.prepare();
			mPlayer.start();

			// The listener is attached after start and replaces any earlier one.
			mPlayer.setOnCompletionListener(onCompletionListener);
		} catch (IllegalArgumentException iae) {
			onPlayerException(iae);
		} catch (IllegalStateException ise) {
			onPlayerException(ise);
		} catch (IOException ioe) {
			onPlayerException(ioe);
		}
	}

	/**
	 * Update favorite button
	 */
	private void updateFavoriteButton(ImageView favImage, boolean isFav) {

		// The glowing image stands for a favorite, the plain one for not.
		if (isFav) {
			favImage.setImageResource(R.drawable.favorite_glow);
		} else {
			favImage.setImageResource(R.drawable.favorite);
		}
	}

	/**
	 * Update the button based on whether or not the ringtone is playing
	 * 
	 * @param isPlaying
	 */

	protected void updatePlayPauseButton(ImageButton playPauseButton,
			boolean isPlaying) {
		// Shows the action a tap would take: play while idle, pause while playing.
		if (!isPlaying) {
			playPauseButton.setImageResource(R.drawable.play);
		} else {
			playPauseButton.setImageResource(R.drawable.pause);
		}
	}

	/**
	 * Look at the value for a "is_favorite" column for a particular _id in the
	 * database
	 * 
	 * @return boolean value for the column, will treat null as false
	 */
	protected boolean isFavorite(int id) {
		// Reads the second column of FAVORITE_PROJECTION for this _id; a missing row logs and
		// finishes the host activity.
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, id);
		Cursor cursor = this.getActivity().managedQuery(ringtoneUri,
				RingtoneTableMetaData.FAVORITE_PROJECTION, null, null, null);

		if (!cursor.moveToFirst()) {
			Log.w(TAG, "Ringtone URI doesn't exist in the database.");
			this.getActivity().finish();
		}
		return cursor.getInt(1) == 1;

	}

	/**
	 * Look at the value for a "is_playing" column for a particular _id in the
	 * database
	 * 
	 * @return boolean value for the column, will treat null as false
	 */
	protected boolean isPlaying(int id) {
		// Same lookup as isFavorite, but reading the second column of PLAYING_PROJECTION.
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, id);
		Cursor cursor = this
				.getActivity()
				.managedQuery(ringtoneUri, 
						RingtoneTableMetaData.PLAYING_PROJECTION,
						null, null, null);

		if (!cursor.moveToFirst()) {
			Log.w(TAG, "Ringtone URI doesn't exist in the database.");
			this.getActivity().finish();
		}
		return cursor.getInt(1) == 1;
	}

	/**
	 * Update the DB to toggle the ringtone's Favorite mark
	 * 
	 * @return newValue The new boolean value
	 */
	protected boolean setFavorite(int id) {
		Uri ringtoneUri = ContentUris.withAppendedId(
				RingtoneTableMetaData.CONTENT_URI, id);
		// Toggles from the stored value; for example a stored 1 writes 0 and returns false, and a
		// stored 0 writes 1 and returns true.
		boolean isFavorite = isFavorite(id);
		ContentValues values = new ContentValues();
		int newValue = isFavorite ? 0 : 1;
		values.put("is_favorite", newValue);
		ContentResolver cr = this.getActivity().getContentResolver();
		cr.update(ringtoneUri, values, null, null);
		return !isFavorite;
	}

	/**
	 * Mark all items as non playing
	 */
	private void unsetPlaying() {
		// Exceptions are only logged, so a call made while the fragment has no activity does not
		// throw.
		try {

			ContentValues values = new ContentValues();

			values.put("is_playing", 0);
			ContentResolver cr = this.getActivity().getContentResolver();
			cr.update(RingtoneTableMetaData.CONTENT_URI, values,
					"is_playing=1", null);
		} catch (Exception ex) {
			Log.i(TAG,
					"Cannot unset the playing indicator" + ex.getMessage());
		}

	}
	
	/**
	 * Mark the given ringtone as playing
	 */
	private void unsetPlaying(int id) {
		// Sets is_playing to 1 on the given row only, without clearing other rows.
		try {
			ContentValues values = new ContentValues();

			ContentResolver cr = this.getActivity().getContentResolver();
			Uri ringtoneUri = ContentUris.withAppendedId(RingtoneTableMetaData.CONTENT_URI, id);
			values.put("is_playing", 1);
			cr.update(ringtoneUri, values, null, null);
		} catch (Exception ex) {
			Log.i(TAG, "Cannot unset the playing indicator" + ex.getMessage());
		}

	}

	/**
	 * Unset the previous ringtone as playing and set the new one
	 */
	protected void setPlaying(int id) {
		// mark current as not playing
		ContentValues values = new ContentValues();
		// The same ContentValues is reused: first every row flagged 1 is cleared, then this one
		// row is set, leaving only this id marked; unlike unsetPlaying, errors are not caught
		// here.
		values.put("is_playing", 0);
		ContentResolver cr = this.getActivity().getContentResolver();
		cr.update(RingtoneTableMetaData.CONTENT_URI, values,
				"is_playing=1", null);

		// mark this id as playing
		Uri ringtoneUri = ContentUris.withAppendedId(RingtoneTableMetaData.CONTENT_URI, id);
		values.put("is_playing", 1);
		cr.update(ringtoneUri, values, null, null);
	}
	
	/**
	 * Init the view holder
	 * 
	 */
	class RingtoneEntryHolder {
		private ImageView _soundImage = null;
		private ImageView _playingImage = null;
		private TextView _title = null;
		private ImageButton _playButton = null;
		private ImageView _favoriteImage = null;
		private ImageView _newImage = null;
		private ImageButton _menuButton = null;
		private View row = null;
		private View _toolbar;
		private int id;
		private int rawId;
		private int imageId;
		private String name;
		private boolean isSaved;
		private boolean isFavorite;
		private boolean isPlaying;
		private boolean isNew;

		/**
		 * Called once per inflated row; the holder then lives in the row's tag.
		 */
		RingtoneEntryHolder(View rowIn) {
			row = rowIn;
			_soundImage = (ImageView) row.findViewById(R.id.ringtone_icon);
			_title = (TextView) row.findViewById(R.id.ringtone_name);
			_playButton = (ImageButton) row.findViewById(R.id.play_icon);
			_favoriteImage = (ImageView) row.findViewById(R.id.favorite);
			_menuButton = (ImageButton) row.findViewById(R.id.menu);
			_playingImage = (ImageView) row.findViewById(R.id.playing);
			_newImage = (ImageView) row.findViewById(R.id.isnew);
			_toolbar = row.findViewById(R.id.toolbar);
			initTextView(_title, FONT_SIZE, App.FONT);
			// Collapses whatever toolbar is expanded now, not only this row's.
			dismissToolbar();
		}

		/**
		 * 
		 * @param context
		 * @param c
		 */
		void populateFrom(Context context, Cursor c) {
			// The column indices are positions in RingtoneTableMetaData.PROJECTION, which lists the
			// table's columns in their order, so they fit this cursor of all columns. Any non-1
			// value reads as false.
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

			// Icons follow the provider's is_playing column, which setPlaying and unsetPlaying
			// maintain.
			if (isPlaying) {
				_playingImage.setImageResource(R.drawable.playing);
				_playButton.setImageResource(R.drawable.pause);
			} else {
				_playingImage.setImageResource(R.drawable.notplaying);
				_playButton.setImageResource(R.drawable.play);
			}

			_playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View button) {
					// Four cases: playing another sound restarts with this one; playing this one
					// pauses; idle with this one loaded resumes; idle otherwise, including after
					// stopMp sets the id to -1, starts from the beginning.
					if (mp.isPlaying()) {
						// if it is playing, but not the current track, stop it
						// and play current track instead
						if (rawId !=  mCurrentTrackId) {
							playAudioResource(id, rawId, _playingImage,
									_playButton);
						} else { // pause the playing current track
							playPauseAudio(id,
									true);
						}
					} else {
						if (rawId !=  mCurrentTrackId) {
							// a different track, so start it from the beginning
							playAudioResource(id, rawId,
									_playingImage, _playButton);
						} else { // play the current track from where it left off

							playPauseAudio(id, 
									false);
						}
					}
				}
			});

			if (isFavorite) {
				_favoriteImage.setVisibility(View.VISIBLE);
			} else {
				_favoriteImage.setVisibility(View.GONE);
			}

			// The badge needs both the row's is_new flag and a true result from
			// MainActivity.isFirstWeek.
			if (isNew && MainActivity.isFirstWeek(getActivity())) {
				_newImage.setVisibility(View.VISIBLE);
			} else {
				_newImage.setVisibility(View.GONE);
			}
			// Opening a toolbar vibrates for 30 ms and stops playback; it then collapses any other
			// row's open toolbar before expanding this one, and rebinds the toolbar buttons on
			// every open so they use this holder's current values.
			_menuButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Vibrator v = (Vibrator) getActivity().getSystemService(
							Context.VIBRATOR_SERVICE);
					v.vibrate(30);
					stopMp();
					// Tapping the menu of the already open row skips the dismissal and replays the
					// expand animation on it.
					if (_toolbar != selectedToolbar) {
						dismissToolbar();
					}
					ExpandAnimation expandAni = new ExpandAnimation(_toolbar,
							500);
					_toolbar.startAnimation(expandAni);
					selectedToolbar = _toolbar;
					final ImageButton favoriteButton = (ImageButton) _toolbar
							.findViewById(R.id.favorite);
					// Starts from the isFavorite value of the last bind.
					updateFavoriteButton(favoriteButton,
							isFavorite);
					favoriteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View button) {
							// The toggle returns the new value, which updates both the toolbar
							// button and the row's badge without waiting for a rebind.
							boolean fav = setFavorite(id);
							updateFavoriteButton(favoriteButton, fav);
							if (fav) {
								_favoriteImage.setVisibility(View.VISIBLE);
							} else {
								_favoriteImage.setVisibility(View.GONE);
							}
							dismissToolbar();
						}
					});

					ImageView removeButton = (ImageButton) _toolbar
							.findViewById(R.id.remove);
					removeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removes the copied file and its MediaStore row, but the provider row
							// stays and only loses its saved mark.
							deleteRingtone(id, name);
							dismissToolbar();
						}
					});

					ImageView alarmButton = (ImageButton) _toolbar
							.findViewById(R.id.alarm);
					alarmButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Copies the file if needed, registers it and sets it as the default;
							// the toolbar collapses whether or not that succeeded.
							saveSound(id, rawId, 
									name, RingtoneManager.TYPE_ALARM);
							dismissToolbar();
						}
					});

					ImageView notificationButton = (ImageButton) _toolbar
							.findViewById(R.id.notification);
					notificationButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveSound(id, rawId, 
									name,
									RingtoneManager.TYPE_NOTIFICATION);
							dismissToolbar();
						}
					});

					ImageView ringtoneButton = (ImageButton) _toolbar
							.findViewById(R.id.ringtone);
					ringtoneButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							saveSound(id, rawId, 
									name, RingtoneManager.TYPE_RINGTONE);
							dismissToolbar();
						}

					});
				}
			});
		}
	}


	/**
	 * Handles rebinding the view in the ListView
	 * 
	 */
	class RingtonesAdapter extends CursorAdapter {

		/**
		 * The two-argument CursorAdapter constructor turns on auto-requery, so the cursor is
		 * re-queried when its content observer reports a change.
		 */
		RingtonesAdapter(Context context, Cursor ringtonesCursor) {
			super(context, ringtonesCursor);
		}

		@Override
		public void bindView(View row, Context context, Cursor cursor) {
			// Rows always come from newView, so the tag is always a RingtoneEntryHolder, which is
			// refilled for whatever row this view now shows.
			RingtoneEntryHolder holder = (RingtoneEntryHolder) row.getTag();
			holder.populateFrom(context, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// The parent only supplies layout parameters; the list attaches the row itself.
			View row = getActivity().getLayoutInflater().inflate(
					R.layout.row_ringtone, parent, false);
			RingtoneEntryHolder holder = new RingtoneEntryHolder(row);
			row.setTag(holder);
			return row;
		}
	}

	/**
	 * Called on scroll, on row creation, when another menu opens and after each toolbar action;
	 * does nothing when no toolbar is open.
	 */
	private void dismissToolbar() {
		if (selectedToolbar != null) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) selectedToolbar
					.getLayoutParams();
			// Sets the bottom margin to -50 and hides the view; the field is cleared so the next
			// menu tap sees no toolbar open.
			layoutParams.bottomMargin = -50;
			selectedToolbar.setVisibility(View.GONE);
			selectedToolbar = null;
		}
	}

}
