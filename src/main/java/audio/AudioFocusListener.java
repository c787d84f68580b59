package audio;

import android.media.AudioManager;

/**
 * Focus is taken only to make other players pause and is given back at once, so focus changes
 * need no handling.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
