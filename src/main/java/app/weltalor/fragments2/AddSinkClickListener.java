/*
 * Handles the add-sink dialog's confirm button. When all three validity flags are true, it reads
 * the name, address, port and five capability checkboxes into a new AirPlaySession with a random
 * UUID id. It then records that session in the virtual and known device preferences and hands it
 * to SinkManager. The one-element boolean arrays are held by reference, so the listener sees
 * whatever value their owner last wrote at click time, not a snapshot taken at construction.
 */
package app.weltalor.fragments2;

import android.widget.CheckBox;
import android.widget.EditText;

import app.weltalor.sinks.SinkManager;
import app.weltalor.sinks.airplay.AirPlaySession;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.UUID;

public final class AddSinkClickListener implements MaterialDialog.SingleButtonCallback {

    /**
     * Each validity array is read only at index 0, and a false in any of the three makes the click
     * do nothing.
     */
    public final boolean[] addressValid;
    public final CheckBox artworkCheckBox;
    public final EditText nameField;
    public final boolean[] nameValid;
    public final boolean[] portValid;
    public final EditText portField;
    public final CheckBox metaDataCheckBox;
    public final CheckBox protectedCheckBox;
    public final CheckBox encryptCheckBox;
    public final CheckBox rtspAuthCheckBox;
    public final EditText addressField;

    /**
     * Only stores references. No view is read until the button is clicked, so the values used are
     * the user's final input.
     */
    public AddSinkClickListener(final boolean[] nameValid, final boolean[] portValid, final boolean[] addressValid, final EditText editTextSinkName, final EditText editTextSinkPort, final CheckBox supportsProtectedCheckBox, final CheckBox shouldEncryptCheckBox, final CheckBox requiresRtspAuthCheckBox, final CheckBox supportsMetaDataCheckBox, final CheckBox supportsArtworkCheckBox, final EditText editTextSinkAddress) {
        this.nameValid = nameValid;
        this.portValid = portValid;
        this.addressValid = addressValid;
        this.nameField = editTextSinkName;
        this.portField = editTextSinkPort;
        this.protectedCheckBox = supportsProtectedCheckBox;
        this.encryptCheckBox = shouldEncryptCheckBox;
        this.rtspAuthCheckBox = requiresRtspAuthCheckBox;
        this.metaDataCheckBox = supportsMetaDataCheckBox;
        this.artworkCheckBox = supportsArtworkCheckBox;
        this.addressField = editTextSinkAddress;
    }

    @Override
    public void onButtonClick(final MaterialDialog dialog) {
        final String sinkName;
        final String sinkAddress;
        int sinkPort;
        final boolean supportsProtected;
        final boolean encrypt;
        final boolean rtspAuth;
        final boolean supportsMetaData;
        final boolean supportsArtwork;

        final AirPlaySession airPlaySession;

        // If any flag is false, no session is created and nothing is written to preferences.
        if (this.nameValid[0] && this.portValid[0] && this.addressValid[0]) {
            sinkName = this.nameField.getText().toString();
            sinkAddress = this.addressField.getText().toString();
            // The port text is parsed again here. Input that is not an int, such as an empty
            // string or "99999999999" which overflows int, gives port 0 instead of an exception.
            try {
                sinkPort = Integer.parseInt(this.portField.getText().toString());
            } catch (final NumberFormatException ignored) {
                sinkPort = 0;
            }
            supportsProtected = this.protectedCheckBox.isChecked();
            encrypt = this.encryptCheckBox.isChecked();
            rtspAuth = this.rtspAuthCheckBox.isChecked();
            supportsMetaData = this.metaDataCheckBox.isChecked();
            supportsArtwork = this.artworkCheckBox.isChecked();

            // A fresh random UUID becomes the id each time, so adding the same name and address
            // twice gives two separate sinks with two preference entries.
            airPlaySession = new AirPlaySession(UUID.randomUUID().toString());
            airPlaySession.setName(sinkName);
            airPlaySession.setAddress(sinkAddress);
            airPlaySession.setPort(sinkPort);
            airPlaySession.setProtected(supportsProtected);
            airPlaySession.setShouldEncrypt(encrypt);
            airPlaySession.setRequiresRtspAuthSetup(rtspAuth);
            airPlaySession.setSupportsMetaData(supportsMetaData);
            airPlaySession.setSupportsArtwork(supportsArtwork);

            // Persist the manually added sink as a virtual sink
            if (!airPlaySession.isVirtual()) {
                // The virtual flag is set on the session before it is stored, and it is not part
                // of the '~' string written below.
                airPlaySession.setVirtual(true);
                SinkManager.virtualDevicesPrefs.edit()
                        .putString(airPlaySession.getSerializedSinkId(),
                        airPlaySession.getName() + "~" + airPlaySession.getPort() + "~" + airPlaySession.getAddress() + "~" + airPlaySession.isProtected() + "~"
                        + airPlaySession.isSupportsArtwork() + "~" + airPlaySession.isSupportsMetaData() + "~" + airPlaySession.shouldEncrypt() + "~"
                        + airPlaySession.isRequiresRtspAuthSetup()).apply();
                // The known-devices entry maps the same serialized id to the display name only.
                SinkManager.knownDevicesPrefs.edit().putString(airPlaySession.getSerializedSinkId(), airPlaySession.getName()).apply();
            }
            // addSink runs for every valid click, whether or not the persistence block above ran.
            SinkManager.addSink(airPlaySession);
        }
    }
}
