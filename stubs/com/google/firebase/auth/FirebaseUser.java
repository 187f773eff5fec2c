// Stand-in for Firebase Auth's FirebaseUser, which is not served here: the signed-in user's id.
package com.google.firebase.auth;

public final class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
