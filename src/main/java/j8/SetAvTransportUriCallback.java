/*
 * Abstract jUPnP ActionCallback that forwards its invocation to the base class and offers one
 * logger to subclasses, which supply success and failure handling.
 */
package j8;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;

public abstract class SetAvTransportUriCallback extends org.jupnp.controlpoint.ActionCallback {

    /**
     * Shared java.util.logging logger named after this class.
     */
    public static final Logger log = Logger.getLogger(SetAvTransportUriCallback.class.getName());

    public SetAvTransportUriCallback(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }
}
