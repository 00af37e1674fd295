/*
 * Decides from the cache folder alone whether file work may run.
 */
package com.Peldeto.Dryer.Sounds.Notification.Effects.Music.Ringtones;

import java.io.File;

/**
 * Whether the cache may download or delete files now. The app has no network-type or size
 * policy; what the cache needs is a folder it can write, so a download is allowed when the cache
 * folder exists (or can be made) and is writable.
 */
public final class DownloadPolicy {

    private DownloadPolicy() {
    }

    public static boolean isAllowed() {
        String directory = AudioCacheMap.EMPTY.getDirectory();
        // With no directory name nothing is allowed.
        if(directory.length() == 0)
            return false;
        File folder = new File(directory);
        // mkdirs runs only when the folder is missing, and writability is checked either way.
        return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
    }
}
