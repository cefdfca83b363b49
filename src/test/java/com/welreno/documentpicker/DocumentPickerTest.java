/*
 * Drives DocumentPicker through Robolectric. A plain Activity takes the host's place, asks the
 * picker to open, and then launches the DocumentPicker activity from the intent it recorded.
 * `answer` replies to that activity's pending request for a result, and the tests check which
 * listener fired, what path it received and that the activity finishes. Tests also check that the
 * launch intent resolves to DocumentPicker and that the file types are read when the activity
 * starts.
 */
package com.welreno.documentpicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest {
    String opened;
    boolean cancelled;
    Activity unity;
    Intent started;

    /** Does the Unity app's part, then starts the activity that open asked for. */
    DocumentPicker open(String... types) {
        // A set-up plain Activity is needed because `open` starts the picker activity through the
        // launching activity, where the shadow can record it.
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        DocumentPicker picker = new DocumentPicker();
        picker.setLaunchingActivity(unity);
        for (String type : types) picker.addFileType(type);
        picker.open(path -> opened = path, () -> cancelled = true);
        // The intent that `open` started is replayed to build the real DocumentPicker activity,
        // which in turn starts its own request for a result.
        started = shadowOf(unity).getNextStartedActivity();
        return Robolectric.buildActivity(DocumentPicker.class, started).setup().get();
    }

    static void answer(DocumentPicker picker, int resultCode, Intent data) {
        // Takes the picker's pending request and feeds the given code and data back to it, as the
        // system picker would.
        IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(request.intent, resultCode, data);
    }

    @After
    public void clearTypes() {
        // `fileTypes` is static, so it is emptied after each test to keep one test's types from
        // reaching the next.
        DocumentPicker.fileTypes.clear();
    }

    @Test
    public void pickedDocumentReachesTheOpenListener() {
        String downloads = "content://com.android.providers.downloads.documents/document/";
        String[][] documents = {
                { downloads + "raw:/storage/emulated/0/Download/a.pdf", "file:///storage/emulated/0/Download/a.pdf" },
                { "content://com.android.externalstorage.documents/document/primary:Download/a.pdf",
                        "file://" + Environment.getExternalStorageDirectory() + "/Download/a.pdf" },
                { downloads + "1234", downloads + "1234" } };
        for (String[] document : documents) {
            DocumentPicker picker = open("application/pdf");
            answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(document[0])));
            assertEquals(document[1], opened);
            assertFalse(cancelled);
            assertTrue(picker.isFinishing());
        }
    }

    @Test
    public void cancelReachesTheCancelledListener() {
        DocumentPicker picker = open("application/pdf");
        answer(picker, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled);
        assertNull(opened);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void pickerResolvesAndAsksForTheRemainingTypes() {
        DocumentPicker picker = open("application/pdf", "text/plain", "image/png");
        // Requires the picker's launch intent to resolve to DocumentPicker itself through the
        // package manager.
        assertEquals(DocumentPicker.class.getName(),
                unity.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        // The type is removed after `open` but before a second activity is built from the same
        // intent. Only two types appear in the request, so the list is read when the activity
        // starts.
        picker.removeFileType("image/png");
        Intent request = shadowOf(Robolectric.buildActivity(DocumentPicker.class, started).setup().get())
                .getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
        // The intent type is the wildcard, while the actual filter travels in EXTRA_MIME_TYPES.
        assertEquals("*/*", request.getType());
        assertArrayEquals(new String[] { "application/pdf", "text/plain" },
                request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }
}
