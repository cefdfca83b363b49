/*
 * Downloads one URL on its own thread into the file Download-<sessionId> under the temp directory,
 * after an optional delay and a permit from the semaphore it shares with other tasks. If that file
 * already holds bytes, it asks for the rest with a Range header and appends when the server
 * answers 206 Partial Content. Byte counts and the result code are written by the worker and read
 * by BackgroundDownloader's getters on other threads, so both sides go through genericLock. Task
 * ids come from a static counter, unique across all downloader instances in the process.
 */
package com.welreno.backgrounddownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;

class DownloadTask implements Runnable {
    Semaphore threadLimit;
    Object genericLock;
    URL theURL;
    long userdata;
    int delayInSecond;
    String sessionId;
    int taskId;

    String tempDirectory;
    Path localFilenameAbsolutePath;
    long currentBytes;
    long contentLength;

    int taskResult;

    static Object g_taskIdMutex = new Object();
    static int g_nextTaskId = 0;

    public DownloadTask(Semaphore _threadLimit, String urlSTRUrl, String sessionId, String tempDirectory, int delayInSecond, long userdata)
            throws MalformedURLException {
        threadLimit = _threadLimit;
        genericLock = new Object();
        theURL = new URL(urlSTRUrl);
        this.delayInSecond = delayInSecond;
        this.sessionId = sessionId;
        this.userdata = userdata;

        this.tempDirectory = tempDirectory;
        // Depends only on the temp directory and session id, so restarting a session finds the
        // same file.
        this.localFilenameAbsolutePath = Paths.get(tempDirectory, "Download-" + sessionId).toAbsolutePath();


        currentBytes = 0;
        // Starting at 1 keeps getProgress at 0 before the server answers, instead of 0/0, which is
        // NaN.
        contentLength = 1;
        taskResult = BackgroundDownloader.ERR_NOTSTARTED;

        synchronized (g_taskIdMutex) {
            taskId = g_nextTaskId;
            g_nextTaskId++;
        }
    }

    public int getTaskId() {
        return taskId;
    }

    public float getProgress() {
        float rv;
        synchronized (genericLock) {
            rv = (float)currentBytes / (float)contentLength;
        }
        return rv;
    }

    public int getResult() {
        int rv;
        synchronized (genericLock) {
            rv = taskResult;
        }

        return rv;
    }

    public String getLocalFilename() {
        String rv;

        // No lock, as the path is only assigned in the constructor.
        rv = this.localFilenameAbsolutePath.toString();
        return rv;
    }

    @Override
    public void run() {
        // Tracks whether a permit is really held, so finally releases only one that acquire
        // granted.
        boolean haveThreadPermit = false;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            if (delayInSecond > 0) {
                // Sleeping before acquire keeps a delayed task from holding a slot while it waits.
                Thread.sleep(delayInSecond * 1000);
            }
            // Having threads limited semaphore
            this.threadLimit.acquire();
            haveThreadPermit = true;

            URLConnection urlConnection = theURL.openConnection();
            // A file left by an earlier run of this session is resumed from its end.
            long existingBytes = this.localFilenameAbsolutePath.toFile().length();
            if (existingBytes > 0) {
                // With 400 bytes on disk this sends bytes=400-.
                urlConnection.setRequestProperty("Range", "bytes=" + existingBytes + "-");
            }

            int bytesRead;
            // Asked before taking the lock, as it waits for the server's answer and the getters
            // must not.
            int serverLength = urlConnection.getContentLength();
            synchronized (genericLock) {
                // Progress counts only this response: with 400 bytes already on disk and 600 sent
                // as 206, it goes from 0 to 1 over those 600 bytes.
                currentBytes = 0;
                contentLength = serverLength;
            }

            inputStream = urlConnection.getInputStream();
            final int BUFFER_SIZE = 64 * 1024;
            byte[] buffer = new byte[BUFFER_SIZE];

            // Opened in append mode when the server sends only the rest of the file, so bytes
            // already in the file are kept and new ones are added after them. A full body replaces
            // them.
            boolean resumed = existingBytes > 0 && urlConnection instanceof HttpURLConnection
                    && ((HttpURLConnection) urlConnection).getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
            fileOutputStream = new FileOutputStream(this.localFilenameAbsolutePath.toFile(), resumed);

            // Flag of in-progress
            Handler handler = new Handler(Looper.getMainLooper());
            synchronized (genericLock) {
                // Set only once the response stream and file are open, so while connecting the
                // result still reads ERR_NOTSTARTED.
                taskResult = BackgroundDownloader.ERR_INPROGRESS;
            }

            // read returns -1 at end of stream, which ends the loop.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                // A blocking read ignores interrupts, so a cancel is seen here once a read returns.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException();
                }
                fileOutputStream.write(buffer, 0, bytesRead);
                synchronized (genericLock) {
                    currentBytes += bytesRead;
                }
            }
            fileOutputStream.flush();
            // Closing again in finally has no effect on an already closed stream.
            fileOutputStream.close();
            synchronized (genericLock) {
                taskResult = BackgroundDownloader.ERR_OK;
            }
        } catch (InterruptedException interruptedException) {
            // Only the delay or the wait for a permit throw this, so no connection or file is open
            // yet.
            synchronized (genericLock) {
                taskResult = BackgroundDownloader.ERR_CANCELLED;
            }
            haveThreadPermit = false;
        } catch (IOException ioException) {
            // Covers connect and HTTP failures, write errors and the InterruptedIOException thrown
            // on cancel, all reported as ERR_IO_ERROR.
            synchronized (genericLock) {
                taskResult = BackgroundDownloader.ERR_IO_ERROR;
            }
        } finally {
            if (haveThreadPermit) {
                // Releasing here frees the slot on success and failure alike, letting a waiting
                // task start.
                this.threadLimit.release();
            }
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException closeException) {
            }
        }
    }
}
