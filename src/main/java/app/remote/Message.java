/*
 * Immutable message received on a ClientChannel, carrying an event name, optional decoded data,
 * the Sender it came from and an optional raw byte payload. The constructor rejects a null
 * channel, event or sender with a NullPointerException naming that field, while data and payload
 * may be null. Equality and hashing cover all five fields, and the payload is compared by its
 * bytes.
 */
package app.remote;

import java.util.Arrays;

public final class Message {
    public final ClientChannel channel;
    public final String event;
    public final Object data;
    public final Sender from;
    public final byte[] payload;

    public Message(ClientChannel channel, String event, Object data, Sender from, byte[] payload) {
        if(channel == null) {
            throw new NullPointerException("channel");
        } else if(event == null) {
            throw new NullPointerException("event");
        } else if(from == null) {
            throw new NullPointerException("from");
        } else {
            this.channel = channel;
            this.event = event;
            this.data = data;
            this.from = from;
            this.payload = payload;
        }
    }

    /**
     * The payload is compared with Arrays.equals. Two messages whose separate arrays hold the same
     * bytes are therefore equal, and so are two with null payloads.
     */
    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(!(other instanceof Message)) {
            return false;
        } else {
            Message that = (Message)other;
            ClientChannel channel = this.channel;
            ClientChannel otherChannel = that.channel;
            if(channel == null) {
                if(otherChannel != null) {
                    return false;
                }
            } else if(!channel.equals(otherChannel)) {
                return false;
            }

            String event = this.event;
            String otherEvent = that.event;
            if(event == null) {
                if(otherEvent != null) {
                    return false;
                }
            } else if(!event.equals(otherEvent)) {
                return false;
            }

            Object data = this.data;
            Object otherData = that.data;
            if(data == null) {
                if(otherData != null) {
                    return false;
                }
            } else if(!data.equals(otherData)) {
                return false;
            }

            Sender from = this.from;
            Sender otherFrom = that.from;
            if(from == null) {
                if(otherFrom != null) {
                    return false;
                }
            } else if(!from.equals(otherFrom)) {
                return false;
            }

            return Arrays.equals(this.payload, that.payload);
        }
    }

    /**
     * Chains the five field hashes with multiplier 59, each null adding 0. Arrays.hashCode hashes
     * the payload by content, so the hash agrees with equals.
     */
    public int hashCode() {
        ClientChannel channel = this.channel;
        int fromHash = 0;
        int channelHash = channel == null?0:channel.hashCode();
        byte prime = 59;
        int result = prime + channelHash;
        String event = this.event;
        int eventHash = event == null?0:event.hashCode();
        result = result * 59 + eventHash;
        Object data = this.data;
        int dataHash = data == null?0:data.hashCode();
        result = result * 59 + dataHash;
        Sender from = this.from;
        if(from != null) {
            fromHash = from.hashCode();
        }

        result = result * 59 + fromHash;
        int hash = result * 59 + Arrays.hashCode(this.payload);
        return hash;
    }

    /**
     * Leaves out the channel and payload, so two messages that print alike may still be unequal.
     */
    public String toString() {
        return "Message(event=" + this.event + ", data=" + this.data + ", from=" + this.from + ")";
    }
}
