/*
 * Builds AudioItems from the app's track resource arrays and starts SetRingtoneService with an
 * intent carrying the item, a null folder and a RingtoneManager type. onHandleIntent is called on
 * the test's own thread. After the main looper idles, the receiver from setUp holds exactly one
 * RINGTONE_SET or ERROR broadcast. On success the test follows the new default sound URI into the
 * media content provider. There it checks the row's title and type flags, and that its file is a
 * byte-for-byte copy of the asset in that type's standard folder.
 */
package com.mivorio.dev459376.app855359;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/*
 * Set as ringtone, notification or alarm sound: SetRingtoneService started with the extras the
 * episode list sends, as its worker thread would run it.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Both the service's broadcast actions and its intent extras are this prefix plus a name.
     */
    private static final String PREFIX = "com.mivorio.dev459376.app855359.SetRingtoneService.";

    private Context context;
    /**
     * The receiver is never unregistered; the next setUp's freshBroadcasts replaces the manager it
     * was registered on.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        SystemDriver.freshBroadcasts();
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The episode of this index in the list's resource arrays. */
    private AudioItem episode(int index) {
        AudioItem.AudioItemBuilder ib = new AudioItem.AudioItemBuilder();
        // The same index is used in both arrays, so the file and title belong to one episode.
        ib.uri = context.getResources().getStringArray(R.array.Podcast34651_track_files)[index];
        ib.title = context.getResources().getStringArray(R.array.Podcast34651_track_titles)[index];
        return ib.build();
    }

    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // The folder extra is sent explicitly as null; the success test still expects the copy
        // under the type's standard directory.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Creating the service with this intent and calling onHandleIntent directly does the work
        // synchronously on the test thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void assetEpisodeBecomesDefaultSoundOfEachType() throws Exception {
        // Index 2 is expected to be a bundled asset, as the next line asserts.
        AudioItem asset = episode(2);
        assertTrue(asset.isAsset());
        byte[] audio;
        try (InputStream in = context.getAssets().open(asset.uri)) {
            // These bytes are compared with the copied file at the end of each round.
            audio = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Cleared each round so exactly one broadcast per type is counted.
            broadcasts.clear();
            setAs(asset, types[i]);
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, broadcasts.size());
            Intent set = broadcasts.get(0);
            assertEquals(PREFIX + "RINGTONE_SET", set.getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            // The URI broadcast by the service must equal the one now stored as this type's
            // default.
            assertEquals(set.getStringExtra(PREFIX + "RINGTONE_URI"), sound.toString());

            try (Cursor row = context.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(asset.title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int f = 0; f < flags.length; f++) {
                    // Only the flag at the same index as the type is 1. For example, in round i =
                    // 1 (TYPE_NOTIFICATION), IS_NOTIFICATION is 1 while IS_RINGTONE and IS_ALARM
                    // are 0.
                    assertEquals(flags[f], f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
                }
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                // The copy's parent folder is named after the type, e.g. the alarms directory for
                // TYPE_ALARM.
                assertEquals(folders[i], copy.getParentFile().getName());
                assertArrayEquals(audio, Files.readAllBytes(copy.toPath()));
            }
        }
    }

    @Test
    public void episodeWithoutFileEndsInError() {
        // Index 0 is expected to give the service no file to copy, so the call ends in the error
        // broadcast.
        AudioItem remote = episode(0);
        setAs(remote, RingtoneManager.TYPE_NOTIFICATION);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, broadcasts.size());
        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        // The message extra uses its own key, not PREFIX, and must name the failing episode.
        assertTrue(broadcasts.get(0).getStringExtra("com.mivorio.dev459376.app855359.extra.ERROR_MESSAGE")
                .contains(remote.title));
        // The failed call left no default notification sound set.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
