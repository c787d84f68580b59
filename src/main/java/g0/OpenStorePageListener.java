package g0;

import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Dialog button. Kind 9 (trial dialog positive) opens the app's store page.
 */
public final class OpenStorePageListener implements MaterialDialog.SingleButtonCallback {
    public final int kind;

    public OpenStorePageListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        String packageName = dialog.getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // The dialog's context need not be an activity, and starting an activity from a
        // non-activity context requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialog.getContext().startActivity(intent);
    }
}
