// Stand-in for FirebaseUI Auth's IdpResponse, which is not served here: read from a sign-in result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public final class IdpResponse {

    private static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    private IdpResponse() {
    }

    // Null when the intent carries no sign-in response.
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !resultIntent.hasExtra(EXTRA_IDP_RESPONSE)) {
            return null;
        }
        return new IdpResponse();
    }
}
