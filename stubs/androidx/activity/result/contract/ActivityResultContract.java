// Stand-in for AndroidX ActivityResultContract, as merged with ActivityResultContracts (not served:
// AAR only). Kind 0 is OpenDocumentTree: a Uri (initial location, may be empty) in, the picked tree
// Uri (or null) out.
package androidx.activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

public final class ActivityResultContract {
    public ActivityResultContract(int kind) {
    }

    public Intent createIntent(Context context, Object input) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (input != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, (Uri) input);
        }
        return intent;
    }

    public Object parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getData();
    }
}
