/*
 * Lets a caller choose a document with the system picker and get it back as a file URL string. The
 * caller's instance needs setLaunchingActivity before open; open stores the callbacks and starts a
 * separate DocumentPicker activity. That activity launches ACTION_OPEN_DOCUMENT filtered by
 * fileTypes in onCreate, and in onActivityResult maps the returned Uri to a path, calls one
 * callback and finishes. The callbacks and type list are static because the launched activity is a
 * different instance from the one open was called on.
 */
package com.welreno.documentpicker;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;
import java.util.List;
import java.util.Vector;

public class DocumentPicker extends Activity {
    static final int REQUEST_FILE_OPEN = 1;

    Activity theActivity;
    static DocumentPickerOpenURLListener onOpenCallback;
    static DocumentPickerCancelledListener onCancelledCallback;
    /**
     * Shared by every instance; duplicates are kept, and removeFileType drops only the first
     * match.
     */
    static List<String> fileTypes = new Vector<String>();

    public void setLaunchingActivity(Activity callingActivity) {
        this.theActivity = callingActivity;
    }

    public void open(DocumentPickerOpenURLListener onOpenCallback,
                     DocumentPickerCancelledListener onCancelledCallback) {
        this.onOpenCallback = onOpenCallback;
        this.onCancelledCallback = onCancelledCallback;
        startDummyActivity();
    }

    void startDummyActivity() {
        Intent dummyActivity = new Intent(theActivity.getApplicationContext(), DocumentPicker.class);
        theActivity.startActivity(dummyActivity);
    }

    public void addFileType(String extFilter) {
        fileTypes.add(extFilter);
    }

    public void removeFileType(String extFilter) {
        fileTypes.remove(extFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        for (int i=0; i<fileTypes.size(); i++) {
            // Each setType replaces the previous one, so several types are offered below instead.
            intent.setType(fileTypes.get(i));
        }
        // With no types none is set, and with exactly one the loop above has already set it.
        if (fileTypes.size() > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypes.toArray(new String[0]));
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A recreated activity (after a rotation, say) gets the result of the picker already open.
        if (savedInstanceState == null) {
            startActivityForResult(intent, REQUEST_FILE_OPEN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        // Any other result code for this request counts as cancelled.
        if (requestCode == REQUEST_FILE_OPEN && resultCode == Activity.RESULT_OK) {
            Uri resultUri = resultData.getData();

            String docuPath = resultUri.getPath();
            String docuScheme = resultUri.getScheme();

            String filePath = "";
            File file;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                file = new File(docuPath);
                String fpath = file.getPath();
                // Uses the segment after the first colon, under the storage root unless it is an
                // absolute path. Without a colon there is no path, so the content URL is handed on.
                String[] paths = fpath.split(":");
                if (paths.length < 2) {
                    filePath = resultUri.toString();
                } else {
                    String root = paths[1].startsWith("/") ? "" : Environment.getExternalStorageDirectory() + "/";
                    filePath = "file://" + root + paths[1];
                }
            } else {
                // Below Android O the same split is applied to the document id, but the result
                // always goes under the storage root.
                final String docId = DocumentsContract.getDocumentId(resultUri);
                final String[] split = docId.split(":");
                if (split.length < 2) {
                    filePath = resultUri.toString();
                } else {
                    filePath = "file://" + Environment.getExternalStorageDirectory()+ "/" + split[1];
                }
            }
            onOpenCallback.onCalled(filePath);
        } else if (requestCode == REQUEST_FILE_OPEN && onCancelledCallback != null) {
            onCancelledCallback.onCalled();
        }
        // Finishing in every case returns to the launching activity.
        finish();
    }
}
