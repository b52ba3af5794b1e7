package com.brimelin.srmapp.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.LinearLayout;

import com.brimelin.srmapp.R;

public abstract class DialogUtils {

    /**
     * Returns a custom AlertDialog theme to be used when the current SDK version is 22.
     *
     * @return  The custom theme if needed, or 0 to ignore custom theme
     */
    public static int getStackedDialogTheme() {
        // Only API level 22 gets the theme; every other level gets 0.
        if (Build.VERSION.SDK_INT == 22) {
            return R.style.AlertDialogStacked;
        }

        return 0;
    }

    public static void setDialogButtonsStacked(AlertDialog dialog) {
        if (dialog == null) return;

        if (Build.VERSION.SDK_INT == 22) {
            // The positive button and its parent exist only after the dialog is shown. Any
            // failure, such as a null button or a parent that is not a LinearLayout, is ignored
            // and the dialog is left unchanged.
            try {
                // Stack the dialog buttons vertically
                LinearLayout buttonLayout = (LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent();
                buttonLayout.setOrientation(LinearLayout.VERTICAL);
            } catch (Exception ignored) {
            }
        }
    }
}
