// Stand-in for ACRA's ErrorReporter (ch.acra is served only as AAR): handleSilentException keeps
// a report of the throwable, here as a stack-trace file under files/acra-reports.
package org.acra;

import android.content.Context;
import android.util.Log;

import app.weltalor.WeltaLorApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public final class ErrorReporter {
    public static final ErrorReporter instance = new ErrorReporter();

    private ErrorReporter() {
    }

    public void report(Throwable throwable) {
        Context context = WeltaLorApplication.getAppContext();
        if (context == null || throwable == null) {
            return;
        }
        File directory = new File(context.getFilesDir(), "acra-reports");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return;
        }
        File report = new File(directory, System.currentTimeMillis() + "-silent.stacktrace");
        try (PrintWriter writer = new PrintWriter(new FileWriter(report))) {
            throwable.printStackTrace(writer);
        } catch (IOException e) {
            Log.e("WeltaLor", "Cannot write error report", e);
        }
    }
}
