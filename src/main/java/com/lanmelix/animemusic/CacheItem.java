package com.lanmelix.animemusic;

/**
 * One entry of an AudioCacheMap: where its download stands, whether its file is in the cache, the
 * download progress and the name of its file in the cache directory.
 */
public class CacheItem
{
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Plain fields. AudioCacheMap changes them only under its lock, and its getItem returns the
     * live entry, not a copy.
     */
    public Status status = Status.READY;
    public boolean cached;
    public int progress;
    public String fileName;

    /**
     * A READY item that is not cached, for URLs that no map holds.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
