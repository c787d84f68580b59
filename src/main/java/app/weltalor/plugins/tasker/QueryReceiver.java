package app.weltalor.plugins.tasker;

import validation.BundleValidator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.SinkState;

/**
 * This is the "query" BroadcastReceiver for this plug-in condition.
 * <p>
 * The plug-in simply checks if the host supplied condition equals the plug-in's condition. If true, then the condition is considered to be satisfied.
 */
@SuppressWarnings("unused")
public final class QueryReceiver extends BroadcastReceiver {
    @SuppressWarnings("AutoUnboxing")
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(intent.getAction())) {
            // Other actions get no result code.
            return;
        }
        final Bundle localBundle = intent.getExtras();
        if (null != localBundle) {
            try {
                // Touching the Bundle forces it to unparcel. If that throws, it is emptied so
                // validation below fails.
                localBundle.containsKey(null);
            } catch (Exception ignored) {
                localBundle.clear();
            }
        }

        final Bundle firedBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (null != firedBundle) {
            try {
                firedBundle.containsKey(null);
            } catch (Exception ignored) {
                firedBundle.clear();
            }
        }

        /*
         * If the bundle isn't valid, no result code is set.
         */
        if (!BundleValidator.isValid(firedBundle)) {
            return;
        }

        boolean audioSinkConnected = SinkManager.hasSinkInState(SinkState.CONNECTED);
        // A missing key reads as false, which is treated as the "disconnected" condition.
        boolean uiSinkConnected = firedBundle.getBoolean("com.yourcompany.yourcondition.extra.BOOLEAN_STATE");
        // 16: condition satisfied, 17: condition unsatisfied
        if (audioSinkConnected) {
            if (uiSinkConnected) {
                setResultCode(16);
            } else {
                setResultCode(17);
            }
            return;
        }
        // audioSinkConnected == false
        if (uiSinkConnected) {
            setResultCode(17);
        } else {
            setResultCode(16);
        }
    }
}
