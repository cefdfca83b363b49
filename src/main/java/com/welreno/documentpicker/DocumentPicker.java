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

/**
 * A throwaway activity that shows the system picker once and finishes after the result.
 */
public class DocumentPicker extends Activity {
    static final int REQUEST_FILE_OPEN = 1;

    Activity theActivity;
    /**
     * Static because the system creates a separate instance of this activity, and only static
     * fields reach it.
     */
    static DocumentPickerOpenURLListener onOpenCallback;
    static DocumentPickerCancelledListener onCancelledCallback;
    /**
     * Shared by every DocumentPicker instance.
     */
    static List<String> fileTypes = new Vector<String>();

    public void setLaunchingActivity(Activity callingActivity) {
        this.theActivity = callingActivity;
    }

    public void open(DocumentPickerOpenURLListener onOpenCallback,
                     DocumentPickerCancelledListener onCancelledCallback) {
        this.onOpenCallback = onOpenCallback;
        this.onCancelledCallback = onCancelledCallback;
        // setLaunchingActivity must have been called first, since theActivity is used to start the
        // picker.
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
            // Each setType replaces the previous one, so only the last added type applies.
            intent.setType(fileTypes.get(i));
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_FILE_OPEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        if (requestCode == REQUEST_FILE_OPEN && resultCode == Activity.RESULT_OK) {
            Uri resultUri = resultData.getData();

            String docuPath = resultUri.getPath();
            String docuScheme = resultUri.getScheme();

            String filePath = "";
            File file;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                file = new File(docuPath);
                String fpath = file.getPath();
                // Uses the segment after the first colon. A path without a colon makes paths[1]
                // throw.
                String[] paths = fpath.split(":");
                filePath = "file://" + paths[1];
            } else {
                final String docId = DocumentsContract.getDocumentId(resultUri);
                final String[] split = docId.split(":");
                filePath = "file://" + Environment.getExternalStorageDirectory()+ "/" + split[1];
            }
            onOpenCallback.onCalled(filePath);
        } else if (requestCode == REQUEST_FILE_OPEN && onCancelledCallback != null) {
            onCancelledCallback.onCalled();
        }
        // Always finishes, so each launch handles exactly one pick or cancel.
        finish();
    }
}
