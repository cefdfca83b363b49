/*
 * Exercises all three library parts under Robolectric, driven by system properties, and prints
 * what each reports. `download` configures a downloader, starts one task per comma-separated URL,
 * polls each until it settles or a shared minute runs out, and then prints its result, progress
 * and file size. `pick` opens the DocumentPicker from a plain Activity and answers its request
 * either with the given document URI or with a cancel. `drawFrame` paints one blue canvas into the
 * wrapper's surface and prints whether the texture update saw it.
 */
package com.welreno.unity.androidutils;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Surface;

import com.welreno.backgrounddownloader.BackgroundDownloader;
import com.welreno.documentpicker.DocumentPicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import welreno.videowrapper.SurfaceTextureWrapper;

/**
 * Stand-in for the Unity scripts that call this library through JNI, run under Robolectric:
 * mvn -B test -Dtest=UnityHostExample -Durls=... [-Dmax=2] [-Dslack=false] [-Dtypes=...] [-Ddocument=content://...]
 * It also plays the system document picker answering, and a video decoder drawing one frame.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // The steps run in a fixed order, and each one builds its own objects, so nothing is
        // shared between them.
        download();
        pick();
        drawFrame();
    }

    void download() throws Exception {
        BackgroundDownloader downloader = new BackgroundDownloader();
        // Without properties, the limit is 2, slack is off, and a new temp directory receives the
        // files.
        downloader.configure(Integer.parseInt(System.getProperty("max", "2")),
                Boolean.parseBoolean(System.getProperty("slack", "false")),
                Files.createTempDirectory("downloads").toString());
        List<Integer> ids = new ArrayList<Integer>();
        // An unset property splits into a single empty string, which the next line skips, so no
        // task starts.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.isEmpty()) continue;
            // Each task gets its position in the list as the third argument: 0 for the first URL,
            // 1 for the next, and so on.
            int id = downloader.startTask(url, 0, ids.size());
            System.out.println("download " + url + " -> id " + id);
            ids.add(id);
        }
        // A single sixty-second deadline covers all tasks; once it passes, the last polled result
        // is printed as it stands, even if it still shows in progress.
        long end = System.currentTimeMillis() + 60000;
        for (int id : ids) {
            int result;
            while (((result = downloader.getTaskResult(id)) == BackgroundDownloader.ERR_NOTSTARTED
                    || result == BackgroundDownloader.ERR_INPROGRESS) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            String file = downloader.getTaskLocalFilename(id);
            System.out.println("task " + id + ": result " + result + ", progress " + downloader.getTaskProgress(id)
                    + ", file " + file + " (" + new File(file).length() + " bytes)");
        }
    }

    void pick() {
        Activity unity = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentPicker picker = new DocumentPicker();
        picker.setLaunchingActivity(unity);
        for (String type : System.getProperty("types", "*/*").split(",")) picker.addFileType(type);
        picker.open(path -> System.out.println("picker opened " + path),
                () -> System.out.println("picker cancelled"));

        Intent started = shadowOf(unity).getNextStartedActivity();
        // Building the activity from the recorded intent makes it start its system request, which
        // the next line picks up.
        DocumentPicker pickerActivity = Robolectric.buildActivity(DocumentPicker.class, started).setup().get();
        IntentForResult request = shadowOf(pickerActivity).getNextStartedActivityForResult();
        System.out.println("picker asks " + request.intent.getAction() + " for " + request.intent.getType());
        String document = System.getProperty("document", "");
        // An empty or absent document property is answered as a cancel, so only the cancelled
        // listener prints.
        if (document.isEmpty()) {
            shadowOf(pickerActivity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(pickerActivity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse(document)));
        }
        System.out.println("picker finishing: " + pickerActivity.isFinishing());
    }

    void drawFrame() {
        SurfaceTextureWrapper wrapper = new SurfaceTextureWrapper();
        wrapper.setDefaultBufferSize(64, 64);
        // Attaching comes before `getSurface`, in the same order as SurfaceTextureWrapperTest.
        wrapper.attachToGLContext(1);
        Surface surface = wrapper.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.BLUE);
        surface.unlockCanvasAndPost(canvas);
        // Prints true when the posted canvas reached the texture before the wait ended.
        System.out.println("texture updated: " + wrapper.waitAndUpdateTexImage());
        wrapper.stopFrameAvailableHandler();
    }
}
