package app.weltalor.support;

import java.util.logging.LogRecord;

import logs.BaseLogHandler;

public final class WeltaLorLogHandler extends BaseLogHandler {
    public WeltaLorLogHandler() {
        this.setFormatter(BaseLogHandler.DEFAULT_FORMATTER);
    }

    @Override
    public void publish(final LogRecord record) {
        // Every record is relabelled, so all output carries the same logger name.
        record.setLoggerName("WeltaLor");
        super.publish(record);
    }
}
