/*
 * Calls a game server's JSON API over HTTP POST using a Volley request queue. Callers take the
 * shared instance and call init first, which creates the queue and picks the base URL, then call
 * login, register, oneKeyPlay or pay. Each call goes through request, which maps the response's
 * "code" to Success (0) or Fail and passes "data" and "message" to a StatListener. Login, register
 * and guest creation are two-step: the first call's token goes to getUserInfo, and only the
 * user/info result reaches the caller's listener. Debug logging masks password and token values.
 */
package com.brarilio;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class LXGame {
    /**
     * Lazily created shared instance; destroy clears it, so the next getInstance builds a new
     * object that needs init again.
     */
    private static LXGame sInstance;

    /**
     * Serves as the log tag and as the tag on every queued request, which lets destroy cancel them
     * all in one call.
     */
    private static String TAG = "LXGame";
    private static final String GAME_API_ONLINE = "https://h5.game.example/v1/";
    private static final String GAME_API_LOCAL = "http://192.168.31.148/LXGame/public/index.php/v1/";

    private RequestQueue mQueue;
    /**
     * Base URL that endpoint paths such as "user/login" are appended to directly, so it has to end
     * with a slash.
     */
    private String mAPI = GAME_API_ONLINE;
    private String mGameID;
    private boolean mIsDebug = true;

    public static LXGame getInstance() {
        if (sInstance == null) {
            sInstance = new LXGame();
        }
        return sInstance;
    }

    /**
     * Must run before any request, since request adds to mQueue, which is only created here.
     * Returns this so it can be chained onto getInstance.
     */
    public LXGame init(Context context, String gameID, boolean debug, boolean onlineApi) {
        mQueue = Volley.newRequestQueue(context);
        mIsDebug = debug;
        // The "lxgame.api" system property points a run at another server, such as one on this machine.
        mAPI = System.getProperty("lxgame.api", onlineApi ? GAME_API_ONLINE : GAME_API_LOCAL);
        mGameID = gameID;
        return this;
    }

    public interface StatListener {
        void onStat(Stat stat, JSONObject data, String msg);
    }

    public enum Stat {
        Success,
        Fail
    }

    /**
     * On success the listener gets the user/info result, not the login response itself.
     */
    public void login(String username, String password, StatListener listener) {
        doLoginOrRegister("login", username, password, listener);
    }

    public void register(String username, String password, StatListener listener) {
        doLoginOrRegister("register", username, password, listener);
    }

    public interface UserListener {
        void onCreate(String username, String password);
    }

    /**
     * Creates a guest account with an empty body, then fetches its info with the returned token. A
     * Fail from the create call goes to listener unchanged.
     */
    public void oneKeyPlay(final StatListener listener, final UserListener userListener) {
        request(mAPI + "user/create_guest", null, new StatListener() {
            @Override
            public void onStat(Stat stat, JSONObject data, String msg) {
                if (stat == Stat.Success) {
                    // If "data" or any key is missing, token is null: getUserInfo reports Fail to
                    // listener instead of sending a request, and userListener is not called.
                    String token = null;
                    String username = null;
                    String password = null;
                    try {
                        if (data == null) {
                            throw new JSONException("no data");
                        }
                        token = data.getString("token");
                        username = data.getString("username");
                        password = data.getString("password");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        token = null;
                    }
                    // The info request is queued before userListener hears the credentials, so
                    // onCreate runs while that request is still pending.
                    getUserInfo(token, listener);
                    if (userListener != null && token != null) {
                        userListener.onCreate(username, password);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onStat(stat, data, msg);
                }
            }
        });
    }

    /**
     * A null or empty token ends here with Fail and no network call. Otherwise the token and game
     * ID are posted, and listener gets the user/info outcome directly.
     */
    private void getUserInfo(String token, StatListener listener) {
        if (TextUtils.isEmpty(token)){
            log("error, get user info token nil");
            if (listener != null) {
                listener.onStat(Stat.Fail, null, "error, get user info token nil");
            }
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("token", token);
            params.put("game_id", mGameID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request(mAPI + "user/info", params, listener);
    }

    /**
     * params are posted exactly as given; neither token nor game ID is added here.
     */
    public void pay(final JSONObject params, final StatListener listener) {
        request(mAPI + "pay/order", params, listener);
    }

    /**
     * Cancels every pending request tagged TAG, so their callbacks don't run. With mAPI and
     * sInstance nulled, this object can't be reused; a new one comes from getInstance and must be
     * initialised.
     */
    public void destroy() {
        if (mQueue != null) {
            mQueue.cancelAll(TAG);
        }
        mAPI = null;
        sInstance = null;
    }

    private void request(String url, JSONObject params, final StatListener listener) {
        log("request url: " + url);
        if (params != null) {
            log("request params: " + maskForLog(params));
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        log("request success: " + maskForLog(response));
                        // Starting at -1 makes a response without a numeric "code" count as Fail.
                        // For {"message":"x"}, getInt throws before data and msg are read, so the
                        // listener gets Fail with null data and null msg.
                        int code = -1;
                        JSONObject data = null;
                        String msg = null;
                        try {
                            code = response.getInt("code");
                            data = response.has("data") ? response.getJSONObject("data") : null;
                            msg = response.has("message") ? response.getString("message") : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) {
                            if (code == 0) {
                                listener.onStat(Stat.Success, data, msg);
                            } else {
                                listener.onStat(Stat.Fail, data, msg);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network, timeout and HTTP errors all become Fail with no data and the error's
                // text as msg.
                log("request error: " + error.toString());
                if (listener != null) {
                    listener.onStat(Stat.Fail, null, error.toString());
                }
            }
        });
        jsonObjectRequest.setTag(TAG);
        mQueue.add(jsonObjectRequest);
    }

    private void doLoginOrRegister(String action, String username, String password, final StatListener listener) {
        // A username or password that is blank after trimming fails at once with a fixed message
        // and sends no request.
        if (!TextUtils.isEmpty(username.trim()) && !TextUtils.isEmpty(password.trim())) {
            String api = mAPI;
            // Any action other than "login" goes to the register endpoint.
            api += action.equals("login") ? "user/login" : "user/register";
            request(api, getLoginParams(username, password), new StatListener() {
                @Override
                public void onStat(Stat stat, JSONObject data, String msg) {
                    if (stat == Stat.Success) {
                        String token = null;
                        try {
                            // A success without "data" or "token" leaves token null, and
                            // getUserInfo then reports Fail itself.
                            token = data != null ? data.getString("token") : null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        getUserInfo(token, listener);
                    } else {
                        if (listener != null) {
                            listener.onStat(Stat.Fail, data, msg);
                        }
                    }
                }
            });
        } else {
            if (listener != null) {
                listener.onStat(Stat.Fail, null, "账号密码不能为空");
            }
        }
    }

    /**
     * Builds {"type":"username","username":...,"password":...} as the login or register body.
     */
    private JSONObject getLoginParams(String username, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", "username");
            params.put("username", username);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private void log(String msg) {
        if (!mIsDebug) return;
        Log.d(TAG, msg);
    }

    /**
     * Works on a copy made by reparsing toString, so the object being sent or handed to a listener
     * is never changed. If reparsing fails, "{}" is logged.
     */
    private static String maskForLog(JSONObject json) {
        try {
            JSONObject copy = new JSONObject(json.toString());
            maskCredentials(copy);
            return copy.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    /**
     * Recurses into nested objects, so {"data":{"token":"abc"}} logs as {"data":{"token":"***"}}.
     * Objects inside arrays are not visited.
     */
    private static void maskCredentials(JSONObject json) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if ("password".equals(key) || "token".equals(key)) {
                json.put(key, "***");
            } else if (value instanceof JSONObject) {
                maskCredentials((JSONObject) value);
            }
        }
    }
}
