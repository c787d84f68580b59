package j8;

import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionInvocation;

public abstract class b_2 extends e8.b_2 {

    /**
     * Shared java.util.logging logger named after this class.
     */
    public static final Logger k = Logger.getLogger(b_2.class.getName());

    public b_2(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }
}
