/*
 * Abstract jUPnP ActionCallback that only hands its invocation to the base class; subclasses
 * supply success and failure handling.
 */
package j8;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;

public abstract class PlayCallback extends org.jupnp.controlpoint.ActionCallback {

    static {
        Logger.getLogger(PlayCallback.class.getName());
    }

    /**
     * Only passes the invocation on to ActionCallback.
     */
    public PlayCallback(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }

}
