/*
 * Runs one request per intent on the IntentService worker thread. onHandleIntent reads the extras,
 * openAudio opens the asset or cached download, and addToSharedFolder writes the copy and its
 * media store row; only then is the default set. Every failing stage sends its own ERROR broadcast
 * and returns, so each intent produces at most one broadcast. Both broadcasts go through
 * LocalBroadcastManager, so only receivers in this process see them.
 */
package com.mivorio.dev459376.app855359;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes an episode the default ringtone, notification sound or alarm sound: copies its audio (the
 * asset, or the downloaded file) to the matching shared folder, adds the copy to the media store
 * with the matching flag and sets it as the default with RingtoneManager. Answers with the
 * broadcast RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * A parcelable AudioItem; its title appears in every error message.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev459376.app855359.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset subfolder that openAudio puts in front of an asset item's name.
     */
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev459376.app855359.SetRingtoneService.AUDIO_FOLDER";
    // RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4).
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev459376.app855359.SetRingtoneService.RINGTONE_TYPE";
    // The media store entry that became the default (with RINGTONE_SET).
    public static final String EXTRA_RINGTONE_URI = "com.mivorio.dev459376.app855359.SetRingtoneService.RINGTONE_URI";
    /**
     * The text of the ERROR broadcast, which can be null when the caught exception has no message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev459376.app855359.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev459376.app855359.SetRingtoneService.ERROR";

    // The cache the episode list keeps its downloads in.
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing extra means a ringtone; any value other than 1, 2 or 4 makes getSharedFolder
        // throw IllegalArgumentException.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Uri ringtoneUri;
        try {
            // The input is closed in the finally block whether or not the copy succeeds; copy
            // closes the output stream itself.
            InputStream in = openAudio(item, folder);
            try {
                ringtoneUri = addToSharedFolder(in, item, type);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            broadcastError(getString(R.string.ringtone_error_no_file, item.title));
            return;
        } catch (IOException e) {
            broadcastError(getString(R.string.ringtone_error_copy, item.title, e.getMessage()));
            return;
        }
        // Null means the media store insert returned no row, so there is nothing to set as
        // default.
        if (ringtoneUri == null) {
            broadcastError(getString(R.string.ringtone_error_media_store, item.title));
            return;
        }
        try {
            // Runs only once the copy and its row exist, because the system setting is pointed at
            // this content URI.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (SecurityException e) {
            // The app may not write the system settings.
            broadcastError(e.getMessage());
            return;
        }
        // Returns the type so the receiver knows which default changed.
        Intent broadcast = new Intent(BROADCAST_RINGTONE_SET);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_RINGTONE_TYPE, type);
        broadcast.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The shared folder of the sounds of this type (a folder name of Environment).
     */
    private static String getSharedFolder(int type)
    {
        // For example, TYPE_ALARM (4) gives DIRECTORY_ALARMS; the result serves as the
        // RELATIVE_PATH prefix on Q and later, and as the public directory name before Q.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Opens the episode's audio: the asset (under the playlist's folder), or the file the list's
     * cache downloaded. FileNotFoundException when there is none.
     */
    private InputStream openAudio(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset()) {
            String fileName = item.uri;
            // With no folder, the name is looked up at the root of the assets; with folder "a" and
            // uri "b.mp3", "a/b.mp3" is opened.
            if (folder != null && !"".equals(folder)) {
                fileName = folder + '/' + fileName;
            }
            return getAssets().open(fileName);
        }
        // A null map is handled like a missing entry, and both end in FileNotFoundException.
        AudioCacheMap cache = AudioCacheService.getCacheMap(AUDIO_CACHE_FILE);
        if (cache == null || !cache.isCached(item.uri)) {
            throw new FileNotFoundException(item.uri);
        }
        // Streams the downloaded file from the path the cache recorded for this URI.
        return new FileInputStream(cache.getFilePath(item.uri));
    }

    /**
     * Copies the audio into the shared folder of the type and adds it to the media store as a
     * sound of that type. Returns its media store entry, or null when the media store refuses it.
     */
    private Uri addToSharedFolder(InputStream in, AudioItem item, int type) throws IOException
    {
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an unknown extension, and that null is stored
        // as is.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For a valid type exactly one of the three flags is true, and IS_MUSIC stays false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: the media store places the file in the shared folder and the copy
            // is written through it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSharedFolder(type) + '/');
            // The row is inserted before anything is written, because the insert is what creates
            // the file the copy goes into.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // Opens the new row for writing; copy closes that stream.
                copy(in, resolver.openOutputStream(uri));
            }
            // When the insert fails, nothing is copied and null is returned, which the caller
            // reports as a media store error.
            return uri;
        }
        // Before Q the file is written directly to the public folder, and the row is added
        // afterwards.
        File directory = Environment.getExternalStoragePublicDirectory(getSharedFolder(type));
        // mkdirs runs only when the folder is missing; if it fails, the IOException is reported as
        // a copy error.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        // A file of the same name in that folder is overwritten by the FileOutputStream.
        File file = new File(directory, name);
        copy(in, new FileOutputStream(file));
        // DATA and SIZE are set after the copy, so SIZE is the length actually written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // getContentUriForPath chooses the audio table that matches the file's path.
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    /**
     * Copies in to out and closes out.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try {
            // Copies in 8 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            // The output is closed even when read or write throws; the input stays with the
            // caller.
            out.close();
        }
    }

    /**
     * Sends the failure text as the sole ERROR broadcast for this job.
     */
    private void broadcastError(String message)
    {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
