// Stand-in for AppCompatActivity's context-available lambda (not served): creates the delegate with the
// state saved under "androidx:appcompat".
package androidx.appcompat.app;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

public final class ContextListener implements OnContextAvailableListener {
    public final AppCompatActivity activity;

    public ContextListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        this.activity.r().onCreate(this.activity.m.b.consumeRestoredStateForKey("androidx:appcompat"));
    }
}
