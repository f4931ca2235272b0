/*
 * Drives AudioCacheService under Robolectric through intents that Host delivers and through direct
 * calls. Each test checks the service's cache map, the files on disk and the local broadcasts it
 * sends. Every test starts from a service given the START action, with external storage reported
 * as mounted. Host records broadcasts by action, and await hands on pending service starts and
 * runs the main looper until the broadcast a check waits for has arrived.
 */
package com.lanmelix.animemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Action, broadcast and extra names are these prefixes plus a word, as ACTION + "DELETE";
     * AudioCacheWorkersTest imports them statically.
     */
    static final String ACTION = "com.lanmelix.animemusic.AudioCache.action.";
    static final String BROADCAST = "com.lanmelix.animemusic.AudioCache.broadcast.";
    static final String EXTRA = "com.lanmelix.animemusic.extra.";

    /**
     * JUnit makes a new test instance for each test, so each test gets its own Host with fresh
     * services and receivers.
     */
    private final Host host = new Host();
    private AudioCacheService service;

    @Before
    public void startService() {
        // Set before the start so the service already sees external storage as mounted when it
        // handles START.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
    }

    @After
    public void stopServices() {
        // Unregisters this test's receivers and destroys every service it created, so none reaches
        // into the next test.
        host.close();
    }

    /**
     * Marks url cached in the active map with a file in the cache folder.
     */
    private File cachedFile(String url) throws Exception {
        service.setItemCached(url, true);
        // The entry gets a name from the map's own createFileName; getItemPath then gives the path
        // the empty file is written to.
        service.cacheMap.setFileName(url, service.cacheMap.createFileName(url));
        File file = new File(service.getItemPath(url));
        // The cache folder may not exist yet in a fresh environment.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        return file;
    }

    @Test
    public void deleteResetsTheItemAndBroadcastsOnlyWhenItDeletedAFile() throws Exception {
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        File file = cachedFile("http://music.test/a.mp3");
        File gone = cachedFile("http://music.test/b.mp3");
        // b stays cached in the map but has no file, so deleting it later must reset the entry
        // without a DELETED broadcast.
        gone.delete();

        host.start(AudioCacheService.class, new Intent(ACTION + "DELETE")
                .putExtra(EXTRA + "FROM_URI", "http://music.test/a.mp3"));
        host.await(() -> !deleted.isEmpty());
        assertFalse(file.exists());
        assertFalse(service.isCached("http://music.test/a.mp3"));
        assertEquals(CacheItem.Status.READY, service.getItem("http://music.test/a.mp3").status);
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));

        host.start(AudioCacheService.class, new Intent(ACTION + "DELETE")
                .putExtra(EXTRA + "FROM_URI", "http://music.test/b.mp3"));
        // A supplier that is always true makes await return after one round of handing on and
        // idling, enough to run this DELETE.
        host.await(() -> true);
        assertFalse(service.isCached("http://music.test/b.mp3"));
        // Still only a's broadcast: b's delete found no file to remove.
        assertEquals(1, deleted.size());

        // A url that was never put in the map gives false from the direct call.
        assertFalse(service.deleteCachedFile("http://music.test/never.mp3"));
    }

    @Test
    public void statusChangesReachTheBroadcastAndTheBoundClientsListener() throws Exception {
        List<Intent> changes = host.record(BROADCAST + "STATUS_CHANGE");
        // onBind returns a ServiceBinder, and getService gives the API a bound client uses; the
        // cast is unchecked because the type argument is erased.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent()))
                .getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));

        host.start(AudioCacheService.class, new Intent(ACTION + "SET_ITEM")
                .putExtra(EXTRA + "FILE", "http://music.test/a.mp3")
                .putExtra(EXTRA + "STATUS", "QUEUED"));
        host.await(() -> !changes.isEmpty());

        assertEquals(CacheItem.Status.QUEUED, api.getItem("http://music.test/a.mp3").status);
        assertEquals("http://music.test/a.mp3", changes.get(0).getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(List.of("http://music.test/a.mp3 QUEUED"), heard);
    }

    @Test
    public void downloadOfACachedItemWithItsFileAnswersAlreadyInCache() throws Exception {
        List<Intent> already = host.record(BROADCAST + "ALREADY_IN_CACHE");
        File file = cachedFile("http://music.test/a.mp3");

        host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", "http://music.test/a.mp3"));
        host.await(() -> !already.isEmpty());

        assertEquals(file.getPath(), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // No further service start was asked for, so no download began.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Sends, synchronously, the local broadcast a FileDownloader would send about url, tagged with
     * the cache file name the download was for; TO_PATH is a path made from the url's hash code.
     */
    private void downloader(String broadcast, String url, String cacheFileName) {
        LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(
                new Intent("com.lanmelix.animemusic.FileDownloader.broadcast." + broadcast)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FROM_URI", url)
                        .putExtra(EXTRA + "TO_PATH", "/songs/" + url.hashCode())
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", cacheFileName));
    }

    @Test
    public void aDownloadThatReportsItselfHereHoldsTheNotificationTillTheLastEnds() {
        assertTrue(service.startDownload("http://music.test/own.mp3"));
        service.setItemStatus("http://music.test/other.mp3", CacheItem.Status.QUEUED);

        // A download tagged with another cache file name ends, yet the service must stay in the
        // foreground.
        downloader("DOWNLOADING", "http://music.test/other.mp3", "another-cache");
        downloader("DOWNLOADED", "http://music.test/other.mp3", "another-cache");
        assertFalse(shadowOf(service).isForegroundStopped());

        // The service's own download, sent with an empty cache file name, ends last, and only then
        // is the foreground stopped.
        downloader("DOWNLOADED", "http://music.test/own.mp3", "");
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aMapPastItsCapacityDeletesTheDroppedEntrysFile() throws Exception {
        List<Intent> deleted = host.record(BROADCAST + "DELETED");
        // A map of capacity 1 is registered under a name and made active without merging, so a
        // second entry has no room.
        AudioCacheService.registerCacheMap("capacity-test", new AudioCacheMap(1, null));
        service.selectCacheFile("capacity-test", false);
        File file = cachedFile("http://music.test/a.mp3");

        // Adding b pushes a out; the test expects a's file deleted, its entry gone and a DELETED
        // broadcast carrying its url.
        service.setItemStatus("http://music.test/b.mp3", CacheItem.Status.QUEUED);
        host.await(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.hasItem("http://music.test/a.mp3"));
        assertEquals("http://music.test/a.mp3", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void selectingWithMergeKeepsTheEntriesOfBothMaps() {
        service.setItemStatus("http://music.test/a.mp3", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(16, null);
        other.setCached("http://music.test/b.mp3", true);
        AudioCacheService.registerCacheMap("merge-test", other);

        // With merge set, the active map's QUEUED entry for a must survive next to the selected
        // map's cached b.
        service.selectCacheFile("merge-test", true);

        assertEquals(CacheItem.Status.QUEUED, service.getItem("http://music.test/a.mp3").status);
        assertTrue(service.isCached("http://music.test/b.mp3"));
    }
}
