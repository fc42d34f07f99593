/*
 * Checks how DownloadTable chooses the next task, whether a DownTask resumes or restarts a partial
 * file, and that a redirect to another protocol is not retried at the same address. The download
 * tests run DownTask synchronously, with empty callbacks, against the test backend and against a
 * local HttpServer.
 */
package com.aldavan.finance.util.pdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aldavan.finance.AppHarness;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Rules of the download queue's table and of a download's resume or restart. */
public class DownloadRulesTest extends AppHarness {

    @Test
    public void tableSkipsPausedAndFinishedRowsAndPicksTheLeastTried() {
        DownloadTable table = new DownloadTable(app);
        // Each pair is a state and a try count. Only the pending row (5 tries) and the failed row
        // (2 tries) are eligible.
        int[][] stateAndTries = {{DownTask.STATUS_PENDING, 5}, {DownTask.STATUS_PAUSED, 0},
                {DownTask.STATUS_SUCCESSFUL, 0}, {DownTask.STATUS_FAILED, 2}};
        for (int i = 0; i < stateAndTries.length; i++) {
            DownTask d = new DownTask("u" + i, "f", "n", "c", "m", null);
            d.setState(stateAndTries[i][0]);
            d.setTryCount(stateAndTries[i][1]);
            table.insert(d);
        }
        List<DownTask> list = new ArrayList<DownTask>();
        // The list keeps the two eligible rows in insertion order. quaryTask picks the one with
        // the fewest tries, u3 with 2 against 5. After u3 is raised to 9, u0 with 5 becomes the
        // least tried.
        table.quaryDownList(list);
        assertEquals(2, list.size());
        assertEquals("u0", list.get(0).getUrl());
        assertEquals("u3", list.get(1).getUrl());
        DownTask least = table.quaryTask();
        assertEquals("u3", least.getUrl());
        least.setTryCount(9);
        table.update(least);
        assertEquals("u0", table.quaryTask().getUrl());
    }

    @Test
    public void partDownloadResumesUnlessTheServersFileChanged() {
        String url = "http://app.example:8006/client/apk/notes.apk";
        // The full download supplies the real content length and last-modified value that the
        // partial task is compared against.
        DownTask whole = new DownTask(url, DownloadUtil.getFolder(app), "a.apk", "c", "m", null);
        whole.setcallback(d -> { });
        whole.run();
        int length = whole.getContentLength();
        assertEquals(DownTask.STATUS_SUCCESSFUL, whole.getState());
        assertEquals(length, new File(whole.getPath()).length());

        DownTask part = new DownTask(url, DownloadUtil.getFolder(app), "b.apk", "c", "m", null);
        part.setcallback(d -> { });
        // The task claims 100 bytes already fetched but carries a last-modified of 1000, which
        // differs from the server's. The download restarts, so progress goes back to 0 instead of
        // continuing from 100.
        part.setProgress(100);
        part.setContentLength(length);
        part.setLastmodified(1000);
        part.run();
        assertEquals(0, part.getProgress());
        // With a matching last-modified, the same 100-byte claim resumes and ends at the full
        // length.
        part.setLastmodified(whole.getLastmodified());
        part.setProgress(100);
        part.run();
        assertEquals(DownTask.STATUS_SUCCESSFUL, part.getState());
        assertEquals(length, part.getProgress());
        assertTrue(new File(part.getPath()).exists());
    }

    @Test
    public void aRedirectToAnotherProtocolIsFollowedNotRetriedAtTheSameAddress() throws Exception {
        java.util.concurrent.atomic.AtomicInteger hits = new java.util.concurrent.atomic.AtomicInteger();
        // A local server on the address of app.example that answers every request with a 302 to an
        // https URL.
        com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getByName("app.example"), 0), 0);
        s.createContext("/", x -> {
            hits.incrementAndGet();
            x.getResponseHeaders().add("Location", "https://app.example:1/a.apk");
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        s.start();
        try {
            String url = "http://app.example:" + s.getAddress().getPort() + "/a.apk";
            DownTask d = new DownTask(url, DownloadUtil.getFolder(app), "r.apk", "c", "m", null);
            d.setcallback(t -> { });
            d.run();
            // One hit means the downloader did not request the http address again after the
            // redirect, and the task keeps its original URL.
            assertEquals(1, hits.get());
            assertEquals(url, d.getUrl());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            s.stop(0);
        }
    }
}
