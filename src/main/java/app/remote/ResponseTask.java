/*
 * Runnable that turns a failed response into an ErrorInfo for owner.callback. When the data map is
 * present it uses code, falling back to the name error; otherwise it uses the HTTP result's code
 * and reason.
 */
package app.remote;

import java.util.Map;

import app.http.HttpCall;
import app.http.HttpCallImpl;
import app.net.HttpResult;

public final class ResponseTask implements Runnable {
    public final ResultHandler owner;
    public final Map data;
    public final long code;
    public final HttpCall response;

    public ResponseTask(ResultHandler owner, Map data, long code, HttpCall response) {
        this.owner = owner;
        this.data = data;
        this.code = code;
        this.response = response;
    }

    public void run() {
        ErrorInfo error;
        if(this.data != null) {
            String name = (String)this.data.get("name");
            if(name == null) {
                name = "error";
            }

            String message = (String)this.data.get("message");
            error = new ErrorInfo(this.code, name, message);
        } else {
            // The response must be an HttpCallImpl, or this cast throws ClassCastException.
            HttpResult result = ((HttpCallImpl)this.response).response.body;
            error = new ErrorInfo(result.code, "http error", result.reason);
        }

        this.owner.callback.onError(error);
    }
}
