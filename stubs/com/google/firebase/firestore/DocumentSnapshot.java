// Stand-in for Cloud Firestore's document snapshot (see FirebaseFirestore): the fields as they were
// when the query ran.
package com.google.firebase.firestore;

import java.util.Map;

public final class DocumentSnapshot {
    private final DocumentReference reference;
    private final Map<String, Object> data;

    DocumentSnapshot(DocumentReference reference, Map<String, Object> data) {
        this.reference = reference;
        this.data = data;
    }

    public String getId() {
        return reference.getId();
    }

    public DocumentReference getReference() {
        return reference;
    }

    public Object get(String field) {
        return data.get(field);
    }

    /** Null when the field is missing; a value that is no number throws, as in Firestore. */
    public Long getLong(String field) {
        Number value = (Number) data.get(field);
        return value == null ? null : value.longValue();
    }
}
