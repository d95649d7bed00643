/*
 * Tests the context menu entry that sets a track as the notification sound. With both permissions
 * granted, the asset is copied into the public notifications directory, a row is inserted into the
 * MediaStore and that row becomes the default notification sound. With storage permission refused,
 * nothing is started and the default stays unset. MediaStoreProvider is registered under the media
 * authority and keeps inserted rows in memory, so the test can read back exactly what was
 * inserted.
 */
package com.mivorio.dangdutngomongapikapik.ilyasmusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Setting a track as ringtone, notification or alarm sound from the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Group id of the notification entry in a row's context menu; the second test also passes it
     * as the permission request code, so the screen is expected to use the group as that code.
     */
    private static final int NOTIFICATION = 2;

    @Test
    public void assetTrackBecomesTheNotificationSound() {
        // Storage must report mounted for the copy into the public directory to be attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider media = Robolectric.buildContentProvider(MediaStoreProvider.class).create(mediaAuthority()).get();
        AppHost host = AppHost.launch();
        // Granting both permissions up front skips the request dialog, so selecting the item leads
        // straight to the copy and insert.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);

        host.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, TrackInfoTest.contextItem(host, 0, NOTIFICATION));
        host.settle();

        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a.wav");
        assertTrue(copy.length() > 0);
        // Exactly one insert happened, and its id is 1 because lastId starts at 0 and is
        // pre-incremented.
        assertEquals(1, media.rows.size());
        ContentValues row = media.rows.get(1L);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(false, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default must point at the inserted row: the provider returned id 1, so the URI ends
        // in /1.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(host.app.getString(R.string.ringtone_set, host.app.getString(R.string.notification_sound), "Tone A"),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedStoragePermissionDropsTheRequest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost host = AppHost.launch();
        host.activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, TrackInfoTest.contextItem(host, 0, NOTIFICATION));
        host.settle();
        // Without a grant, the screen's first step is to ask for storage permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);

        // A denial arrives under request code NOTIFICATION; after it, no service is started and
        // the default sound stays null.
        host.activity.onRequestPermissionsResult(NOTIFICATION, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        host.settle();

        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * One ProviderInfo carries both authorities, separated by ';', so both names reach the same
     * instance and getType sees the rows that insert stored.
     */
    private static ProviderInfo mediaAuthority() {
        ProviderInfo info = new ProviderInfo();
        // The second form is how RingtoneManager names the provider when it asks for the MIME type.
        info.authority = MediaStore.AUTHORITY + ";0@" + MediaStore.AUTHORITY;
        return info;
    }

    /** The device's MediaStore, as far as setting a ringtone uses it. */
    public static class MediaStoreProvider extends ContentProvider {

        /**
         * Insertion-ordered and package-visible so assertions can read rows by id.
         */
        final Map<Long, ContentValues> rows = new LinkedHashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Pre-increment makes the first id 1. The values are copied so later changes by the
            // caller do not alter the stored row.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public String getType(Uri uri) {
            // Requires the URI to end in an id that insert returned; the MIME type is read back
            // from that stored row.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            // The selection text is ignored; each row whose DATA equals the first argument is
            // removed. With one matching row, before is 1 and the result is 1 - 0 = 1.
            rows.values().removeIf(row -> row.getAsString(MediaStore.MediaColumns.DATA).equals(selectionArgs[0]));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
