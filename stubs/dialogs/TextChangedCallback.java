// Stand-in for material-dialogs' MaterialDialog.InputCallback (not served: AAR only): receives the
// text of the dialog's input field when the positive button is pressed.
package dialogs;

import android.text.Editable;

public interface TextChangedCallback {
    void onTextChanged(Editable input);
}
