/*
 * Runs each download on its own thread while a shared semaphore, created by configure, caps how
 * many transfer at once. Every started task is paired with its thread in globalQueue, which the
 * lookups scan under the list's lock to report progress, result code and local file by task id,
 * and which cancelTask uses to interrupt and drop a task. configure must run once before any start
 * call, since each task is handed the semaphore and temp directory it sets. Reusing a session
 * identifier reuses that session's file, and the task resumes it.
 */
package com.welreno.backgrounddownloader;

import java.io.File;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BackgroundDownloader {
    public static final int ERR_OK = 0;
    public static final int ERR_NOTFOUND = 1;
    public static final int ERR_NOTSTARTED = 2;
    public static final int ERR_INPROGRESS = 3;
    public static final int ERR_UNKNOWN = 255;
    public static final int ERR_NETWORK_ERROR          = 0x65;
    public static final int ERR_IO_ERROR               = 0x66;
    public static final int ERR_DUPLICATED_TASK        = 0x67;
    public static final int ERR_CANCELLED              = 0x68;

    int maximumConcurrentDownloads = 0;
    boolean allowSlackSSL = false;
    boolean configured = false;
    String tempDirectory;
    /**
     * Shared by all tasks; each holds one permit only while connecting and transferring. With a
     * count of 0 every task waits at acquire until cancelled.
     */
    Semaphore allDownloadThreadLimit;

    /**
     * Keeps the thread, which cancelTask interrupts, beside the task whose state the getters read.
     */
    class DownloadTaskThread {
        public Thread thread;
        public DownloadTask task;

        public DownloadTaskThread(Thread thread, DownloadTask task) {
            this.thread = thread;
            this.task = task;

        }
    }
    /**
     * Entries are removed only by cancelTask, so finished tasks stay listed and their results stay
     * readable.
     */
    ArrayList<DownloadTaskThread> globalQueue;

    public BackgroundDownloader() {
        this.globalQueue = new ArrayList<DownloadTaskThread>();
    }

    public void configure(int maximumConcurrentDownloads,
                          boolean allowSlackSSL,
                          String tempDirectory) throws Exception {
        // A second call fails here; a call that fails the directory check below leaves configured
        // false, so it can be repeated.
        if (configured) {
            throw new Exception("Background downloader already configured");
        }
        this.maximumConcurrentDownloads = maximumConcurrentDownloads;
        this.allowSlackSSL = allowSlackSSL;
        this.tempDirectory = tempDirectory;

        File tempDirPath = new File(tempDirectory);
        if (!tempDirPath.isDirectory()) {
            throw new Exception("Temp directory not a directory");
        }
        // Thread limit create UNFAIR!
        allDownloadThreadLimit = new Semaphore(maximumConcurrentDownloads, false);

        // Allow slack SSL connections when requested
        if (allowSlackSSL) {
            try {
                // Accept every certificate chain
                TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) { }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) { }
                } };

                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, trustAllCerts, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
            }
        }

        configured = true;
    }

    public int startTask(String urlSTRUrl, int delayInSecond, long userdata) {
        // A fresh random session id means a new file each time, so nothing is resumed.
        return startTask(UUID.randomUUID().toString(), urlSTRUrl, delayInSecond, userdata);
    }

    int startTask(String sessionId, String urlSTRUrl, int delayInSecond, long userdata) {
        try {
            DownloadTask task = new DownloadTask(allDownloadThreadLimit, urlSTRUrl, sessionId, tempDirectory, delayInSecond, userdata);
            Thread thread = new Thread(task);
            synchronized (this.globalQueue) {
                // Listed before the thread starts, so the returned id can be queried at once.
                this.globalQueue.add(new DownloadTaskThread(thread, task));
            }
            thread.start();
            return task.getTaskId();
        } catch (MalformedURLException ex) {
            // -1 marks a URL that could not be parsed; no task or thread is created.
            return -1;
        }
    }

    public int startOrResumeTask(String sessionIdentifier, String urlSTRUrl, int delayInSecond, long userdata) {
        // Given the same identifier again, the task writes to the same Download-<id> file and
        // continues from its length; a null or empty one starts a new session.
        if (sessionIdentifier == null || sessionIdentifier.isEmpty()) {
            sessionIdentifier = UUID.randomUUID().toString();
        }
        return startTask(sessionIdentifier, urlSTRUrl, delayInSecond, userdata);
    }

    public int cancelTask(int taskId) {
        synchronized (this.globalQueue) {
            // The index advances only when nothing is removed, so the entry shifted into place is
            // checked too.
            for (int i=0; i<this.globalQueue.size(); ) {
                DownloadTaskThread taskThread = this.globalQueue.get(i);
                if (taskThread.task.getTaskId() == taskId) {
                    // A task waiting in its delay or for a permit ends with ERR_CANCELLED, and one
                    // in the read loop stops after its next read; since the entry is removed,
                    // later queries for this id get the not-found defaults.
                    taskThread.thread.interrupt();
                    this.globalQueue.remove(i);
                } else {
                    i++;
                }
            }
        }
        return 1;
    }

    public float getTaskProgress(int taskId) {
        synchronized (this.globalQueue) {
            for (int i=0; i<this.globalQueue.size(); i++) {
                DownloadTaskThread taskThread = this.globalQueue.get(i);
                if (taskThread.task.getTaskId() == taskId) {
                    return taskThread.task.getProgress();
                }
            }
        }
        return .0f;
    }

    public int getTaskResult(int taskId) {
        synchronized (this.globalQueue) {
            for (int i=0; i<this.globalQueue.size(); i++) {
                DownloadTaskThread taskThread = this.globalQueue.get(i);
                if (taskThread.task.getTaskId() == taskId) {
                    return taskThread.task.getResult();
                }
            }
        }
        return ERR_NOTFOUND;
    }

    public String getTaskLocalFilename(int taskId) {
        synchronized (this.globalQueue) {
            for (int i=0; i<this.globalQueue.size(); i++) {
                DownloadTaskThread taskThread = this.globalQueue.get(i);
                if (taskThread.task.getTaskId() == taskId) {
                    return taskThread.task.getLocalFilename();
                }
            }
        }
        // Empty string when no listed task has this id.
        return "";
    }
}
