/*
 * Immutable error value with a numeric code, a name and a message, compared and hashed on all
 * three fields. The static factories check their inputs. create needs a non-null name and message,
 * while fromException and fromMessage fix the code at -1 and the name at error.
 */
package app.remote;

public final class ErrorInfo {
    public final long code;
    public final String name;
    public final String message;

    public ErrorInfo(long code, String name, String message) {
        this.code = code;
        this.name = name;
        this.message = message;
    }

    public static ErrorInfo create(long code, String name, String message) {
        if(name != null && message != null) {
            return new ErrorInfo(code, name, message);
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * The message comes from getMessage, which can return null, so the result may carry a null
     * message even though the argument itself is checked.
     */
    public static ErrorInfo fromException(Exception exception) {
        if(exception == null) {
            throw new NullPointerException();
        } else {
            return new ErrorInfo(-1L, "error", exception.getMessage());
        }
    }

    public static ErrorInfo fromMessage(String message) {
        if(message == null) {
            throw new NullPointerException();
        } else {
            return new ErrorInfo(-1L, "error", message);
        }
    }

    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(!(other instanceof ErrorInfo)) {
            return false;
        } else {
            ErrorInfo that = (ErrorInfo)other;
            if(that.code != this.code) {
                return false;
            } else {
                String name = this.name;
                String otherName = that.name;
                if(name == null) {
                    if(otherName != null) {
                        return false;
                    }
                } else if(!name.equals(otherName)) {
                    return false;
                }

                String message = this.message;
                String otherMessage = that.message;
                if(message == null) {
                    if(otherMessage != null) {
                        return false;
                    }
                } else if(!message.equals(otherMessage)) {
                    return false;
                }

                return true;
            }
        }
    }

    /**
     * Folds the long code into an int by XORing its high and low halves, then mixes in name and
     * message with multiplier 59. For example, code 300 folds to 300, so the value starts at 59 +
     * 300 = 359 and then becomes 359 * 59 + the name hash. Null fields add 0, which agrees with
     * equals treating two nulls as equal.
     */
    public int hashCode() {
        long code = this.code;
        int codeHash = (int)(code >>> 32 ^ code);
        byte prime = 59;
        int result = prime + codeHash;
        String name = this.name;
        int nameHash = name == null?0:name.hashCode();
        result = result * 59 + nameHash;
        String message = this.message;
        int messageHash = message == null?0:message.hashCode();
        result = result * 59 + messageHash;
        return result;
    }

    public String toString() {
        return "Error(code=" + this.code + ", name=" + this.name + ", message=" + this.message + ")";
    }
}
