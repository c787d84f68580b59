/*
 * Sends log records to Android logging with the default formatter, renaming each record's logger
 * to "WeltaLor" first so all output shares one name.
 */
package app.weltalor.support;

import java.util.logging.LogRecord;
import org.seamless.android.FixedAndroidLogHandler;

public final class WeltaLorLogHandler extends FixedAndroidLogHandler {
    public WeltaLorLogHandler() {
        this.setFormatter(FixedAndroidLogHandler.DEFAULT_FORMATTER);
    }

    @Override
    public void publish(final LogRecord record) {
        // Changes the caller's record object in place before passing it on.
        record.setLoggerName("WeltaLor");
        super.publish(record);
    }
}
