// Stand-in for Android-Rate's rating-prompt button listeners (the app's fork, not served). Kind 0
// "rate now": opens the store page and stops prompting; kind 1 "no": stops prompting; kind 2
// "later": restarts the remind interval from now.
package q1;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;

public final class a_2 implements MaterialDialog.SingleButtonCallback {
    public final Activity activity;
    public final int kind;

    public a_2(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onButtonClick(MaterialDialog dialog) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("android_rate_pref_file", 0).edit();
        switch (kind) {
            case 0:
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                }
                editor.putBoolean("android_rate_is_agree_show_dialog", false);
                break;
            case 1:
                editor.putBoolean("android_rate_is_agree_show_dialog", false);
                break;
            default:
                editor.putLong("android_rate_remind_interval", System.currentTimeMillis());
                break;
        }
        editor.apply();
    }
}
