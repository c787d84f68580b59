/*
 * A Callable that does nothing and always returns null.
 */
package app.weltalor.fragments2;

import java.util.concurrent.Callable;

public final class EmptyCallable implements Callable
{

	public EmptyCallable(){
	}

    @Override
    public final Object call()
    {
        return null;
    }
}
