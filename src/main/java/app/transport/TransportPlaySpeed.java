/*
 * Holds a transport play speed for last-change events, accepted only as an optional minus sign,
 * digits and an optional /denominator, e.g. 1, -2 or 1/2; any other value throws
 * InvalidValueException.
 */
package app.transport;

import java.util.regex.Pattern;

import org.jupnp.support.lastchange.EventedValueString;

import org.jupnp.model.types.InvalidValueException;

public final class TransportPlaySpeed extends EventedValueString
{
    public static final Pattern PATTERN = Pattern.compile("^-?\\d+(/\\d+)?$", Pattern.CASE_INSENSITIVE);
    
    public TransportPlaySpeed(String value) 
    {
        super(value);
        
        if (!PATTERN.matcher(value).matches())
            throw new InvalidValueException("Can't parse TransportPlaySpeed speeds.");
    }
}
