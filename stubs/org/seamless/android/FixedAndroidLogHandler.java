// Stand-in for the UPnP library's Android log handler, seamless-android's FixedAndroidLogHandler (not
// served): a java.util.logging Handler that writes each record to android.util.Log, tagged with the
// record's logger name.
package org.seamless.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {
    /** The record's message with its parameters filled in, then the stack trace of its throwable, if any. */
    public static final Formatter DEFAULT_FORMATTER = new Formatter() {
        @Override
        public String format(LogRecord record) {
            String message = formatMessage(record);
            Throwable thrown = record.getThrown();
            return thrown == null ? message : message + "\n" + Log.getStackTraceString(thrown);
        }
    };

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        Log.println(priority, String.valueOf(record.getLoggerName()), String.valueOf(getFormatter().format(record)));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
