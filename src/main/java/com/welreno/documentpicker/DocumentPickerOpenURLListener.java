/*
 * Receives the picked document as a file URL or the returned Uri string.
 */
package com.welreno.documentpicker;

public interface DocumentPickerOpenURLListener {
    abstract void onCalled(String fileUrl);
}
