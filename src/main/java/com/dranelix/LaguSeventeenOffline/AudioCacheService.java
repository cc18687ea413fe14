/*
 * Holds one audio cache map as the current one, queues downloads into it and keeps it in step with
 * the background services that download files, load cache files, save them and update cache files
 * that are not current, all through local broadcasts. Callers use the public methods or start the
 * service with an action; results come back as broadcasts from those services, which the four
 * inner receivers turn into status changes, bookkeeping and this service's own broadcasts. State
 * shared across these paths includes the current map and its file name, a static name-to-map
 * registry, the set of pending download URIs with a counter behind the foreground notification,
 * and change and save times that decide whether a save is needed. onCreate must run first, since
 * it sets up the broadcast manager, the notification channel and the receivers that every later
 * step relies on.
 */
package com.dranelix.LaguSeventeenOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current audio cache map, downloads items into it and starts the services that load and save cache files.
 */
public class AudioCacheService extends Service implements CacheEventListener
{
    /**
     * Static registry from cache file name to map, created on first registration and shared by
     * every instance. startSaver registers a map here before handing only its file name to the
     * saver, and the loader's merge path looks maps up by name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Receives each status change after the local STATUS_CHANGE broadcast has gone out, when it is
     * non-null.
     */
    private CacheStatusListener externalStatusListener;
    /**
     * Set on every status change and after a load or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED broadcast for the file being saved, to the time that save started.
     */
    private long lastSaveTime;
    /**
     * Time captured when the saver was started, copied into lastSaveTime once that save reports
     * success.
     */
    private long savingStartTime;
    /**
     * Number of downloads that raised the foreground notification; each terminal broadcast for a
     * tracked download takes one off, it is clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * URIs queued or downloading; null instead of empty, so every removal is followed by a reset
     * to null when the set empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the cache file the loader is working on, or empty; loadCache uses it to skip a
     * duplicate request and the loader receiver uses it to ignore broadcasts for other files.
     */
    private String loadingFilename;
    /**
     * Name of the cache file the saver is working on, or empty; startSaver will not start a second
     * save of the same name, and saver broadcasts for other names are ignored.
     */
    private String savingFilename;

    /**
     * Default capacity of a new audio cache map.
     */
    static int getDefaultCapacity()
    {
        // Fixed capacity given to every map this service creates: at construction, in selectCache
        // and in onCreate.
        return 1024;
    }

