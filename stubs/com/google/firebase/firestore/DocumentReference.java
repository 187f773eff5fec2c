// Stand-in for Cloud Firestore's DocumentReference, which is not served here: set keeps the
// document's data in memory (the app ignores the real call's Task, so this returns nothing).
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public final class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public void set(Map<String, Object> data) {
        firestore.documents.put(path, new HashMap<>(data));
    }

    // For tests only: the data last set on this document, or null if none.
    public Map<String, Object> getData() {
        return firestore.documents.get(path);
    }
}
