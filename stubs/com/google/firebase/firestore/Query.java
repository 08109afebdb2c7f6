// Stand-in for Cloud Firestore's query (see FirebaseFirestore). As in Firestore, a range filter only
// matches values of the filter value's kind (numbers, compared as numbers, or strings), and orderBy
// leaves out the documents that lack its field.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

/**
 * Filters, orders and limits the documents of one in-memory collection; each builder returns a new
 * Query, and get copies the matches under the store's lock.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Predicate<Map<String, Object>>> filters;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, Collections.emptyList(), null, Direction.ASCENDING, Long.MAX_VALUE);
    }

    private Query(FirebaseFirestore firestore, String path, List<Predicate<Map<String, Object>>> filters,
                  String orderField, Direction direction, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    public Query whereGreaterThan(String field, Object value) {
        return where(field, value, c -> c > 0);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c >= 0);
    }

    public Query whereLessThanOrEqualTo(String field, Object value) {
        return where(field, value, c -> c <= 0);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        return new Query(firestore, path, filters, field, direction, limit);
    }

    /**
     * Any limit is accepted here, unlike Firestore, which rejects one that is not positive; a
     * negative limit makes get throw from subList.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, filters, orderField, direction, limit);
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            for (Map.Entry<String, Map<String, Object>> entry : firestore.documents(path).entrySet()) {
                Map<String, Object> data = entry.getValue();
                if (orderField != null && !data.containsKey(orderField)) continue;
                if (filters.stream().allMatch(filter -> filter.test(data))) {
                    documents.add(new DocumentSnapshot(new DocumentReference(firestore, path, entry.getKey()), new HashMap<>(data)));
                }
            }
        }
        if (orderField != null) {
            // Ties keep the order the documents were added in, and the reverse below flips them
            // too, whereas Firestore breaks ties by document id.
            documents.sort((a, b) -> compare(a.get(orderField), b.get(orderField)));
            if (direction == Direction.DESCENDING) Collections.reverse(documents);
        }
        return Tasks.forResult(new QuerySnapshot(documents.subList(0, (int) Math.min(limit, documents.size()))));
    }

    private Query where(String field, Object value, IntPredicate test) {
        List<Predicate<Map<String, Object>>> all = new ArrayList<>(filters);
        all.add(data -> kind(data.get(field)) == kind(value) && kind(value) > 0 && test.test(compare(data.get(field), value)));
        return new Query(firestore, path, all, orderField, direction, limit);
    }

    /** 0 for a value that ranges don't compare, 1 for numbers, 2 for strings. */
    private static int kind(Object value) {
        return value instanceof Number ? 1 : value instanceof String ? 2 : 0;
    }

    /** Kinds first, then numbers by value (whole ones exactly) and strings in order. */
    private static int compare(Object a, Object b) {
        if (kind(a) != kind(b)) return Integer.compare(kind(a), kind(b));
        if (a instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Number) {
            Number x = (Number) a;
            Number y = (Number) b;
            boolean whole = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
            return whole ? Long.compare(x.longValue(), y.longValue()) : Double.compare(x.doubleValue(), y.doubleValue());
        }
        return 0;
    }
}
