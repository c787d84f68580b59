/*
 * Defines an abstract value reader. Subclasses deserialize or read objects from a TokenReader
 * within a ReadContext, report their inclusion mode, and give a copy configured for a property.
 * readScalarValue is a shared static helper that turns the reader's current scalar token directly
 * into a Java value. It does this only when the target's raw class can hold the boxed type.
 */
package app.weltalor.model;

import annotation.InclusionMode;

import streaming.Token;
import streaming.TokenReader;

import mapping.PropertyInfo;
import mapping.ReadContext;
import mapping.TargetType;

public abstract class ValueReader {
    public abstract Object deserialize(final TokenReader reader, final ReadContext context);
    public abstract Object readObject(final TokenReader reader, final ReadContext context);
    public abstract InclusionMode getValueType();
    public abstract ValueReader withContext(final PropertyInfo property);

    // Returns the current scalar token as a value when the target type accepts it, else null
    public static Object readScalarValue(final TokenReader reader, final TargetType type) {
        final Class rawClass = type.rawClass;
        final Token token = reader.currentToken();
        Object o = null;

        // With no current token, the result is null.
        if (token != null) {
            // Ordinals 7 to 11 are read as text, int, double, true and false. Any other ordinal
            // leaves the result null.
            switch (token.ordinal()) {
                case 7: {
                    // isAssignableFrom accepts String or any supertype. For a target of Object or
                    // CharSequence the text is returned, while a target of Integer yields null.
                    if (rawClass.isAssignableFrom(String.class)) {
                        o = reader.getText();
                        break;
                    }
                    break;
                }

                case 8: {
                    // A primitive target is rejected here:
                    // int.class.isAssignableFrom(Integer.class) is false, so an int target yields
                    // null. A Number target receives the boxed Integer.
                    if (rawClass.isAssignableFrom(Integer.class)) {
                        o = reader.getIntValue();
                        break;
                    }
                    break;
                }

                case 9: {
                    if (rawClass.isAssignableFrom(Double.class)) {
                        o = reader.getDoubleValue();
                        break;
                    }
                    break;
                }

                case 10: {
                    if (rawClass.isAssignableFrom(Boolean.class)) {
                        o = Boolean.TRUE;
                        break;
                    }
                    break;
                }

                case 11: {
                    if (rawClass.isAssignableFrom(Boolean.class)) {
                        o = Boolean.FALSE;
                        break;
                    }
                    break;
                }
            }
        }

        return o;
    }
}
