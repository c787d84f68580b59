// Stand-in for Apple's com.apple.dnssd.TXTRecord (not served): DNS TXT rdata made of
// length-prefixed "key=value" strings.
package com.apple.dnssd;

import java.nio.charset.StandardCharsets;

public class TXTRecord {
    private final byte[] rawBytes;

    public TXTRecord() {
        this(new byte[0]);
    }

    public TXTRecord(byte[] initBytes) {
        this.rawBytes = initBytes == null ? new byte[0] : initBytes.clone();
    }

    /** The entry bytes for key ("key" or "key=value"), or null when it is absent. */
    private byte[] find(String key) {
        int i = 0;
        while (i < rawBytes.length) {
            int len = rawBytes[i] & 0xff;
            int start = i + 1;
            int end = Math.min(start + len, rawBytes.length);
            int eq = start;
            while (eq < end && rawBytes[eq] != '=') {
                eq++;
            }
            String k = new String(rawBytes, start, eq - start, StandardCharsets.US_ASCII);
            if (k.equalsIgnoreCase(key)) {
                byte[] entry = new byte[end - start];
                System.arraycopy(rawBytes, start, entry, 0, entry.length);
                return entry;
            }
            i = end;
        }
        return null;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /** The value after "=", or null when the key is absent or has no value. */
    public String getValueAsString(String key) {
        byte[] entry = find(key);
        if (entry == null) {
            return null;
        }
        for (int i = 0; i < entry.length; i++) {
            if (entry[i] == '=') {
                return new String(entry, i + 1, entry.length - i - 1, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    public byte[] getRawBytes() {
        return rawBytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < rawBytes.length) {
            int len = rawBytes[i] & 0xff;
            int end = Math.min(i + 1 + len, rawBytes.length);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(new String(rawBytes, i + 1, end - i - 1, StandardCharsets.UTF_8));
            i = end;
        }
        return "{" + sb + "}";
    }
}
