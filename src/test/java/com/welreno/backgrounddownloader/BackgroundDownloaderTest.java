/*
 * Checks BackgroundDownloader against a local HTTP server on a loopback port that the tests steer
 * through shared latches and flags. The handler `serve` counts each request and can block on
 * `release` (whenever `hold` is set) or on `more` (mid-body for /slow), so a test can catch a
 * download at a chosen point. Each test builds a downloader with `configured`, starts tasks, and
 * polls through `awaitAll` until no task is waiting or running. It then checks results, progress
 * and file contents through `assertDownloaded`. `stopServer` opens both latches before stopping
 * the server, so no handler thread stays blocked between tests.
 */
package com.welreno.backgrounddownloader;

import static com.welreno.backgrounddownloader.BackgroundDownloader.*;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderTest {
    /**
     * The 12 bytes every successful download must end up holding; /ranged and /slow serve slices
     * or repeats of it.
     */
    static final byte[] BODY = "served bytes".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Counts every request the handler sees, including held and failed ones, so tests can tell
     * whether a queued task has reached the server.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once per test; while `hold` is set, every request waits on it, and /slow waits on it
     * before its third chunk.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch more = new CountDownLatch(1);
    volatile boolean hold;
    HttpServer server;
    String base;

    /**
     * Serves BODY, 404 for /missing, a Range's rest for /ranged, and for /slow BODY, once more after
     * more, and a third time after release. While hold is set, each request waits for release.
     */
    final HttpHandler serve = exchange -> {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (hold) await(release);
        if (path.equals("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/ranged")) {
            // Keeps only the digits of the Range header, so "bytes=5-" gives 5, and the reply is
            // the last 12 - 5 = 7 bytes; this branch expects a Range header to be present.
            int from = Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.sendResponseHeaders(206, BODY.length - from);
            exchange.getResponseBody().write(BODY, from, BODY.length - from);
        } else if (path.equals("/slow")) {
            // Announces 36 bytes but writes them in three chunks, flushing each one. It blocks on
            // `more` after the first chunk and on `release` after the second, while the zero-count
            // latch lets the third chunk finish at once.
            exchange.sendResponseHeaders(200, 3 * BODY.length);
            for (CountDownLatch latch : new CountDownLatch[] { more, release, new CountDownLatch(0) }) {
                exchange.getResponseBody().write(BODY);
                exchange.getResponseBody().flush();
                await(latch);
            }
        } else {
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
        }
        exchange.close();
    };

    /**
     * Restores the interrupt flag instead of throwing, so a handler or test thread that is
     * interrupted just stops waiting and carries on.
     */
    static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which `base` then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", serve);
        // A cached pool gives each request its own thread, so a handler blocked on a latch cannot
        // stall the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Counting both latches down first frees any handler still waiting, so `stop(0)` does not
        // leave threads parked.
        release.countDown();
        more.countDown();
        server.stop(0);
    }

    BackgroundDownloader configured(int max, boolean slack) throws Exception {
        BackgroundDownloader downloader = new BackgroundDownloader();
        downloader.configure(max, slack, temp.getRoot().getPath());
        return downloader;
    }

    /** Polls, as the Unity app does, until no task is waiting or running. */
    static void awaitAll(BackgroundDownloader downloader, int... ids) throws InterruptedException {
        // One ten-second deadline covers all ids together; on timeout the loop just returns, and
        // the caller's asserts then report the unfinished task.
        long end = System.currentTimeMillis() + 10000;
        for (int id : ids) {
            int result;
            while (((result = downloader.getTaskResult(id)) == ERR_NOTSTARTED || result == ERR_INPROGRESS)
                    && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    static void assertDownloaded(BackgroundDownloader downloader, int id) throws Exception {
        assertEquals(ERR_OK, downloader.getTaskResult(id));
        assertEquals(1f, downloader.getTaskProgress(id), 0f);
        assertArrayEquals(BODY, Files.readAllBytes(new File(downloader.getTaskLocalFilename(id)).toPath()));
    }

    @Test
    public void downloadsEachUrlIntoItsOwnFile() throws Exception {
        BackgroundDownloader downloader = configured(2, false);
        int first = downloader.startTask(base + "/a", 0, 0);
        // An empty session name with a new URL is expected to act like a fresh task and get an id
        // distinct from the first.
        int second = downloader.startOrResumeTask("", base + "/b", 0, 1);
        awaitAll(downloader, first, second);
        assertNotEquals(first, second);
        assertDownloaded(downloader, first);
        assertDownloaded(downloader, second);
    }

    @Test
    public void resumeCompletesTheSessionFile() throws Exception {
        BackgroundDownloader downloader = configured(1, false);
        for (String path : new String[] { "/ranged", "/a" }) {
            // The session file is named "Download-session" plus the path without its slash, for
            // example "Download-sessionranged", and is seeded with the first five bytes of BODY.
            File partial = new File(temp.getRoot(), "Download-session" + path.substring(1));
            Files.write(partial.toPath(), Arrays.copyOf(BODY, 5));
            // /ranged answers the Range with the remaining seven bytes, while /a ignores it and
            // sends all twelve. In both cases the resumed task must keep the seeded file's path
            // and end with exactly BODY.
            int id = downloader.startOrResumeTask("session" + path.substring(1), base + path, 0, 0);
            awaitAll(downloader, id);
            assertEquals(partial.getAbsolutePath(), downloader.getTaskLocalFilename(id));
            assertDownloaded(downloader, id);
        }
    }

    @Test
    public void configureRunsOnceAndNeedsADirectory() throws Exception {
        BackgroundDownloader downloader = new BackgroundDownloader();
        try {
            // A regular file from `newFile()` is expected to be rejected as the temp directory.
            downloader.configure(1, false, temp.newFile().getPath());
            fail("a file is not a temp directory");
        } catch (Exception expected) {
        }
        downloader.configure(1, false, temp.getRoot().getPath());
        try {
            downloader.configure(1, false, temp.getRoot().getPath());
            fail("configured twice");
        } catch (Exception expected) {
        }
    }

    @Test
    public void badUrlsReportTheirError() throws Exception {
        BackgroundDownloader downloader = configured(1, false);
        // A URL with no scheme is expected to fail at once with -1, before any task exists.
        assertEquals(-1, downloader.startTask("no scheme", 0, 0));
        int missing = downloader.startTask(base + "/missing", 0, 0);
        awaitAll(downloader, missing);
        // The 404 reply from /missing is expected to surface as ERR_IO_ERROR.
        assertEquals(ERR_IO_ERROR, downloader.getTaskResult(missing));
    }

    @Test
    public void limitHoldsTheSecondDownloadBack() throws Exception {
        hold = true;
        // With a limit of 1 and every request held, only one download may reach the server.
        BackgroundDownloader downloader = configured(1, false);
        int first = downloader.startTask(base + "/a", 0, 0);
        int second = downloader.startTask(base + "/b", 0, 0);
        // Waits up to five seconds for the first request, then half a second more, so a second
        // request would have time to arrive if the limit let it through.
        for (int i = 0; i < 500 && requests.get() == 0; i++) Thread.sleep(10);
        Thread.sleep(500);
        assertEquals(1, requests.get());
        // Polls from another thread and requires the call to return within two seconds while the
        // first request is still held at the server.
        Thread poll = new Thread(() -> downloader.getTaskResult(first));
        poll.start();
        poll.join(2000);
        assertFalse("polling waits for the server", poll.isAlive());
        release.countDown();
        awaitAll(downloader, first, second);
        assertDownloaded(downloader, first);
        assertDownloaded(downloader, second);
        assertEquals(2, requests.get());
    }

    @Test
    public void cancelledDelayedTaskIsGoneAndWritesNothing() throws Exception {
        BackgroundDownloader downloader = configured(1, false);
        // The second argument of 1 asks for a delayed start; cancelling before it fires must drop
        // the task completely.
        int id = downloader.startTask(base + "/a", 1, 0);
        downloader.cancelTask(id);
        assertEquals(ERR_NOTFOUND, downloader.getTaskResult(id));
        assertEquals(0f, downloader.getTaskProgress(id), 0f);
        assertEquals("", downloader.getTaskLocalFilename(id));
        // Sleeps past that delay, so a start that survived the cancel would show up as a request
        // or a file.
        Thread.sleep(1500);
        assertEquals(0, requests.get());
        assertEquals(0, temp.getRoot().list().length);
    }

    @Test
    public void cancelDuringAReadStopsWritingAndFreesThePermit() throws Exception {
        BackgroundDownloader downloader = configured(1, false);
        // With a limit of 1, the later task on /a can only run once the cancelled /slow task has
        // given back its slot.
        int slow = downloader.startTask(base + "/slow", 0, 0);
        File file = new File(downloader.getTaskLocalFilename(slow));
        // Waits up to five seconds until progress shows the first chunk has arrived, so the cancel
        // lands during a read.
        for (int i = 0; i < 500 && downloader.getTaskProgress(slow) == 0f; i++) Thread.sleep(10);
        downloader.cancelTask(slow);
        // Lets the server send the second chunk after the cancel. The final length check needs the
        // file to still hold only the first 12 bytes.
        more.countDown();
        int next = downloader.startTask(base + "/a", 0, 0);
        awaitAll(downloader, next);
        assertDownloaded(downloader, next);
        assertEquals(BODY.length, file.length());
    }

    @Test
    public void onlySlackSslReachesASelfSignedServer() throws Exception {
        File keys = new File(temp.getRoot(), "keys.p12");
        char[] password = "password".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "password", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(Files.newInputStream(keys.toPath()), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set; null trust managers and null randomness select the platform
        // defaults.
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", serve);
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/f";
        // Saves the process-wide default socket factory and puts it back in finally, in case the
        // slack downloader replaced it, so later tests see the platform default.
        SSLSocketFactory platformFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            BackgroundDownloader strict = configured(1, false);
            int refused = strict.startTask(url, 0, 0);
            awaitAll(strict, refused);
            // Without slack, the self-signed certificate is expected to make the task fail with
            // ERR_IO_ERROR.
            assertEquals(ERR_IO_ERROR, strict.getTaskResult(refused));

            BackgroundDownloader slack = configured(1, true);
            int accepted = slack.startTask(url, 0, 0);
            awaitAll(slack, accepted);
            assertDownloaded(slack, accepted);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platformFactory);
            https.stop(0);
        }
    }
}
