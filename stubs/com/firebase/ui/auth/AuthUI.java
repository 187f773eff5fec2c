// Stand-in for FirebaseUI Auth's AuthUI, which is not served here. The sign-in intent it builds
// names no screen, so no sign-in happens; setAvailableProviders keeps the library's checks.
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static final class IdpConfig {
        private final String providerId;

        private IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        // Configs are equal when they name the same provider, so a provider set twice is caught.
        @Override
        public boolean equals(Object o) {
            return o instanceof IdpConfig && providerId.equals(((IdpConfig) o).providerId);
        }

        @Override
        public int hashCode() {
            return providerId.hashCode();
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }
    }

    public static final class SignInIntentBuilder {
        private final List<IdpConfig> providers = new ArrayList<>();

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            if (idpConfigs == null) {
                throw new NullPointerException("idpConfigs cannot be null");
            }
            if (idpConfigs.size() == 1 && idpConfigs.get(0).providerId.equals("anonymous")) {
                throw new IllegalStateException("Sign in as guest cannot be the only sign in method. In this case, sign the user in anonymously your self; no UI is needed.");
            }
            providers.clear();
            // Each provider may only be added once
            for (IdpConfig provider : idpConfigs) {
                if (providers.contains(provider)) {
                    throw new IllegalArgumentException("Each provider can only be set once. " + provider.providerId
                            + " was set twice.");
                }
                providers.add(provider);
            }
            return this;
        }

        public Intent build() {
            return new Intent("com.firebase.ui.auth.SIGN_IN");
        }
    }
}
