/*
 * Static lookup and string helpers. Most methods map a small 1-based integer code to a name, an
 * HTTP status or reason phrase, an error code or a number, and three parse methods map names back
 * to codes. Unknown codes either throw NullPointerException through throw null or return the
 * literal text "null", depending on the method. One group shares a set of view-state codes:
 * toVisibilityState and getViewState produce 2, 3 or 4 from a View, toViewStateName names codes 1
 * to 4, and applyVisibility applies them back to a View. The rest are concatenation helpers, a
 * long arithmetic mix and an intent broadcast.
 */
package android.support.v4.media;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import app.weltalor.WeltaLorApplication;

public abstract class MediaUtils {
    /**
     * Any code outside 1 to 5, including 0, throws NullPointerException, because throw null throws
     * one.
     */
    public static String toDispatchName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i == 5) {
                            return "ERROR";
                        }
                        throw null;
                    }
                    return "ASYNC";
                }
                return "REQUEST";
            }
            return "INCLUDE";
        }
        return "FORWARD";
    }

    /**
     * Only codes 1 to 3 have names; every other code throws NullPointerException.
     */
    public static String toEventName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    throw null;
                }
                return "val";
            }
            return "InstanceID";
        }
        return "Event";
    }

    /**
     * Accepts codes 1 to 9. Both 0 and anything above 9 reach the default branch and throw
     * NullPointerException.
     */
    public static String toConstraintSideName(int i) {
        switch (i) {
            case 1:
                return "NONE";
            case 2:
                return "LEFT";
            case 3:
                return "TOP";
            case 4:
                return "RIGHT";
            case 5:
                return "BOTTOM";
            case 6:
                return "BASELINE";
            case 7:
                return "CENTER";
            case 8:
                return "CENTER_X";
            case 9:
                return "CENTER_Y";
            default:
                throw null;
        }
    }

    /**
     * Inverse of parseRecordingSource: toAudioSourceName(parseRecordingSource("RSC")) gives back
     * "RSC". Codes beyond 3 throw NullPointerException.
     */
    public static String toAudioSourceName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    throw null;
                }
                return "NATIVE";
            }
            return "RSC";
        }
        return "MICROPHONE";
    }

    /**
     * Unlike the throwing lookups, an unknown code here returns the four-character string "null",
     * not a null reference, so callers cannot test the result with == null.
     */
    public static String toChangeTypeName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    return "null";
                }
                return "REMOVING";
            }
            return "ADDING";
        }
        return "NONE";
    }

    /**
     * Names the codes used by applyVisibility and produced by toVisibilityState: 1 is removal, 2
     * visible, 3 gone and 4 invisible. Any other code returns the string "null".
     */
    public static String toViewStateName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        return "null";
                    }
                    return "INVISIBLE";
                }
                return "GONE";
            }
            return "VISIBLE";
        }
        return "REMOVED";
    }

    /**
     * Inverse of parseDacpCommand over codes 1 to 15. An unknown code returns the string "null",
     * which parseDacpCommand would reject with IllegalArgumentException, so the round trip holds
     * only for valid codes.
     */
    public static String toDacpCommandName(int i) {
        switch (i) {
            case 1:
                return "BEGINFF";
            case 2:
                return "BEGINREW";
            case 3:
                return "MUTETOGGLE";
            case 4:
                return "NEXTITEM";
            case 5:
                return "PREVITEM";
            case 6:
                return "PAUSE";
            case 7:
                return "PLAYPAUSE";
            case 8:
                return "PLAY";
            case 9:
                return "STOP";
            case 10:
                return "PLAYRESUME";
            case 11:
                return "SHUFFLE_SONGS";
            case 12:
                return "VOLUMEDOWN";
            case 13:
                return "VOLUMEUP";
            case 14:
                return "RESTARTITEM";
            case 15:
                return "SETPROPERTY";
            default:
                return "null";
        }
    }

    /**
     * Accepts codes 1 to 5; any other code returns the text "null" rather than throwing.
     */
    public static String toServiceActionName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i != 5) {
                            return "null";
                        }
                        return "Noop";
                    }
                    return "RegisterServiceType";
                }
                return "Add";
            }
            return "Update";
        }
        return "Remove";
    }

    /**
     * Code 1 itself is named Unknown, so a valid code can still produce "Unknown". Codes outside 1
     * to 5 return "null".
     */
    public static String toOptionName(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i != 5) {
                            return "null";
                        }
                        return "Owner";
                    }
                    return "NSID";
                }
                return "UL";
            }
            return "LLQ";
        }
        return "Unknown";
    }

    /**
     * Code 1 names Unknown, which puts NoError at 2 and NotZone at 12. Codes outside 1 to 12
     * return the string "null".
     */
    public static String toDnsRcodeName(int i) {
        switch (i) {
            case 1:
                return "Unknown";
            case 2:
                return "NoError";
            case 3:
                return "FormErr";
            case 4:
                return "ServFail";
            case 5:
                return "NXDomain";
            case 6:
                return "NotImp";
            case 7:
                return "Refused";
            case 8:
                return "YXDomain";
            case 9:
                return "YXRRSet";
            case 10:
                return "NXRRSet";
            case 11:
                return "NotAuth";
            case 12:
                return "NotZone";
            default:
                return "null";
        }
    }

    /**
     * Accepts codes 1 to 8; any other code returns the string "null" instead of throwing.
     */
    public static String toDimensionName(int i) {
        switch (i) {
            case 1:
                return "UNKNOWN";
            case 2:
                return "HORIZONTAL_DIMENSION";
            case 3:
                return "VERTICAL_DIMENSION";
            case 4:
                return "LEFT";
            case 5:
                return "RIGHT";
            case 6:
                return "TOP";
            case 7:
                return "BOTTOM";
            case 8:
                return "BASELINE";
            default:
                return "null";
        }
    }

    /**
     * Tests names in the same order as the switch in toDacpCommandName, so the result is its
     * inverse; for example "PLAY" gives 8. Matching is case-sensitive, so "play" throws
     * IllegalArgumentException, and null throws NullPointerException with the message Name is
     * null.
     */
    public static int parseDacpCommand(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("BEGINFF")) {
            return 1;
        }
        if (str.equals("BEGINREW")) {
            return 2;
        }
        if (str.equals("MUTETOGGLE")) {
            return 3;
        }
        if (str.equals("NEXTITEM")) {
            return 4;
        }
        if (str.equals("PREVITEM")) {
            return 5;
        }
        if (str.equals("PAUSE")) {
            return 6;
        }
        if (str.equals("PLAYPAUSE")) {
            return 7;
        }
        if (str.equals("PLAY")) {
            return 8;
        }
        if (str.equals("STOP")) {
            return 9;
        }
        if (str.equals("PLAYRESUME")) {
            return 10;
        }
        if (str.equals("SHUFFLE_SONGS")) {
            return 11;
        }
        if (str.equals("VOLUMEDOWN")) {
            return 12;
        }
        if (str.equals("VOLUMEUP")) {
            return 13;
        }
        if (str.equals("RESTARTITEM")) {
            return 14;
        }
        if (str.equals("SETPROPERTY")) {
            return 15;
        }
        throw new IllegalArgumentException("No enum constant app.weltalor.sinks.airplay.DacpCommand.".concat(str));
    }

    /**
     * Sixteen method names map to 1 to 16 in order; for example "PATCH" gives 9. Names are
     * case-sensitive, and an unknown name throws IllegalArgumentException, which
     * parseMethodOrDefault turns into 0.
     */
    public static int parseHttpMethod(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("GET")) {
            return 1;
        }
        if (str.equals("PUT")) {
            return 2;
        }
        if (str.equals("POST")) {
            return 3;
        }
        if (str.equals("DELETE")) {
            return 4;
        }
        if (str.equals("HEAD")) {
            return 5;
        }
        if (str.equals("OPTIONS")) {
            return 6;
        }
        if (str.equals("TRACE")) {
            return 7;
        }
        if (str.equals("CONNECT")) {
            return 8;
        }
        if (str.equals("PATCH")) {
            return 9;
        }
        if (str.equals("PROPFIND")) {
            return 10;
        }
        if (str.equals("PROPPATCH")) {
            return 11;
        }
        if (str.equals("MKCOL")) {
            return 12;
        }
        if (str.equals("MOVE")) {
            return 13;
        }
        if (str.equals("COPY")) {
            return 14;
        }
        if (str.equals("LOCK")) {
            return 15;
        }
        if (str.equals("UNLOCK")) {
            return 16;
        }
        throw new IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method.".concat(str));
    }

    /**
     * Inverse of toAudioSourceName over codes 1 to 3. An unknown name throws
     * IllegalArgumentException and null throws NullPointerException.
     */
    public static int parseRecordingSource(String str) {
        if (str == null) {
            throw new NullPointerException("Name is null");
        }
        if (str.equals("MICROPHONE")) {
            return 1;
        }
        if (str.equals("RSC")) {
            return 2;
        }
        if (str.equals("NATIVE")) {
            return 3;
        }
        throw new IllegalArgumentException("No enum constant app.weltalor.settings.RecordingSource.".concat(str));
    }

    /**
     * Code 0 throws NullPointerException. Code 1 detaches the view from its parent, codes 2 to 4
     * set VISIBLE, GONE and INVISIBLE, and any higher code does nothing.
     */
    public static final void applyVisibility(int i, View view) {
        if (i == 0) {
            throw null;
        }
        // Shifting to zero-based lines the codes up with the branches below: 0 removes, 1 shows, 2
        // hides as gone and 3 hides as invisible.
        int i2 = i - 1;
        if (i2 != 0) {
            if (i2 != 1) {
                if (i2 != 2) {
                    if (i2 == 3) {
                        // Level 2 is Log.VERBOSE, so the message string is built only when verbose
                        // logging is on for this tag.
                        if (Log.isLoggable("FragmentManager", 2)) {
                            Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                        }
                        view.setVisibility(4);
                        return;
                    }
                    return;
                }
                if (Log.isLoggable("FragmentManager", 2)) {
                    Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to GONE");
                }
                view.setVisibility(8);
                return;
            }
            if (Log.isLoggable("FragmentManager", 2)) {
                Log.v("FragmentManager", "SpecialEffectsController: Setting view " + view + " to VISIBLE");
            }
            view.setVisibility(0);
            return;
        }
        // A view with no parent is left as it is, so a second removal call finds no parent and
        // does nothing.
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        if (viewGroup != null) {
            if (Log.isLoggable("FragmentManager", 2)) {
                Log.v("FragmentManager",
                        "SpecialEffectsController: Removing view " + view + " from container " + viewGroup);
            }
            viewGroup.removeView(view);
        }
    }

    /**
     * Translates the platform constants 0 VISIBLE, 4 INVISIBLE and 8 GONE to the codes 2, 4 and 3
     * that applyVisibility uses. Any other value throws IllegalArgumentException with text built
     * by concatIntText, such as Unknown visibility 5.
     */
    public static int toVisibilityState(int i) {
        if (i != 0) {
            if (i != 4) {
                if (i == 8) {
                    return 3;
                }
                throw new IllegalArgumentException(concatIntText("Unknown visibility ", i));
            }
            return 4;
        }
        return 2;
    }

    /**
     * A GONE view gives 3 whatever its alpha, because the transparency check also requires
     * visibility 0.
     */
    public static int getViewState(View view) {
        // A fully transparent visible view counts as invisible.
        if (view.getAlpha() == 0.0f && view.getVisibility() == 0) {
            return 4;
        }
        return toVisibilityState(view.getVisibility());
    }

    /**
     * Never throws for unknown input: null and unrecognised names both give 0. parseHttpMethod
     * never returns 0, so 0 can be tested as no match.
     */
    public static int parseMethodOrDefault(String str) {
        if (str == null) {
            return 0;
        }
        try {
            return parseHttpMethod(str);
        } catch (IllegalArgumentException unused) {
            return 0;
        }
    }

    /**
     * Pairs with toErrorMessage by code: 1 gives 701 with the invalid ObjectID message, 2 gives
     * 709 and 3 gives 720. Other codes throw NullPointerException.
     */
    public static int toErrorCode(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    throw null;
                }
                return 720;
            }
            return 709;
        }
        return 701;
    }

    public static String toErrorMessage(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    throw null;
                }
                return "Cannot process the request";
            }
            return "Unsupported or invalid sort criteria";
        }
        return "The specified ObjectID is invalid";
    }

    /**
     * Returns the code minus one as a long; for example 3 gives 2L. Only codes 1 to 5 are
     * accepted, and others throw NullPointerException.
     */
    public static long toSortIndex(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i != 5) {
                            throw null;
                        }
                        return 4L;
                    }
                    return 3L;
                }
                return 2L;
            }
            return 1L;
        }
        return 0L;
    }

    /**
     * Pairs index for index with getHttpReasonPhrase; for example 24 gives 404 here and Not Found
     * there. Codes 14 and 15 both give 302 but have different phrases, Moved Temporarily and
     * Found, so a status number does not identify a single code. Codes outside 1 to 47 throw
     * NullPointerException.
     */
    public static int toHttpStatusCode(int i) {
        switch (i) {
            case 1:
                return 100;
            case 2:
                return 101;
            case 3:
                return 102;
            case 4:
                return 200;
            case 5:
                return 201;
            case 6:
                return 202;
            case 7:
                return 203;
            case 8:
                return 204;
            case 9:
                return 205;
            case 10:
                return 206;
            case 11:
                return 207;
            case 12:
                return 300;
            case 13:
                return 301;
            case 14:
                return 302;
            case 15:
                return 302;
            case 16:
                return 303;
            case 17:
                return 304;
            case 18:
                return 305;
            case 19:
                return 307;
            case 20:
                return 400;
            case 21:
                return 401;
            case 22:
                return 402;
            case 23:
                return 403;
            case 24:
                return 404;
            case 25:
                return 405;
            case 26:
                return 406;
            case 27:
                return 407;
            case 28:
                return 408;
            case 29:
                return 409;
            case 30:
                return 410;
            case 31:
                return 411;
            case 32:
                return 412;
            case 33:
                return 413;
            case 34:
                return 414;
            case 35:
                return 415;
            case 36:
                return 416;
            case 37:
                return 417;
            case 38:
                return 422;
            case 39:
                return 423;
            case 40:
                return 424;
            case 41:
                return 500;
            case 42:
                return 501;
            case 43:
                return 502;
            case 44:
                return 503;
            case 45:
                return 504;
            case 46:
                return 505;
            case 47:
                return 507;
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 4 map to 128, 0, 192 and 64, which are not in ascending order; 192 is 128 and 64
     * added together. Other codes throw NullPointerException.
     */
    public static int toPriorityMask(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        throw null;
                    }
                    return 64;
                }
                return 192;
            }
            return 0;
        }
        return 128;
    }

    /**
     * Code 1 gives 65535 and codes 2 to 5 give the code minus one; for example 4 gives 3. Other
     * codes throw NullPointerException.
     */
    public static int toUnsignedMask(int i) {
        if (i != 1) {
            if (i != 2) {
                if (i != 3) {
                    if (i != 4) {
                        if (i != 5) {
                            throw null;
                        }
                        return 4;
                    }
                    return 3;
                }
                return 2;
            }
            return 1;
        }
        return 65535;
    }

    /**
     * Code 1 gives 65535 and codes 2 to 12 give the code minus two; for example 12 gives 10. Other
     * codes throw NullPointerException.
     */
    public static int toIndexValue(int i) {
        switch (i) {
            case 1:
                return 65535;
            case 2:
                return 0;
            case 3:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 6:
                return 4;
            case 7:
                return 5;
            case 8:
                return 6;
            case 9:
                return 7;
            case 10:
                return 8;
            case 11:
                return 9;
            case 12:
                return 10;
            default:
                throw null;
        }
    }

    /**
     * Codes 1 to 47 match toHttpStatusCode, so the two methods together give a status line such as
     * 404 Not Found. Other codes throw NullPointerException.
     */
    public static String getHttpReasonPhrase(int i) {
        switch (i) {
            case 1:
                return "Continue";
            case 2:
                return "Switching Protocols";
            case 3:
                return "Processing";
            case 4:
                return "OK";
            case 5:
                return "Created";
            case 6:
                return "Accepted";
            case 7:
                return "Non Authoritative Information";
            case 8:
                return "No Content";
            case 9:
                return "Reset Content";
            case 10:
                return "Partial Content";
            case 11:
                return "Multi-Status";
            case 12:
                return "Multiple Choices";
            case 13:
                return "Moved Permanently";
            case 14:
                return "Moved Temporarily";
            case 15:
                return "Found";
            case 16:
                return "See Other";
            case 17:
                return "Not Modified";
            case 18:
                return "Use Proxy";
            case 19:
                return "Temporary Redirect";
            case 20:
                return "Bad Request";
            case 21:
                return "Unauthorized";
            case 22:
                return "Payment Required";
            case 23:
                return "Forbidden";
            case 24:
                return "Not Found";
            case 25:
                return "Method Not Allowed";
            case 26:
                return "Not Acceptable";
            case 27:
                return "Proxy Authentication Required";
            case 28:
                return "Request Timeout";
            case 29:
                return "Conflict";
            case 30:
                return "Gone";
            case 31:
                return "Length Required";
            case 32:
                return "Precondition Failed";
            case 33:
                return "Request Entity Too Large";
            case 34:
                return "Request-URI Too Long";
            case 35:
                return "Unsupported Media Type";
            case 36:
                return "Requested Range Not Satisfiable";
            case 37:
                return "Expectation Failed";
            case 38:
                return "Unprocessable Entity";
            case 39:
                return "Locked";
            case 40:
                return "Failed Dependency";
            case 41:
                return "Server Error";
            case 42:
                return "Not Implemented";
            case 43:
                return "Bad Gateway";
            case 44:
                return "Service Unavailable";
            case 45:
                return "Gateway Timeout";
            case 46:
                return "HTTP Version Not Supported";
            case 47:
                return "Insufficient Storage";
            default:
                throw null;
        }
    }

    /**
     * Evaluates in long arithmetic, which wraps silently on overflow. For example, (1, 31, 2, 31,
     * 3) gives (31 + 2) * 31 + 3 = 1026.
     */
    public static long computeHash(long j, long j2, long j3, long j4, long j5) {
        return (((j * j2) + j3) * j4) + j5;
    }

    /**
     * The int is appended as decimal text; for example ("Unknown visibility ", 5) gives Unknown
     * visibility 5. A null str throws NullPointerException from the StringBuilder constructor.
     */
    public static String concatIntText(String str, int i) {
        StringBuilder m = new StringBuilder(str);
        m.append(String.valueOf(i));
        return m.toString();
    }

    /**
     * A null second argument is appended as the text null through String.valueOf. A null first
     * argument throws NullPointerException from the StringBuilder constructor.
     */
    public static String concat2(String str, String str2) {
        StringBuilder m = new StringBuilder(str);
        m.append(String.valueOf(str2));
        return m.toString();
    }

    /**
     * Follows the same null rules as concat2: a null str2 or str3 becomes the text null, while a
     * null str throws.
     */
    public static String concatThree(String str, String str2, String str3) {
        StringBuilder m = new StringBuilder(str);
        m.append(String.valueOf(str2));
        m.append(String.valueOf(str3));
        return m.toString();
    }

    /**
     * Appends to the caller's builder, changing it, then returns the builder's whole content,
     * including anything it already held.
     */
    public static String appendTwo(StringBuilder sb, String str, String str2) {
        sb.append(String.valueOf(str));
        sb.append(String.valueOf(str2));
        return sb.toString();
    }

    /**
     * Starts from an empty builder, so unlike concat2 a null str is appended as the text null
     * rather than throwing. The builder itself is returned so callers can keep appending.
     */
    public static StringBuilder newBuilder(String str, String str2) {
        StringBuilder m = new StringBuilder().append(str);
        m.append(String.valueOf(str2));
        return m;
    }

    /**
     * Only the first intent is limited to the app's package, and only the second is sent, through
     * the application context. Passing the same Intent twice gives a broadcast restricted to this
     * app.
     */
    public static void sendPackageBroadcast(Intent intent, Intent intent2) {
        intent.setPackage(WeltaLorApplication.getAppContext().getPackageName());
        WeltaLorApplication.getAppContext().sendBroadcast(intent2);
    }

    // The assertNull* helpers throw ClassCastException for any non-null value.
    public static void assertNullParcelable(Parcelable parcelable) {
        if (parcelable != null) {
            throw new ClassCastException();
        }
    }

    public static void assertNullObject(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }

    /**
     * The + operator turns either null argument into the text null, so this never throws.
     */
    public static String concatStrings(String str, String str2) {
        return str + str2;
    }

    /**
     * Throws for every argument, null included, unlike the assertNull helpers, which throw only
     * for non-null values.
     */
    public static void throwClassCast(Object obj) {
        throw new ClassCastException();
    }
}
