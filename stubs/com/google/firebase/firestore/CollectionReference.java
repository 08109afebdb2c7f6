// Stand-in for Cloud Firestore's collection (see FirebaseFirestore): add stores a copy of the fields
// under a new id.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public Task<DocumentReference> add(Map<String, Object> data) {
        String id = UUID.randomUUID().toString().replace("-", "");
        synchronized (firestore) {
            firestore.documents(path).put(id, new HashMap<>(data));
        }
        return Tasks.forResult(new DocumentReference(firestore, path, id));
    }
}
