/*
 * Media receiver registrar service from the jUPnP support library. Its three registration methods
 * answer with constants and never look at their argument. The update-ID getters and
 * getPropertyChangeSupport only return what the base class returns.
 */
package app.weltalor.discovery.server;

import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.xmicrosoft.AbstractMediaReceiverRegistrarService;

public class MediaReceiverRegistrar extends AbstractMediaReceiverRegistrarService {

    // no registration data is kept
    public byte[] registerDevice(byte[] certificate) {
        // The array has length zero and is created new on each call.
        return new byte[0];
    }

    // every device is reported as authorized
    public int isAuthorized(String certificateID) {
        return 1;
    }

    // every device is reported as validated
    public int isValidated(String certificateID) {
        return 1;
    }

    /**
     * This override and the three below it only call the superclass, so results are the same as
     * not overriding.
     */
    @Override
    public UnsignedIntegerFourBytes getAuthorizationDeniedUpdateID() {
        return super.getAuthorizationDeniedUpdateID();
    }

    @Override
    public UnsignedIntegerFourBytes getAuthorizationGrantedUpdateID() {
        return super.getAuthorizationGrantedUpdateID();
    }

    @Override
    public PropertyChangeSupport getPropertyChangeSupport() {
        return super.getPropertyChangeSupport();
    }

    @Override
    public UnsignedIntegerFourBytes getValidationRevokedUpdateID() {
        return super.getValidationRevokedUpdateID();
    }

    @Override
    public UnsignedIntegerFourBytes getValidationSucceededUpdateID() {
        return super.getValidationSucceededUpdateID();
    }
}
