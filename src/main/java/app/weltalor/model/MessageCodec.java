/*
 * Defines an abstract codec for type ids. Subclasses supply a key, an inclusion mode, reading and
 * writing of TypeIdInfo through a TokenWriter, and a copy configured for a given property.
 * createMessage turns the inclusion mode into the numeric inclusion code stored on a new
 * TypeIdInfo.
 */
package app.weltalor.model;

import annotation.InclusionMode;

import streaming.Token;
import streaming.TokenWriter;

import errors.Unexpected;

import mapping.PropertyInfo;

import typeid.TypeIdInfo;

public abstract class MessageCodec {
    public abstract String getKey();
    public abstract InclusionMode getValueType();
    public abstract TypeIdInfo readFrom(final TokenWriter writer, final TypeIdInfo typeId);
    public abstract TypeIdInfo writeTo(final TokenWriter writer, final TypeIdInfo typeId);
    public abstract MessageCodec withContext(final PropertyInfo property);

    // Sets the inclusion code, and the key where the inclusion mode needs one
    public final TypeIdInfo createMessage(final Token token, final Object value) {
        final TypeIdInfo typeId = new TypeIdInfo(token, value);
        // The ordinal maps as 0→3, 1→2, 2→1, 3→5 and 4→4. Only ordinals 0, 3 and 4 also copy
        // getKey() into id. For example, ordinal 3 gives inclusion 5 with the key set.
        switch (this.getValueType().ordinal()) {
            case 4: {
                typeId.inclusion = 4;
                typeId.id = this.getKey();
                break;
            }
            case 3: {
                typeId.inclusion = 5;
                typeId.id = this.getKey();
                break;
            }
            case 2: {
                typeId.inclusion = 1;
                break;
            }
            case 1: {
                typeId.inclusion = 2;
                break;
            }
            case 0: {
                typeId.inclusion = 3;
                typeId.id = this.getKey();
                break;
            }

            // An ordinal above 4 has no inclusion code and goes to Unexpected.fail.
            default: {
                Unexpected.fail();
                throw null;
            }
        }
        return typeId;
    }
}
