/*
 * A click starts a new thread that dumps logcat once, gathers its output, keeps the newest part
 * and then, back on the main thread, offers it through a share chooser. Any failure while reading
 * logs the exception and shows a toast instead.
 */
package listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.weltalor.activities.MainActivity;
import app.weltalor.pro.R;
import app.weltalor.util.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The about dialog's logcat button: reads this app's log off the main thread and offers it to a
 * sharing app.
 */
public final class LogcatListener implements View.OnClickListener {
    /** Keeps the shared text well below the binder transaction limit. */
    private static final int MAX_LOG_CHARS = 200000;

    public final int mode;
    public final MainActivity activity;

    public LogcatListener(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        new Thread(() -> {
            final StringBuilder log = new StringBuilder();
            try {
                // -d dumps the current buffer and exits, so the read loop ends at end of stream;
                // -v time prefixes each line with a timestamp.
                final Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d", "-v", "time"});
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        log.append(line).append('\n');
                    }
                }
                // The output is drained first, so the process cannot stall on a full pipe before
                // exiting.
                process.waitFor();
            } catch (Exception e) {
                CommonUtils.logException(e);
                // Toasts and activity starts must run on the main thread, so both results are
                // posted with runOnUiThread.
                this.activity.runOnUiThread(() -> Toast.makeText(this.activity, R.string.toast_logcat_failed, Toast.LENGTH_LONG).show());
                return;
            }
            // The tail is kept: a 250000-char log loses its first 50000 chars, so the newest lines
            // survive.
            final String text = log.length() > MAX_LOG_CHARS ? log.substring(log.length() - MAX_LOG_CHARS) : log.toString();
            this.activity.runOnUiThread(() -> {
                final Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_SUBJECT, this.activity.getString(R.string.app_name) + " logcat");
                send.putExtra(Intent.EXTRA_TEXT, text);
                this.activity.startActivity(Intent.createChooser(send, this.activity.getString(R.string.title_send_logcat)));
            });
        }).start();
    }
}
