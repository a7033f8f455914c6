/*
 * Copies text to the system clipboard as plain text and confirms with a long toast.
 */
package com.drarotro.shabookam.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.drarotro.shabookam.R;

public class ClipboardUtility {

    public static void copyToClipboard(Context context, String msg) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Content copied to Clipboard", msg);
        // With no clipboard service, nothing is copied and no toast shows; the clip label is a
        // description, not content.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(context, R.string.copied_clipboard, Toast.LENGTH_LONG).show();
        }
    }
}
