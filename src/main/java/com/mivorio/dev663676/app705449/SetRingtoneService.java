/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, folder
 * and sound type from extras named with PREFIX, copies the track into the public folder for that
 * type, inserts a MediaStore row for the copy, and makes that row's uri the default sound of the
 * type. The steps must run in this order: register needs the copied file, and RingtoneManager
 * needs the inserted uri. Any IOException or SecurityException along the way turns the result
 * broadcast into ERROR.
 */
package com.mivorio.dev663676.app705449;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track
 * (a bundled asset, or a file at its url) is copied to the shared folder of
 * its sound type, registered in the MediaStore and set with RingtoneManager.
 * The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	
	/**
	 * Every extra key and broadcast action is this prefix plus a short name, so senders and
	 * receivers must build names the same way.
	 */
	private static final String PREFIX = "com.mivorio.dev663676.app705449.SetRingtoneService.";
	
	public SetRingtoneService() {
		super("SetRingtoneService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
		int ringtoneType = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Success is assumed here and the catch replaces it, so exactly one broadcast is sent
		// whichever way the steps end.
		String action = PREFIX + "RINGTONE_SET";
		try {
			File file = copyTrack(item, folder, ringtoneType);
			Uri uri = register(item, file, ringtoneType);
			RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
		} catch (IOException | SecurityException e) {
			// SecurityException: storage or system settings may not be written.
			e.printStackTrace();
			action = PREFIX + "ERROR";
		}
		Intent resultIntent = new Intent(action);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}
	
	/**
	 * An asset's path is relative to the playlist folder, as the screens open it:
	 * folder "audio" and url "a.mp3" give "audio/a.mp3".
	 */
	private File copyTrack(AudioItem item, String folder, int ringtoneType) throws IOException {
		// Any type other than notification or alarm, including an unknown value, falls back to the
		// ringtones folder.
		String directory = ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// mkdirs is tried only when the folder is missing, and a failure ends the copy before any
		// stream is opened.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Unable to create " + dir);
		}
		// The copy is named after the url's last path segment, so "audio/a.mp3" becomes a.mp3 in
		// the folder; FileOutputStream then overwrites an earlier copy with the same name.
		File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url)
				: new URL(item.url).openStream();
		// The nested finally blocks close the output before the input, and they close the input
		// even when opening the output throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}
	
	/**
	 * A row already there for the same file is replaced, so setting a track twice
	 * leaves one entry.
	 */
	private Uri register(AudioItem item, File file, int ringtoneType) throws IOException {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The shared folders of copyTrack are on external storage.
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// Deleting by the DATA path before inserting keeps repeated settings of one track down to
		// a single row.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri uri = getContentResolver().insert(contentUri, values);
		if (uri == null) {
			throw new IOException("Unable to register " + path);
		}
		return uri;
	}
}
