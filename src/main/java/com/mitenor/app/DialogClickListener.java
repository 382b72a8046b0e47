/*
 * Handles a dialog button press by kind. Kinds 0 and 1 cast the fields to an Activity and
 * UpdateInfo for AppUpdateManager's update and later handlers, and any other kind casts them to an
 * EditText and a JsPromptResult. The fields are typed only as KeyEvent.Callback and Object, so the
 * caller must pair them with the matching kind or the casts in onClick throw ClassCastException.
 */
package com.mitenor.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/** Dialog button listener for update dialogs and JS prompts, chosen by {@code kind}. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback source;
    public final Object payload;

    public DialogClickListener(KeyEvent.Callback callback, Object obj, int i) {
        this.kind = i;
        this.source = callback;
        this.payload = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                AppUpdateManager.onUpdateClick((Activity) this.source, (UpdateInfo) this.payload, dialogInterface, i);
                return;
            case 1:
                AppUpdateManager.onLaterClick((Activity) this.source, (UpdateInfo) this.payload, dialogInterface, i);
                return;
            default: {
                // Confirms the JS prompt with the trimmed text of the input field.
                EditText input = (EditText) this.source;
                JsPromptResult result = (JsPromptResult) this.payload;
                // The dialog closes before the text is confirmed; for example, input "  yes " is
                // confirmed as "yes".
                dialogInterface.dismiss();
                result.confirm(input.getText().toString().trim());
                return;
            }
        }
    }
}
