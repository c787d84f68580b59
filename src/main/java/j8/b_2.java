package j8;

import java.util.logging.Logger;

import org.jupnp.model.action.ActionInvocation;

public abstract class b_2 extends org.jupnp.controlpoint.ActionCallback {

    /**
     * Shared java.util.logging logger named after this class.
     */
    public static final Logger k = Logger.getLogger(b_2.class.getName());

    public b_2(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }
}
