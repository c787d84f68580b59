// Stand-in for AndroidX Core's FileProvider (not served: AAR only): only getUriForFile, for a
// provider that shares the whole file system under the path name "root". Like the real one it
// throws IllegalArgumentException when no provider with that authority is declared.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public abstract class FileProvider extends ContentProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
            throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
        }
        try {
            return new Uri.Builder().scheme("content").authority(authority)
                    .encodedPath("/root" + Uri.encode(file.getCanonicalPath(), "/")).build();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
    }
}
