/*
 * Abstract jUPnP ActionCallback that only hands its invocation to the base class; subclasses
 * supply success and failure handling.
 */
package j8;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;

public abstract class StopCallback extends org.jupnp.controlpoint.ActionCallback {

    static {
        Logger.getLogger(StopCallback.class.getName());
    }

    /**
     * Only passes the invocation on to ActionCallback.
     */
    public StopCallback(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }

}
