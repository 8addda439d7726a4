/*
 * Converts a Volley error into a user-facing string from the app resources. getMessage checks the
 * error types in order: timeout, then no connection or network, then server or auth failure, then
 * parse error, and anything else gets unknown_error. For server and auth failures,
 * handleServerError tries to use the text in an "error" field of the response body. It reads that
 * field only for status 404, 422 or 401, and falls back to Volley's own message and then to
 * server_error.
 */
package com.evtevia.jysoft.powermonitor.base;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evtevia.jysoft.powermonitor.R;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Map;

public class VolleyErrorHelper {
    /**
     * Returns a user-facing message describing the given error
     *
     * @param error
     * @param context
     * @return
     */
    public static String getMessage(Object error, Context context) {
        // The parameter is typed Object, so a value that is not a Volley error falls through to
        // unknown_error.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.timeout_error);
        } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
            return context.getResources().getString(R.string.network_error);
        } else if (isServerProblem(error)) {
            return handleServerError(error, context);
        } else if (error instanceof ParseError) {
            return context.getResources().getString(R.string.parse_error);
        }
        return context.getResources().getString(R.string.unknown_error);
    }

    /**
     * Determines whether the error is related to server
     *
     * @param error
     * @return
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError || error instanceof AuthFailureError);
    }

    /**
     * Handles the server error, tries to determine whether to show a stock
     * message or to show a message retrieved from the server.
     *
     * @param err
     * @param context
     * @return
     */
    private static String handleServerError(Object err, Context context) {
        String errorMsg = null;
        // The cast holds because this method is reached only for ServerError or AuthFailureError,
        // and both extend VolleyError.
        VolleyError error = (VolleyError) err;
        NetworkResponse response = error.networkResponse;

        // Without a network response there is no status or body to read, so the result is
        // server_error.
        if (response != null) {
            // Only these three codes read the body; any other status, such as 500, gives
            // server_error.
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    try {
                        // server might return error like this { "error":
                        // "Some error occured" }
                        // Use "Gson" to parse the result
                        Map<String, String> result = new Gson().fromJson(
                                new String(response.data),
                                new TypeToken<Map<String, String>>() {
                                }.getType());

                        if (result != null && result.containsKey("error")) {
                            errorMsg = result.get("error");
                        } else {
                            // The fallback order is Volley's message first, then server_error when
                            // that message is null or empty.
                            errorMsg = error.getMessage();
                            if(errorMsg == null || errorMsg.length() <= 0) {
                                errorMsg =context.getResources().getString(R.string.server_error);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorMsg =error.getMessage();
                        if(errorMsg == null || errorMsg.length() <= 0) {
                            errorMsg =context.getResources().getString(R.string.server_error);
                        }
                    }
                    break;
                default:
                    errorMsg = context.getResources().getString(R.string.server_error);
                    break;
            }
        } else {
            errorMsg =context.getResources().getString(R.string.server_error);
        }

        return errorMsg;
    }
}
