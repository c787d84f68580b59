// Stand-in for the Locale/Tasker condition SDK sample's bundle check (not served): the condition
// bundle holds exactly the state flag and the version code that EventActivity writes.
package validation;

import android.os.Bundle;

public final class BundleValidator {
    public static boolean isValid(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        if (!bundle.containsKey("com.yourcompany.yourcondition.extra.BOOLEAN_STATE")
                || !bundle.containsKey("com.yourcompany.yourcondition.extra.INT_VERSION_CODE")) {
            return false;
        }
        return bundle.keySet().size() == 2;
    }
}
