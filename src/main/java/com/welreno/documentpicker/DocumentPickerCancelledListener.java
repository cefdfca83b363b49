/*
 * Callback run when the document picker closes without a chosen file.
 */
package com.welreno.documentpicker;

public interface DocumentPickerCancelledListener {
    abstract void onCalled();
}
