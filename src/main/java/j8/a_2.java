package j8;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;

public abstract class a_2 extends org.jupnp.controlpoint.ActionCallback {

    static {
        Logger.getLogger(a_2.class.getName());
    }

    /**
     * Only passes the invocation on to ActionCallback.
     */
    public a_2(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }

}
