// Stand-in for material-dialogs' MaterialDialog.SingleButtonCallback (not served: AAR only):
// the one button callback of the app's dialog builder (AlertDialogBuilder).
package dialogs;

public interface PlayerCallback {
    void onButtonClick(PlayerEvent dialog);
}
