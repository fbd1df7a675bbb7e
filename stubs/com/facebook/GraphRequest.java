// Stand-in for the Facebook Android SDK's GraphRequest (a sign-in service). A request answers,
// on the main thread after executeAsync, with the JSON that the run gave for its graph path
// through GraphRequest.setResponse(path, json), or {"data":[]} when none was given.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private static final Map<String, JSONObject> respuestas = new HashMap<>();

    private final String graphPath;
    private final Callback callback;
    private Bundle parametros;

    /**
     * The token and the method are ignored and no network call is made; the SDK sends the request
     * to the Graph API with them.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath;
        this.parametros = parameters;
        this.callback = callback;
    }

    // For runs and tests: the answer to every later request for graphPath (null removes it).
    public static synchronized void setResponse(String graphPath, JSONObject json) {
        if (json == null) {
            respuestas.remove(graphPath);
        } else {
            respuestas.put(graphPath, json);
        }
    }

    private static synchronized JSONObject getResponse(String graphPath) {
        JSONObject json = respuestas.get(graphPath);
        return json != null ? json : new JSONObject(Collections.singletonMap("data", new JSONArray()));
    }

    /**
     * Stored but never read, so the parameters do not change the answer, whereas the SDK sends
     * them.
     */
    public void setParameters(Bundle parameters) {
        this.parametros = parameters;
    }

    public void executeAsync() {
        final GraphResponse respuesta = new GraphResponse(getResponse(graphPath));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(respuesta);
                }
            }
        });
    }
}
