// Stand-in for the Locale/Tasker plug-in SDK's plug-in activity base (not served in the form the
// app calls): an Activity whose finish() override saves the result unless `cancelled` is set.
package plugin;

import android.app.Activity;

public class PluginActivity extends Activity {
    /** Set when the user discards the edit; the subclass's finish() then returns no result. */
    public boolean cancelled;
}
