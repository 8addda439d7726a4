package com.evtevia.jysoft.powermonitor.base.volley.toolbox;

import com.android.volley.AuthFailureError;

/**
 * An interface for interacting with auth tokens.
 */
public interface Authenticator {

    String getAuthToken() throws AuthFailureError;

    void invalidateAuthToken(String mAuthToken);

}
