/*
 * Runs AudioCacheService's background work against a local HTTP server: downloads, saving and
 * loading cache maps, and AudioCacheLoader merging a saved map into the active one. The server
 * answers paths ending in .html with an HTML page and every other path with SONG typed audio/mpeg,
 * so a test picks success or refusal by its url. The work finishes off the test thread, so each
 * check first waits through Host.await for the broadcast that marks it done.
 */
package com.lanmelix.animemusic;

import static com.lanmelix.animemusic.AudioCacheServiceTest.ACTION;
import static com.lanmelix.animemusic.AudioCacheServiceTest.BROADCAST;
import static com.lanmelix.animemusic.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {

    /**
     * Served for every path not ending in .html, and compared byte for byte with the downloaded
     * file.
     */
    private static final byte[] SONG = "ID3 not quite a song".getBytes();

    private final Host host = new Host();
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.start(AudioCacheService.class, new Intent(ACTION + "START"));
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : SONG;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // Giving the length up front sends a fixed Content-Length before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try(OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Built from the port the server actually got, with a trailing slash so file names can be
        // appended.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        host.close();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void download(String url) {
        host.start(AudioCacheService.class, new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url));
    }

    @Test
    public void downloadFetchesTheFileAndRefusesAPage() throws Exception {
        List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");
        List<Intent> errors = host.record(BROADCAST + "ERROR");

        download(base + "song.mp3");
        host.await(() -> !downloaded.isEmpty());
        File file = new File(service.getItemPath(base + "song.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(base + "song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "song.mp3").status);
        assertEquals(base + "song.mp3", downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));

        // The page must be refused: no file, an ERROR status, and an error message naming the
        // text/html type the server sent.
        download(base + "page.html");
        host.await(() -> !errors.isEmpty());
        assertFalse(new File(service.getItemPath(base + "page.html")).exists());
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.html").status);
        assertEquals(base + "page.html", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void aSavedCacheFileComesBackInAFreshServiceAndAMissingOneIsAnError() throws Exception {
        List<Intent> saved = host.record(BROADCAST + "SAVED");
        List<Intent> loaded = host.record(BROADCAST + "LOADED");
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        // Only the map entry is needed for the saved file to carry a; no audio file is written.
        service.setItemCached(base + "song.mp3", true);
        host.start(AudioCacheService.class, new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved-cache"));
        host.await(() -> !saved.isEmpty());

        // With null registered under the name, the fresh service's select is expected to read the
        // map from the saved file, which the LOADED broadcast marks.
        AudioCacheService.registerCacheMap("saved-cache", null);
        // Host now sends later starts of AudioCacheService to this new instance, so the LOAD_CACHE
        // start below reaches it.
        AudioCacheService fresh = host.create(AudioCacheService.class);
        fresh.selectCacheFile("saved-cache", false);
        host.await(() -> !loaded.isEmpty());
        assertTrue(fresh.isCached(base + "song.mp3"));

        // No file was saved under this name, so loading it must end in an ERROR broadcast.
        host.start(AudioCacheService.class, new Intent(ACTION + "LOAD_CACHE")
                .putExtra(EXTRA + "FILENAME", "missing-cache"));
        host.await(() -> !errors.isEmpty());
    }

    @Test
    public void aDownloadForAnotherCacheFileReachesThatFile() throws Exception {
        List<Intent> downloaded = host.record(BROADCAST + "DOWNLOADED");
        // The download is asked for while tagged-cache is active, and another file is selected
        // before it can finish.
        service.selectCacheFile("tagged-cache", false);
        download(base + "song.mp3");
        service.selectCacheFile("other-cache", false);

        host.await(() -> !downloaded.isEmpty());

        // A separate map reads the saved file, showing the result landed in tagged-cache and not
        // in the map now active.
        AudioCacheMap tagged = new AudioCacheMap(16, null);
        tagged.load(host.app, "tagged-cache");
        assertTrue(tagged.isCached(base + "song.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, tagged.getItem(base + "song.mp3").status);
        assertFalse(service.hasItem(base + "song.mp3"));
    }

    @Test
    public void aMergeAndDeleteLoadFoldsTheFileIntoTheActiveMap() throws Exception {
        List<Intent> loaded = host.record(BROADCAST + "LOADED");
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setCached(base + "old.mp3", true);
        old.save(host.app, "old-cache");
        service.setItemStatus(base + "new.mp3", CacheItem.Status.QUEUED);

        // Started on the app directly, so the start waits in Robolectric's queue until Host.await
        // hands it on to the loader.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old-cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // Waits for the broadcast and for the file's deletion together, as the two need not happen
        // in the same round.
        host.await(() -> !loaded.isEmpty() && !host.app.getFileStreamPath("old-cache").exists());

        assertTrue(service.isCached(base + "old.mp3"));
        assertTrue(service.hasItem(base + "new.mp3"));
        // Once merged and deleted, no map remains registered under the old name.
        assertNull(AudioCacheService.getCacheMap("old-cache"));
    }
}
