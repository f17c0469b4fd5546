/*
 * Each condition method adds a predicate on a field value looked up through Realm, and every
 * find() scans the stored objects of one class against all predicates, then sorts and cuts to the
 * limit.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's {@code io.realm.RealmQuery}: conditions on field names (a dotted name follows a link, as
 * "addInfo.customFolderHash"; a null link matches no condition), a sort and a limit, run over the objects of one class
 * in the in-memory store.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> conditions = new ArrayList<>();
    private Comparator<E> order;
    private long limit = -1;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return where(fieldName, fieldValue -> Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return where(fieldName, fieldValue -> !Objects.equals(fieldValue, value));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        List<Integer> list = Arrays.asList(values);
        return where(fieldName, list::contains);
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return where(fieldName, fieldValue -> fieldValue != null && ((String) fieldValue).startsWith(value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return where(fieldName, fieldValue -> fieldValue != null && ((Date) fieldValue).compareTo(value) >= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return where(fieldName, fieldValue -> fieldValue != null && ((Date) fieldValue).compareTo(value) <= 0);
    }

    /**
     * Both ends are included.
     */
    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /**
     * The first field decides, the next ones break ties. Nulls come first in ascending order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        Comparator<E> comparator = null;
        for (int i = 0; i < fieldNames.length; i++) {
            String fieldName = fieldNames[i];
            Comparator<E> byField = Comparator.comparing(object -> (Comparable) Realm.getValue(object, fieldName),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (sortOrders[i] == Sort.DESCENDING) {
                byField = byField.reversed();
            }
            comparator = comparator == null ? byField : comparator.thenComparing(byField);
        }
        order = comparator;
        return this;
    }

    /**
     * A negative limit means no limit here and zero gives empty results, unlike Realm, which
     * throws IllegalArgumentException for any limit below 1.
     */
    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        // These results hold the list found now and change only when a listener refreshes them.
        return new RealmResults<>(realm, this, find());
    }

    /**
     * Null when nothing matches.
     */
    public E findFirst() {
        List<E> objects = find();
        return objects.isEmpty() ? null : objects.get(0);
    }

    public long count() {
        return find().size();
    }

    /**
     * Returns empty results at once; they are filled on this thread's looper, and their listeners are then called.
     */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = new RealmResults<>(realm, this, new ArrayList<>());
        results.loadAsync();
        return results;
    }

    List<E> find() {
        List<E> result = new ArrayList<>();
        for (E object : realm.objectsOf(clazz)) {
            if (matches(object)) {
                result.add(object);
            }
        }
        if (order != null) {
            result.sort(order);
        }
        if (limit >= 0 && result.size() > limit) {
            return new ArrayList<>(result.subList(0, (int) limit));
        }
        return result;
    }

    private boolean matches(E object) {
        for (Predicate<E> condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        return true;
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        conditions.add(object -> Realm.hasValue(object, fieldName) && test.test(Realm.getValue(object, fieldName)));
        return this;
    }
}
