/*
 * Keeps one CacheItem per URI in a HashMap guarded by the map's own monitor, creating an item on
 * the first write to its key. Status changes reach statusListener, and files that merge supersedes
 * are deleted and reported, only after the lock is released. write and read store the whole map as
 * a versioned binary file in the app's private files, in a field order both must share.
 */
package com.mivorio.dev459376.app855359;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per key (the episode's URI). Status changes go
 * to statusListener; files a merge makes superfluous are deleted and reported to deleteCallback.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDelete(String key, String path, boolean success);
    }

    /** Written first in a cache file, so another file format is refused when read. */
    private static final int FILE_VERSION = 1;

    /**
     * An ordinary mutable map, so anything written through EMPTY is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both callbacks are volatile because they can be set from any thread and are read outside the
     * lock, in notifyStatus and merge.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    public final synchronized boolean hasItem(String key)
    {
        return (key != null) && items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item for an unknown key.
     */
    public final synchronized CacheItem getItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? new CacheItem(item) : CacheItem.emptyItem();
    }

    /**
     * Callers hold the lock. A missing key gets a new item with position 0, so any setter makes
     * hasItem true for that key.
     */
    private CacheItem obtainItem(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.progress = 0;
            items.put(key, item);
        }
        return item;
    }

    public final synchronized CacheItem.CacheState getStatus(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public final void setStatus(String key, CacheItem.CacheState status)
    {
        // The state is compared and set under the lock, but the listener is called after the lock
        // is released, so a listener may call back into this map; setting the same state again, or
        // a null key, announces nothing.
        boolean changed = false;
        synchronized (this) {
            if (key != null) {
                CacheItem item = obtainItem(key);
                changed = (item.state != status);
                item.state = status;
            }
        }
        if (changed) {
            notifyStatus(key, status);
        }
    }

    /**
     * The saved playback position, or -1 for an unknown key.
     */
    public final synchronized int getProgress(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // -1 tells an unknown key apart from a known one at position 0, which is what obtainItem
        // gives a new item.
        return (item != null) ? item.progress : -1;
    }

    public final synchronized void setProgress(String key, int progress)
    {
        if (key != null) {
            obtainItem(key).progress = progress;
        }
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status)
    {
        // Two separate lock holds: another thread can see the new position before the new state.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public final synchronized void setSaved(String key, boolean saved)
    {
        if (key != null) {
            obtainItem(key).saved = saved;
        }
    }

    public final synchronized void setPath(String key, String path)
    {
        if (key != null) {
            obtainItem(key).fileName = path;
        }
    }

    /**
     * True when the key's file is recorded as saved; whether it is still on disk is not checked.
     */
    public final synchronized boolean isCached(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.saved;
    }

    /**
     * The path recorded for the key, else the path the key's file gets in the download folder.
     */
    public final synchronized String getFilePath(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        // A null or empty recorded path counts as none; write stores null as empty, so after read
        // only the empty case remains.
        if ((item != null) && (item.fileName != null) && (item.fileName.length() > 0)) {
            return item.fileName;
        }
        return buildPath(key);
    }

    public final String getDirectory()
    {
        return ExternalStorage.getDownloadDirectory().getAbsolutePath();
    }

    /**
     * The path in the download folder named after the last part of the URI.
     */
    public final String buildPath(String uri)
    {
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    /**
     * Takes over the items of other. Where both maps know a key, the other map's state and
     * position win unless its state is NONE, and its file wins when it has a saved one; a saved
     * file of this map that the other's saved file replaces is deleted.
     */
    public final void merge(AudioCacheMap other)
    {
        // The other map's items are copied under its lock, then applied under this lock, so the
        // two monitors are never held at once and two maps merging into each other cannot
        // deadlock.
        Map<String, CacheItem> otherItems = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherItems.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        Map<String, String> superseded = new HashMap<String, String>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                if (mine == null) {
                    items.put(entry.getKey(), theirs);
                    continue;
                }
                // NONE carries no state, so the existing state and position stay; the position
                // only travels together with a state.
                if (theirs.state != CacheItem.CacheState.NONE) {
                    mine.state = theirs.state;
                    mine.progress = theirs.progress;
                }
                // Example: mine saved at /a.mp3 and theirs saved at /b.mp3 leaves mine saved at
                // /b.mp3 with /a.mp3 queued for deletion; a theirs that is unsaved or has no path
                // only fills in a path mine lacks.
                if (theirs.saved && (theirs.fileName != null) && (theirs.fileName.length() > 0)) {
                    if (mine.saved && (mine.fileName != null) && (mine.fileName.length() > 0)
                            && !mine.fileName.equals(theirs.fileName)) {
                        superseded.put(entry.getKey(), mine.fileName);
                    }
                    mine.saved = true;
                    mine.fileName = theirs.fileName;
                } else if ((mine.fileName == null) || (mine.fileName.length() == 0)) {
                    mine.fileName = theirs.fileName;
                }
            }
        }
        // Deletion and callbacks run after the lock is released, so disk work does not hold up
        // other users of the map; a file already gone counts as deleted.
        for (Map.Entry<String, String> entry : superseded.entrySet()) {
            File file = new File(entry.getValue());
            boolean success = !file.exists() || file.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDelete(entry.getKey(), entry.getValue(), success);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.CacheState status)
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Writes every item to the app's file of the given name.
     */
    final synchronized void write(Context context, String fileName) throws IOException
    {
        // MODE_PRIVATE replaces an existing file; try-with-resources closes the stream on failure
        // too.
        try (DataOutputStream data = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            // Layout: version, count, then per item key, state name, saved flag, path, position;
            // read has to follow this order.
            data.writeInt(FILE_VERSION);
            data.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                data.writeUTF(entry.getKey());
                // States are stored by name, so a file holding a name the enum no longer has fails
                // to read.
                data.writeUTF(item.state.name());
                data.writeBoolean(item.saved);
                data.writeUTF((item.fileName != null) ? item.fileName : "");
                data.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the items that write() put in the app's file of the given name into this map; a
     * FileNotFoundException when there is no such file.
     */
    final synchronized void read(Context context, String fileName) throws IOException
    {
        // A missing file surfaces as the FileNotFoundException openFileInput throws, which the
        // services answer apart from other IOExceptions.
        try (DataInputStream data = new DataInputStream(context.openFileInput(fileName))) {
            int version = data.readInt();
            if (version != FILE_VERSION) {
                throw new IOException("Unknown cache file version " + version);
            }
            int count = data.readInt();
            // Items go on top of what the map holds, replacing equal keys; a file cut short ends
            // in an EOFException with the items read so far kept.
            for (int i = 0; i < count; ++i) {
                String key = data.readUTF();
                CacheItem item = new CacheItem();
                try {
                    item.state = CacheItem.CacheState.valueOf(data.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.saved = data.readBoolean();
                item.fileName = data.readUTF();
                item.progress = data.readInt();
                items.put(key, item);
            }
        }
    }
}
