/*
 * Each request runs on the IntentService's worker thread, one at a time. The request goes through
 * these steps in order: check the sound type, check the item, copy the file into the public folder
 * for that type, insert it into MediaStore, set it as the default, then read the default back. The
 * copy must exist before the insert, because the MediaStore row takes its path and size. Any
 * IOException or RuntimeException becomes one ERROR broadcast whose message joins the sound kind
 * and the exception text. A bad type is reported before anything is written.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it (an asset of
 * the playlist's folder, or a remote file over HTTP) to the shared Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore as that kind of sound and sets it as the default. Replies
 * with a local RINGTONE_SET or ERROR broadcast carrying a MESSAGE for the user.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces the extras and actions so they cannot clash with other components' keys.
     */
    private static final String PREFIX = "com.mivorio.dangdutngomongapikapik.ilyasmusik.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    /** The MediaStore URI of the new default (RINGTONE_SET only). */
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * Used for both the connect and read timeouts of a download.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no request, so nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra gives 0, which matches none of TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM, so that request ends at the next check.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        if (typeNameId(type) == 0) {
            broadcast(new Intent(ACTION_ERROR).putExtra(EXTRA_MESSAGE, getString(R.string.unknown_sound_type, type)));
            return;
        }
        // Looked up before the try because both the success and error messages need it.
        String typeName = getString(typeNameId(type));
        try {
            // Live streams have no file to copy. The exception's message becomes the tail of the
            // ERROR message.
            if (item == null || item.uri == null || item.type.isLive()) {
                throw new IOException(getString(R.string.error_could_not_get_selected_item));
            }
            File file = copy(item, folder, Environment.getExternalStoragePublicDirectory(directoryOf(type)));
            Uri uri = addToMediaStore(item, file, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            // Reads the setting back to confirm it took; a mismatch becomes an error whose text is
            // the new URI.
            if (!uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
                throw new IOException(uri.toString());
            }
            broadcast(new Intent(ACTION_RINGTONE_SET).putExtra(EXTRA_URI, uri.toString())
                    .putExtra(EXTRA_MESSAGE, getString(R.string.ringtone_set, typeName, item.title)));
        } catch (IOException | RuntimeException e) {
            broadcast(new Intent(ACTION_ERROR)
                    .putExtra(EXTRA_MESSAGE, getString(R.string.unable_to_set_ringtone, typeName, e.getMessage())));
        }
    }

    private void broadcast(Intent intent) {
        // An intent's categories must all be listed in a receiver's filter, so local receivers
        // need CATEGORY_DEFAULT in theirs to get these.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The string naming the kind of sound, or 0 for a type that is none of the three. */
    private static int typeNameId(int type) {
        // onHandleIntent only goes on when this returns non-zero, so directoryOf is only reached
        // with one of these three types.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return R.string.ringtone;
        case RingtoneManager.TYPE_NOTIFICATION:
            return R.string.notification_sound;
        case RingtoneManager.TYPE_ALARM:
            return R.string.alarm_sound;
        default:
            return 0;
        }
    }

    private static String directoryOf(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return Environment.DIRECTORY_RINGTONES;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        default:
            // Reached only with TYPE_ALARM, given the check in onHandleIntent.
            return Environment.DIRECTORY_ALARMS;
        }
    }

    /** Copies the track into the directory under its own file name; returns the copy. */
    private File copy(AudioItem item, String folder, File directory) throws IOException {
        String name = item.isAsset() ? new File(item.uri).getName() : Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            throw new IOException(getString(R.string.unable_to_determine_filename));
        }
        // mkdirs is tried only when the folder is missing; failure is reported with the folder's
        // path.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(directory.getPath());
        }
        File file = new File(directory, name);
        try {
            if (item.isAsset()) {
                // Assets live under the playlist's folder: folder "pl" and uri "x.mp3" open
                // "pl/x.mp3". With no folder, the uri is used as is.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (InputStream in = getAssets().open(path)) {
                    write(in, file);
                }
            } else {
                download(item.uri, file);
            }
        } catch (IOException e) {
            // Removes a partial copy so no truncated file is left under that name, then rethrows
            // the original error.
            file.delete();
            throw e;
        }
        return file;
    }

    private static void download(String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Any status other than 200, including other 2xx codes, fails the copy; the message
            // carries the URL and status.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                write(in, file);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void write(InputStream in, File file) throws IOException {
        // Overwrites any earlier copy of the same name.
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    /** Replaces any MediaStore entry for the file with one marked as the given kind of sound. */
    private Uri addToMediaStore(AudioItem item, File file, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The copy lives in shared storage, which is MediaStore's external volume.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Removes any row for this path first, so setting the same track again leaves one row
        // instead of two.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeTypeOf(file.getName()));
        if (item.artist != null && item.artist.length() > 0) {
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        }
        // Exactly one of these three flags is true for a valid type. IS_MUSIC is false so the copy
        // is not flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(table, values);
        // A null insert result means no row was made, so the default cannot be set.
        if (uri == null) {
            throw new IOException(path);
        }
        return uri;
    }

    private static String mimeTypeOf(String name) {
        // Returns "" when the name has no extension. MimeTypeMap keys are lower case, so "X.MP3"
        // is looked up as "mp3".
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String mimeType = extension.length() > 0 ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        // When the map has no entry, the JDK's name-based guess is used.
        return mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(name);
    }
}
