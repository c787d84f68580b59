// Stand-in for AndroidX ActivityResultCallback (not served: AAR only).
package androidx.activity.result;

public interface ActivityResultCallback {
    void onActivityResult(Object result);
}
