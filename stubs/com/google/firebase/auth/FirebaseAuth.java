// Stand-in for Firebase Auth's FirebaseAuth, which is not served here. No user is signed in
// until a test's own signInForTest call.
package com.google.firebase.auth;

public final class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // For tests only: sign in a user with this uid, or sign out with null.
    public void signInForTest(String uid) {
        currentUser = uid == null ? null : new FirebaseUser(uid);
    }
}
