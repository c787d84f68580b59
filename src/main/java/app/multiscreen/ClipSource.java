/*
 * Describes a clip by two URIs, a tag and a description, and lets the holder release it.
 */
package app.multiscreen;

import android.content.ClipDescription;
import android.net.Uri;

public interface ClipSource 
{
    Uri getUri();

    Uri getAltUri();

    Object getTag();
    
    ClipDescription getDescription2();

    void release();
}
