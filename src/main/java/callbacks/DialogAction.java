package callbacks;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.weltalor.WeltaLorApplication;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Buttons of the "recording permission missing" dialog (system audio through the root companion).
 * Kind 10 opens this app's settings page, where its permissions are listed; kind 11 starts the
 * companion app (package app.weltalor.amrscservice), which asks for the missing grant.
 */
public final class DialogAction implements MaterialDialog.SingleButtonCallback {
    public final int kind;

    public DialogAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        Intent intent;
        if (this.kind == 10) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + WeltaLorApplication.getAppContext().getPackageName()));
        } else {
            intent = WeltaLorApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("app.weltalor.amrscservice");
            if (intent == null) {
                return;
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialog.getContext().startActivity(intent);
    }
}
