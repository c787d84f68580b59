package j8;

import java.util.logging.Logger;

import org.fourthline.cling.model.action.ActionInvocation;

public abstract class c_2 extends e8.b_2 {

    static {
        Logger.getLogger(c_2.class.getName());
    }

    /**
     * Only passes the Cling invocation on to e8.b_2.
     */
    public c_2(ActionInvocation actionInvocation) {
        super(actionInvocation);
    }

}
