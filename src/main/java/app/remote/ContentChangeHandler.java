/*
 * Decides what to do once a ContentState result arrives for a player and a new content URI. A null
 * state is reported to the wrapped callback as error code 300. A valid, ready state whose
 * contentId matches player.c and whose reload flag is set is announced to the host over player.b,
 * using the shared JSON with subEvent and playerType added. Every other case hands contentUri to
 * Player.a. It passes a ResultCallback wrapping this handler when the content matches but needs no
 * reload, and the wrapped callback otherwise. Upstream errors pass straight through.
 */
package app.remote;

import com.samsung.multiscreen.Player;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import app.callback.ResultCallback;
import app.player.PlayerTypes;

public final class ContentChangeHandler implements PlayerCallback {
    public final Player player;
    public final PlayerCallback callback;
    /**
     * Changed in place by onSuccess before it is pushed, so the caller's own object gains the
     * subEvent and playerType keys.
     */
    public final JSONObject json;
    public final String contentUri;

    public ContentChangeHandler(Player player, PlayerCallback callback, JSONObject json, String contentUri) {
        this.player = player;
        this.callback = callback;
        this.json = json;
        this.contentUri = contentUri;
    }

    public void onSuccess(Object result) {
        ContentState content = (ContentState)result;
        JSONObject json = this.json;
        PlayerCallback callback = this.callback;
        Player player = this.player;
        if(content == null) {
            // Null state: this table maps numeric codes to error names, and only the entry named
            // PLAYER_ERROR_INVALID_TV_RESPONSE is used below.
            HashMap errors = new HashMap();
            Integer code = Integer.valueOf(100);
            errors.put(code, "PLAYER_ERROR_UNKNOWN");
            code = Integer.valueOf(101);
            errors.put(code, "PLAYER_ERROR_GENEREIC");
            code = Integer.valueOf(102);
            errors.put(code, "PLAYER_ERROR_CONNECTION_FAILED");
            code = Integer.valueOf(103);
            errors.put(code, "PLAYER_ERROR_AUDIO_CODEC_NOT_SUPPORTED");
            code = Integer.valueOf(104);
            errors.put(code, "PLAYER_ERROR_NOT_SUPPORTED_FILE");
            code = Integer.valueOf(105);
            errors.put(code, "PLAYER_ERROR_VIDEO_CODEC_NOT_SUPPORTED");
            code = Integer.valueOf(106);
            errors.put(code, "PLAYER_ERROR_PLAYER_NOT_LOADED");
            code = Integer.valueOf(107);
            errors.put(code, "PLAYER_ERROR_INVALID_OPERATION");
            code = Integer.valueOf(108);
            errors.put(code, "PLAYER_ERROR_INVALID_PARAMETER");
            code = Integer.valueOf(109);
            errors.put(code, "PLAYER_ERROR_NO_SUCH_FILE");
            code = Integer.valueOf(110);
            errors.put(code, "PLAYER_ERROR_SEEK_FAILED");
            code = Integer.valueOf(111);
            errors.put(code, "PLAYER_ERROR_REWIND");
            code = Integer.valueOf(112);
            errors.put(code, "PLAYER_ERROR_FORWARD");
            code = Integer.valueOf(113);
            errors.put(code, "PLAYER_ERROR_RESTORE");
            code = Integer.valueOf(114);
            errors.put(code, "PLAYER_ERROR_RESOURCE_LIMIT");
            code = Integer.valueOf(115);
            errors.put(code, "PLAYER_ERROR_INVALID_STATE");
            code = Integer.valueOf(116);
            errors.put(code, "PLAYER_ERROR_NO_AUTH");
            code = Integer.valueOf(117);
            errors.put(code, "PLAYER_ERROR_LAST_CONTENT");
            code = Integer.valueOf(118);
            errors.put(code, "PLAYER_ERROR_CURRENT_CONTENT");
            code = Integer.valueOf(401);
            errors.put(code, "PLAYER_ERROR_INVALID_URI");
            code = Integer.valueOf(500);
            errors.put(code, "PLAYER_ERROR_INTERNAL_SERVER");
            code = Integer.valueOf(300);
            errors.put(code, "PLAYER_ERROR_INVALID_TV_RESPONSE");
            long errorCode = 0L;
            Iterator iterator = errors.entrySet().iterator();

            // Finds the key whose value is PLAYER_ERROR_INVALID_TV_RESPONSE; with the table above
            // that key is 300, so errorCode ends as 300.
            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                if("PLAYER_ERROR_INVALID_TV_RESPONSE".equals(entry.getValue())) {
                    errorCode = (long)((Integer)entry.getKey()).intValue();
                }
            }

            if(callback != null) {
                // The looked-up name fills both name and message, giving ErrorInfo(300,
                // PLAYER_ERROR_INVALID_TV_RESPONSE, PLAYER_ERROR_INVALID_TV_RESPONSE); with no
                // callback the error is dropped.
                String errorName = (String)errors.get(Integer.valueOf((int)errorCode));
                callback.onError(ErrorInfo.create(errorCode, errorName, errorName));
            }
            return;
        }

        // valid, ready and reloadRequired count as false when null.
        boolean valid = Boolean.TRUE.equals(content.valid);
        String contentUri = this.contentUri;
        if(valid && Boolean.TRUE.equals(content.ready)) {
            String contentId = content.contentId;
            // A null contentId never matches, so it takes the same path as a different content id.
            if(contentId != null && contentId.equals(player.c)) {
                if(Boolean.TRUE.equals(content.reloadRequired)) {
                    // If either put throws, the method returns without pushing and without calling
                    // the callback.
                    try {
                        json.put("subEvent", "CHANGEPLAYINGCONTENT");
                        String playerType = PlayerTypes.describe(player.a);
                        json.put("playerType", playerType);
                    } catch (Exception e) {
                        return;
                    }

                    ClientChannel channel = player.b;
                    // The callback is told of success only after push returns, and it receives
                    // Boolean true rather than the state.
                    channel.push("playerContentChange", json, "host");
                    if(callback != null) {
                        callback.onSuccess(Boolean.valueOf(true));
                        return;
                    }
                } else {
                    // Same content with no reload required: this handler, wrapped in a
                    // ResultCallback with kind 2, is passed in place of the wrapped callback.
                    Player.a(player, contentUri, new ResultCallback(2, this));
                    return;
                }
            } else {
                // Different or missing content id: the wrapped callback is passed on directly.
                Player.a(player, contentUri, callback);
                return;
            }
        } else {
            // Not valid or not ready: same call as the mismatched content case.
            Player.a(player, contentUri, callback);
        }

    }

    /**
     * Forwards the error unchanged to the wrapped callback.
     */
    public void onError(ErrorInfo error) {
        this.callback.onError(error);
    }
}
