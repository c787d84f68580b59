/*
 * Holds headers in a HashMap whose put behaviour depends on which constructor ran. Kind 1 wraps an
 * HttpMessage and mirrors each entry into its lowerCaseHeaders. Kind 0 starts with method and user
 * entries from a DocumentRef. Kind 2 starts with a single session header.
 */
package app.weltalor.params;

import app.weltalor.compat.DocumentRef;

import net.HttpMessage;

import java.util.HashMap;

import session.SessionInfo;

public final class HeaderMap extends HashMap {
    public final Object owner;
    public final int kind;

    public HeaderMap(HttpMessage message) {
        this.kind = 1;
        this.owner = message;
    }

    public HeaderMap(DocumentRef taskRef) {
        // kind is assigned before the put calls below, because the overridden put branches on it.
        this.kind = 0;
        this.owner = taskRef;
        put("method", "pin");
        // The cast requires taskRef.user to be a String.
        put("user", (String) taskRef.user);
    }

    public HeaderMap(SessionInfo session) {
        this.kind = 2;
        this.owner = session;
        put(SessionInfo.HEADER_NAME, SessionInfo.HEADER_VALUE);
    }

    @Override
    public Object put(Object key, Object value) {
        switch (kind) {
            case 1: {
                final HttpMessage h = (HttpMessage) owner;
                final String name = (String) key;
                final String headerValue = (String) value;
                // Keeps a lower-case copy of each header in the owning message
                h.lowerCaseHeaders.put(name == null ? name : name.toLowerCase(), headerValue);

                // The map itself keeps the name in its original case, so lookups here are
                // case-sensitive.
                return super.put(name, headerValue);
            }

            default: {
                return super.put(key, value);
            }

        }
    }
}