    private void startForegroundNotification(Notification notification)
    {
        // Counted before entering the foreground so the terminal broadcast for this download can
        // balance it. The notification id is the same one PROGRESS updates use, so progress
        // replaces this notification instead of adding another.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public static void registerCache(String filename, AudioCacheMap cacheInstance)
    {
        // A null or empty name is never registered, so lookups by such names always miss.
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        if (caches == null)
        {
            // ConcurrentHashMap rejects null keys and values; the checks around put and remove
            // keep nulls out.
            caches = new ConcurrentHashMap<>();
        }

        if (caches != null)
        {
            // Passing a null map unregisters the name instead of storing null.
            if (cacheInstance != null)
            {
                caches.put(filename, cacheInstance);
            }
            else
            {
                // Do not check contains(). remove() has to succeed silently.
                caches.remove(filename);
            }
        }
    }

    /**
     * Reads the flag markNotFound stored under the prefix plus the name, e.g. "notfound_" +
     * "a.cache"; returns false for an empty name or when no flag was ever stored.
     */
    static boolean isMarkedNotFound(Context context, String filename)
    {
        if (filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings != null)
            {
                return settings.getBoolean(PREFS_NOTFOUND + filename, false);
            }
        }
        return false;
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename)
    {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Stores a true flag under the prefix plus the file name so isMarkedNotFound reports the file
     * as gone; apply() writes to disk in the background and does not report failure.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putBoolean(PREFS_NOTFOUND + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The map is registered under the name before the saver starts because the intent carries only
     * the file name. The start time is taken before the service is launched, so a change made
     * during the save counts as newer than the save.
     */
    private void startSaver(String filename, AudioCacheMap cacheInstance)
    {
        if (filename != null && filename.length() > 0 && cacheInstance != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheInstance);
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveIfChanged()
    {
        // A save starts only when a status change or load happened after the last completed save;
        // with an empty currentFilename startSaver does nothing.
        if (hasUnsavedChanges())
        {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Name of the cache file the current map belongs to; empty until selectCache runs. Each
     * download request is tagged with it.
     */
    String currentFilename = "";
    /**
     * Assigned in onCreate; every broadcast helper and both listeners dereference it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; the null checks in
     * onCreate keep each one registered once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Preference file holding the not-found flags for cache files.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREFS_NOTFOUND = "notfound_";
    /**
     * Used both for the channel created in onCreate and for the notification builder, so the two
     * must match.
     */
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * Sent by downloadItem when a non-forced request finds the item cached and its file on disk,
     * instead of a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasUnsavedChanges()
    {
        // Example: a status change at 1000 after a save started at 900 gives 1000 > 900, so there
        // are unsaved changes; a save that started at 1200 would make this false.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Name of a cache file to load once the running save ends; each saver outcome for the saving
     * file loads it and clears it.
     */
    private String pendingFilename = "";

    /**
     * Attached to each map this service creates or takes over; a successful delete is broadcast as
     * DELETED with key and path, a failed one as an error naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the delete listener only; onCreate attaches the status listener as well.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    private CacheStatusListener statusListener = new CacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status)
        {
            // Recording the time first lets saveIfChanged and ONLY_IF_CHANGED saves see this
            // change.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.STATUS", status.name());
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null)
            {
                externalStatusListener.onStatusChanged(key, status);
            }
        }
    };

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused; callers set the content text on each use, and setOnlyAlertOnce keeps
     * repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Reacts to the saver's outcome for the file named in savingFilename. Each outcome clears that
     * name and then loads any pending file; only SAVED advances lastSaveTime, so after a cancel or
     * error the map stays dirty and the next saveIfChanged saves it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                // A broadcast for a file other than the one being saved is stale and ignored.
                if (filename != null && filename.equals(savingFilename))
                {
                    // Changes made while the save ran came after its start and stay unsaved.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Clearing the name lets startSaver accept a new save of this file.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // loadCache clears pendingFilename itself when the names match; the reset
                        // below covers a load that loadCache skipped.
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Detaches the service's listeners from the map registered under that name.
     */
    final void releaseCache(String filename)
    {
        // Does nothing when no map is registered under the name; the map stays registered.
        AudioCacheMap cache = getCache(filename);
        if (cache != null)
        {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
    }

    final void save(String filename)
    {
        // Saves the current map under whatever name is given, which need not be currentFilename;
        // an empty name starts nothing.
        startSaver(filename, currentCache);
    }

    public final void setItemPriority(final String key, int priority)
    {
        // This and the other item setters are no-ops once onDestroy has set currentCache to null.
        if (currentCache != null)
        {
            currentCache.setPriority(key, priority);
        }
    }

    public final void setItemStateWithPriority(final String key, int priority, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setPriorityAndStatus(key, priority, status);
        }
    }

    public final void setItemStatus(final String key, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(key, status);
        }
    }

    /**
     * Used for downloads finishing into the current map and for the updater's SAVED reply.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map for the named file current. With no map registered, a new empty one is
     * registered and the loader is started, so the entries arrive later through the LOADED
     * broadcast; the previous map is dropped and merge has no effect. With a map registered, the
     * listeners move to it and, when merge is set, the current map is passed to its transferFrom
     * before it becomes current.
     */
    final void selectCache(String filename, boolean merge)
    {
        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null)
        {
            // Start with an empty cache and load the file into it.
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        }
        else
        {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            if (merge && currentCache != null && existingCache != currentCache)
            {
                existingCache.transferFrom(currentCache);
            }
            currentCache = existingCache;
        }

        // Set in both cases, so downloads started from now on are tagged with this file.
        currentFilename = filename;
    }

    /*
        Queues the download for the given URI.
     */
    public final boolean downloadItem(String fromUri, boolean force, boolean autoplay, PendingIntent pendingIntent)
    {
        // A URI that is already queued or downloading gets no second request.
        if (isPending(fromUri))
        {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            // When the item is cached but its file has gone, this falls through and downloads it
            // again.
            if (!force && currentCache.isCached(fromUri))
            {
                String toPath = currentCache.getItemPath(fromUri);

                if (new File(toPath).exists())
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if (NetworkUtil.isConnected())
            {
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Creates the cache directory before the downloader writes into it; the mkdirs
                // result is not checked.
                new File(currentCache.getDirectory()).mkdirs();
                // Assigns the item a fresh path from generatePath on every download, and the
                // downloader receives that path.
                currentCache.setPath(fromUri, currentCache.generatePath(fromUri));

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH", currentCache.getItemPath(fromUri));
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY", autoplay);
                // Tags the request with the file current now, so the receiver can tell when the
                // user has switched cache files before the download ends.
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null)
                {
                    intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY_INTENT", pendingIntent);
                }

                intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.OVERWRITE", false);
                // Reject HTML pages served instead of the audio file.
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dranelix.LaguSeventeenOffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a queued download is counted and shown; its terminal broadcast counts it off.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Counts the download and enters the foreground before the downloader starts, so
                // its terminal broadcast always finds a count to decrement.
                startForegroundNotification(notification);
                startService(intent);
                // Marked pending after the downloader is started; a DOWNLOADING broadcast also
                // marks it, which adds nothing to a set.
                trackPending(fromUri);
                return true;
            }
        }

        return false;
    }

    public final boolean enqueueDownload(String fromUri)
    {
        // A plain download: uses the cached copy when present, no autoplay and no intent to fire.
        return downloadItem(fromUri, false, false, null);
    }

    /**
     * Returns true once the item is cached while connected, even when its path is empty or the
     * delete is still running; the outcome of deleting the file arrives later as a DELETED or
     * error broadcast. Returns false when offline, for an empty key, or when the item is not
     * cached.
     */
    public final boolean deleteItem(final String filename)
    {
        if (currentCache == null || filename == null || filename.length() <= 0)
        {
            return false;
        }

        if (NetworkUtil.isConnected())
        {
            if (currentCache.isCached(filename))
            {
                final String path = currentCache.getItemPath(filename);
                if (path != null && path.length() > 0)
                {
                    if (new File(path).exists())
                    {
                        // The callback unpins the item and resets it to READY only after the file
                        // is really gone; on failure the pin and status stay as they were.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
                        {
                            @Override
                            public final void onResult(boolean success)
                            {
                                if (success)
                                {
                                    currentCache.setPinned(filename, false);
                                    currentCache.setStatus(filename, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(filename, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    }
                    else
                    {
                        // With the file already missing there is nothing to delete, so the entry
                        // is reset at once and no broadcast is sent.
                        currentCache.setPinned(filename, false);
                        currentCache.setStatus(filename, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    public final CacheItem getItem(final String key)
    {
        // This and the lookups below return a neutral value (empty item, false or empty string)
        // when currentCache is null, as it is after onDestroy.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    public final boolean hasItem(final String key)
    {
        return currentCache != null ? currentCache.hasItem(key) : false;
    }

    public final boolean isCached(final String key)
    {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    public final String getItemPath(final String key)
    {
        return currentCache != null ? currentCache.getItemPath(key) : "";
    }

    public final String getCacheDirectory()
    {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final String getItemKey(final String path)
    {
        return currentCache != null ? currentCache.getItemKey(path) : "";
    }

    /**
     * Reacts to the loader. Plain loads select the file only if it is still current when the
     * result arrives; loads flagged MERGE_AND_DELETE fold the loaded map into the current file and
     * delete the loaded file. CANCELLED, FILE_NOT_FOUND and ERROR for a plain load matter only for
     * the file named in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    if (intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.MERGE_AND_DELETE", false))
                    {
                        boolean changed = false;

                        // The current cache file is never merged into itself.
                        if (filename.equals(currentFilename))
                        {
                            return;
                        }

                        // Only a map registered under the loaded name can be merged; if none is
                        // registered the broadcast changes nothing.
                        AudioCacheMap existingCache = getCache(filename);

                        if (existingCache != null)
                        {
                            // Take over the loaded map and merge the current one into it.
                            existingCache.deleteListener = deleteListener;
                            existingCache.statusListener = statusListener;
                            if (existingCache != currentCache && currentCache != null)
                            {
                                existingCache.transferFrom(currentCache);
                            }
                            currentCache = existingCache;
                            // After the merge the current file name points to the merged map, and
                            // the loaded name is dropped from the registry below.
                            registerCache(currentFilename, currentCache);
                            changed = true;

                            // Delete the merged cache file.
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
                                {
                                    @Override
                                    public final void onResult(boolean success)
                                    {
                                        // The result is ignored.
                                    }
                                });
                                task.execute(path);
                            }

                            // Remember that this cache file is gone.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null)
                            {
                                caches.remove(filename);
                            }
                        }

                        if (changed)
                        {
                            // The merged map differs from what was last saved, so marking a change
                            // lets the next saveIfChanged write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename))
                    {
                        // Called with merge so entries added to the current map during the load
                        // are kept in the map that takes over, when one is registered under this
                        // name.
                        selectCache(filename, true);

                        // Free pending state
                        if (filename.equals(pendingFilename))
                        {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename))
                    {
                        // The user switched files while this load ran: the result is not selected,
                        // and only the loading marker is cleared so this file can be loaded again.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                if (intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.MERGE_AND_DELETE", false))
                {
                    // A missing file in a merge load is recorded as not found; loadingFilename is
                    // left as it is.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
                // Errors from merge loads are ignored; only an error for the plain load in
                // progress is broadcast.
                if (!intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Reacts to the updater, which records a finished download in a cache file that was not
     * current when the download ended. The autoplay intent is fired before any bookkeeping, and
     * only keys still pending release a count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignored.
                            }
                        }
                    }

                    // Example: a download for file A finishes after the user switched to B. If B's
                    // map knows the key, the downloader receiver has already released it and this
                    // branch is skipped; if not, the key is still pending and is released here.
                    if (isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // The DOWNLOADED broadcast is sent in both branches; the branches differ
                        // only in releasing the pending entry and the count.
                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.KEY");
                // Cancels and errors from the updater only release the pending entry and the
                // count; no broadcast is sent for them.
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Check whether the download was requested for the current cache file.
            String requestedFilename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested for the file current now; broadcasts for other
            // files are still handled when the current map knows the key.
            boolean current = requestedFilename != null && requestedFilename.equals(currentFilename);

            if ("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                // Ignore items unknown to the current cache.
                if (!current && !currentCache.hasItem(key))
                {
                    return;
                }

                String path = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH");
                currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);
                // Marks the key pending even when the download was started elsewhere, so its
                // terminal broadcast releases it.
                trackPending(key);

                // Forwards the event under this service's own action, with the same URI and path.
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", key);
                downloadingIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }

            if ("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                if (current || currentCache.hasItem(key))
                {
                    String path = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH");
                    // A finished download is pinned and marked DOWNLOADED in the current map.
                    currentCache.setPinned(key, true);
                    currentCache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Ignored.
                            }
                        }
                    }

                    // Computed before the key is removed from the pending set, since isPending is
                    // false after removal.
                    boolean tracked = current || isPending(key);

                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    // Only tracked downloads take a count off; the clamp at zero keeps the counter
                    // from going negative.
                    if (tracked)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Runs whether or not the block above did, so a download for a file that is no
                // longer current is handed to the updater even when the current map also knows the
                // key.
                if (!current)
                {
                    // Let the updater record the download in the cache file it was requested for.
                    String path = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH");
                    if (requestedFilename != null && requestedFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
                    {
                        Intent updaterIntent = new Intent("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                        {
                            // Copies all downloader extras, the autoplay ones included, into the
                            // updater request before the explicit values below override any with
                            // the same keys.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.AUDIO_CACHE_FILENAME", requestedFilename);
                        updaterIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.KEY", key);
                        updaterIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                // Ignore items unknown to the current cache.
                if (!current && !currentCache.hasItem(key))
                {
                    return;
                }

                // Both sizes default to 0 when the extras are missing.
                long progress = intent.getLongExtra("com.dranelix.LaguSeventeenOffline.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.dranelix.LaguSeventeenOffline.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH");
                if (path == null)
                {
                    path = "";
                }
                else
                {
                    // Show only the file name.
                    int slashPos = path.lastIndexOf('/');
                    if (slashPos < 0)
                    {
                        slashPos = path.lastIndexOf('\\');
                    }
                    if (slashPos >= 0)
                    {
                        path = path.substring(slashPos + 1);
                    }
                }

                NotificationCompat.Builder builder = getNotificationBuilder()
                        .setContentText(path)
                        .setProgress((int)total, (int)progress, false);
                Notification notification = builder.build();
                // Uses the id passed to startForeground, so the foreground notification itself
                // shows the progress.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            if ("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");

                if (key == null || key.length() <= 0)
                {
                    return;
                }

                // Ignore items unknown to the current cache.
                if (!current && !currentCache.hasItem(key))
                {
                    return;
                }

                // The status is set even when the download is not tracked; only tracked ones
                // release a count.
                currentCache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                if (current || isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                String requestKey = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");

                if (requestKey == null || requestKey.length() <= 0)
                {
                    return;
                }

                // Ignore items unknown to the current cache.
                if (!current && !currentCache.hasItem(requestKey))
                {
                    return;
                }

                currentCache.setStatus(requestKey, CacheItem.CacheStatus.ERROR);

                String message = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.ERROR_MESSAGE");
                // A downloader message is forwarded with the key; without one, broadcastError
                // sends a generic error with an empty FILE extra.
                if (message != null && message.length() > 0)
                {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.ERROR_MESSAGE", message);
                    errorIntent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILE", requestKey);
                    localBroadcastManager.sendBroadcast(errorIntent);
                }
                else
                {
                    // By default just send empty.
                    broadcastError();
                }

                // Same release as for a cancel: pending entry removed, count taken off, and at
                // zero a save and leaving the foreground.
                if (current || isPending(requestKey))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(requestKey);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Skipped for an empty name or while the same file is already loading. The marker is set
     * before the loader starts so the loader's broadcasts can be matched to it; whether the result
     * is selected is decided when LOADED arrives, not here.
     */
    final void loadCache(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
            {
                pendingFilename = "";
            }
        }
    }

    /**
     * Sent by the map's delete listener and by deleteItem after a file is removed.
     */
    final void broadcastDeleted(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI", key);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemPinned(final String filename, boolean pinned)
    {
        if (currentCache != null)
        {
            currentCache.setPinned(filename, pinned);
        }
    }

    /**
     * Carries an empty FILE extra and no message, for failures not tied to one item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key as FILE and a text message; used for failed deletes.
     */
    final void broadcastErrorMessage(String filename, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void trackPending(String fromUri)
    {
        if (pendingDownloads == null)
        {
            // ArraySet is created on first use and dropped again by the receivers when it empties.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri)
    {
        // Null-safe: false for a null URI or while nothing is pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguSeventeenOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must come first: the status listener, the broadcast helpers and the receiver
        // registration below all use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, a notification needs an existing channel; the low-importance channel
        // keeps download notices silent, off the lock screen and without badges.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the EMPTY map with a new one, then attaches the status
        // listener that field initialisation left off.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusListener;

        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load is running right after registration, so the markers start empty.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguSeventeenOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action and always returns START_NOT_STICKY, so the system does
     * not recreate the service with a null intent after killing it. SAVE_CACHE and LOAD_CACHE fall
     * back to currentFilename when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        // START only makes sure the service is created; SET_ITEM below likewise does nothing.
        if (action.equals("com.dranelix.LaguSeventeenOffline.AudioCache.action.START"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.dranelix.LaguSeventeenOffline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
            // completed save.
            if (onlyIfChanged && !hasUnsavedChanges())
            {
                return START_NOT_STICKY;
            }
            save(filename);
        }
        else if (action.equals("com.dranelix.LaguSeventeenOffline.AudioCache.action.LOAD_CACHE"))
        {
            // Same filename fallback as SAVE_CACHE
            String filename = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.dranelix.LaguSeventeenOffline.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.dranelix.LaguSeventeenOffline.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
            // OVERWRITE is passed as force, which only skips the cached-copy check in
            // downloadItem.
            boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dranelix.LaguSeventeenOffline.extra.AUTOPLAY_INTENT");

            downloadItem(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.dranelix.LaguSeventeenOffline.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.dranelix.LaguSeventeenOffline.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers go first so no broadcast reaches the service while it tears down. The save comes
     * before the map is released: startSaver registers the map in the static registry, so the
     * saver can still reach it after currentCache is nulled.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null)
        {
            // Detach the service's listeners from the cache.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        // From here on the item methods return their neutral values.
        currentCache = null;

        super.onDestroy();
    }
}
