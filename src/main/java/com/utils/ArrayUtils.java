package com.utils;

import com.utils.runnable.ObjCallable;
import com.utils.runnable.ObjCallable2;
import com.utils.runnable.ObjRunnable;
import com.utils.runnable.ObjRunnable2;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Null-safe collection helpers. A null collection counts as empty: queries return null, -1, 0 or
 * an empty result, and loops do nothing. Methods that build a result return a new list unless
 * their comment says the list is changed in place.
 */
public final class ArrayUtils {

    /**
     * A predicate on one item.
     */
    public interface Filter<T> {
        boolean isAccept(T item);
    }

    /**
     * A predicate on one item and its index.
     */
    public interface FilterIterable<T> {
        boolean isAccept(T item, int index);
    }

    private ArrayUtils() {
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static int size(Collection<?> items) {
        return items == null ? 0 : items.size();
    }

    public static <T> T getFirstItem(List<T> items) {
        return isEmpty(items) ? null : items.get(0);
    }

    public static <T> T getLastItem(List<T> items) {
        return isEmpty(items) ? null : items.get(items.size() - 1);
    }

    /**
     * The item at idx, or def when the list is null or idx is outside it.
     */
    public static <T> T getItemByIdx(List<T> items, int idx, T def) {
        return items != null && idx >= 0 && idx < items.size() ? items.get(idx) : def;
    }

    /**
     * The first item that the filter accepts, or null.
     */
    public static <T> T getIf(Collection<T> items, Filter<T> filter) {
        if (items != null) {
            for (T item : items) {
                if (filter.isAccept(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static <T> T findFirst(Collection<T> items, Filter<T> filter) {
        return getIf(items, filter);
    }

    /**
     * The index of the first item that the filter accepts, or -1.
     */
    public static <T> int getIndexIf(List<T> items, Filter<T> filter) {
        for (int i = 0; i < size(items); i++) {
            if (filter.isAccept(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A new list of the items that the filter accepts, in their order.
     */
    public static <T> ArrayList<T> filteredArray(Collection<T> items, Filter<T> filter) {
        ArrayList<T> result = new ArrayList<>(size(items));
        if (items != null) {
            for (T item : items) {
                if (filter.isAccept(item)) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * In place: removes from items every item that the filter does not accept.
     */
    public static <T> void filterArray(Collection<T> items, Filter<T> filter) {
        if (items != null) {
            Iterator<T> iterator = items.iterator();
            while (iterator.hasNext()) {
                if (!filter.isAccept(iterator.next())) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A new list with converter applied to each item, in order. The list's type V may be narrower
     * than the converter's R when the caller knows what the results are (RecyclerViewHelper takes
     * each child's ViewHolder as its adapter's holder type); the elements are not checked.
     */
    @SuppressWarnings("unchecked")
    public static <T, R, V extends R> ArrayList<V> convert(Collection<T> items, ObjCallable<T, R> converter) {
        ArrayList<V> result = new ArrayList<>(size(items));
        if (items != null) {
            for (T item : items) {
                result.add((V) converter.call(item));
            }
        }
        return result;
    }

    /**
     * A new map from each item's key to its value, in item order; a later item with the same key
     * replaces the earlier value.
     */
    public static <T, K, V> Map<K, V> convert(Collection<T> items, ObjCallable<T, K> key, ObjCallable<T, V> value) {
        Map<K, V> result = new LinkedHashMap<>();
        if (items != null) {
            for (T item : items) {
                result.put(key.call(item), value.call(item));
            }
        }
        return result;
    }

    public static <K, V, R> List<R> mapToList(Map<K, V> map, ObjCallable2<K, V, R> converter) {
        List<R> result = new ArrayList<>(map == null ? 0 : map.size());
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                result.add(converter.call(entry.getKey(), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * The first key whose value equals value, or null.
     */
    public static <K, V> K getFirstKey(Map<K, V> map, V value) {
        if (map != null) {
            for (Map.Entry<K, V> entry : map.entrySet()) {
                if (Objects.equals(entry.getValue(), value)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * The value of key, or def when the map is null or has no such key.
     */
    public static <K, V> V getValueOrDefault(Map<K, V> map, K key, V def) {
        return map != null && map.containsKey(key) ? map.get(key) : def;
    }

    public static <T> void forEach(Collection<T> items, ObjRunnable<T> action) {
        if (items != null) {
            for (T item : items) {
                action.run(item);
            }
        }
    }

    /**
     * Passes each item with its index.
     */
    public static <T> void forEach(List<T> items, ObjRunnable2<T, Integer> action) {
        for (int i = 0; i < size(items); i++) {
            action.run(items.get(i), i);
        }
    }

    /**
     * Runs the action on the items that the filter accepts; a null filter accepts all.
     */
    public static <T> void forEach(Collection<T> items, Filter<T> filter, ObjRunnable<T> action) {
        if (items != null) {
            for (T item : items) {
                if (filter == null || filter.isAccept(item)) {
                    action.run(item);
                }
            }
        }
    }

    /**
     * Groups the items by key, keeping the order in which keys and items first appear.
     */
    public static <T, K> Map<K, List<T>> groupBy(Collection<T> items, ObjCallable<T, K> key) {
        Map<K, List<T>> result = new LinkedHashMap<>();
        if (items != null) {
            for (T item : items) {
                K k = key.call(item);
                List<T> group = result.get(k);
                if (group == null) {
                    group = new ArrayList<>();
                    result.put(k, group);
                }
                group.add(item);
            }
        }
        return result;
    }

    /**
     * The largest item by the comparator (the first of equal ones), or null when there is none.
     */
    public static <T> T max(Collection<T> items, Comparator<T> comparator) {
        T result = null;
        boolean found = false;
        if (items != null) {
            for (T item : items) {
                if (!found || comparator.compare(item, result) > 0) {
                    result = item;
                    found = true;
                }
            }
        }
        return result;
    }

    /**
     * The smallest item by the comparator (the first of equal ones), or null when there is none.
     */
    public static <T> T min(Collection<T> items, Comparator<T> comparator) {
        return max(items, (a, b) -> comparator.compare(b, a));
    }

    /**
     * In place: sorts the list by the comparator, descending when desc is true (largest first),
     * and returns the same list. The sort is stable.
     */
    public static <T> List<T> sort(List<T> items, Comparator<T> comparator, boolean desc) {
        if (items != null) {
            Collections.sort(items, desc ? Collections.reverseOrder(comparator) : comparator);
        }
        return items;
    }

    /**
     * A new list of at most the first count items.
     */
    public static <T> List<T> limit(List<T> items, int count) {
        return subArray(items, 0, count);
    }

    /**
     * In place: removes the items from index size on.
     */
    public static void cutToSize(List<?> items, int size) {
        if (items != null && size >= 0 && size < items.size()) {
            items.subList(size, items.size()).clear();
        }
    }

    /**
     * A new list of the items from index from (inclusive) to to (exclusive), both clamped to the
     * list.
     */
    public static <T> List<T> subArray(List<T> items, int from, int to) {
        int size = size(items);
        int start = Math.max(0, Math.min(from, size));
        int end = Math.max(start, Math.min(to, size));
        return items == null ? new ArrayList<>() : new ArrayList<>(items.subList(start, end));
    }

    /**
     * In place: moves the item at from to index to, shifting the items between by one.
     */
    public static <T> void swapWithShift(List<T> items, int from, int to) {
        items.add(to, items.remove(from));
    }

    /**
     * A new list of the first collection's items followed by the second's.
     */
    public static <T> List<T> join(Collection<? extends T> first, Collection<? extends T> second) {
        List<T> result = new ArrayList<>(size(first) + size(second));
        if (first != null) result.addAll(first);
        if (second != null) result.addAll(second);
        return result;
    }

    /**
     * Appends item to the list and returns the same list.
     */
    public static <T> List<T> add(List<T> items, T item) {
        items.add(item);
        return items;
    }

    /**
     * The list's hash as List.hashCode defines it (order matters); 0 for null.
     */
    public static int hashCode(List<?> items) {
        return items == null ? 0 : items.hashCode();
    }

    /**
     * A 64-bit Bloom-filter signature of the items: each item sets one bit chosen by its mixed
     * hash code. Order does not matter, so two collections with the same items in another order
     * give the same value; a null collection gives 0.
     */
    public static long bloomHashCode(Collection<?> items) {
        long result = 0L;
        if (items != null) {
            for (Object item : items) {
                int h = Objects.hashCode(item);
                h ^= (h >>> 16);
                h *= 0x85ebca6b;
                h ^= (h >>> 13);
                result |= 1L << (h & 63);
            }
        }
        return result;
    }

    /**
     * True when both are null, or both have equal items in the same order.
     */
    public static boolean equals(Collection<?> first, Collection<?> second) {
        if (first == second) return true;
        if (first == null || second == null || first.size() != second.size()) return false;
        Iterator<?> i1 = first.iterator();
        Iterator<?> i2 = second.iterator();
        while (i1.hasNext()) {
            if (!Objects.equals(i1.next(), i2.next())) {
                return false;
            }
        }
        return true;
    }

    public static <T> boolean contains(T[] items, T item) {
        if (items != null) {
            for (T t : items) {
                if (Objects.equals(t, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> List<T> emptyList() {
        return Collections.emptyList();
    }

    /**
     * A new list of the given items (an array argument gives its elements).
     */
    @SafeVarargs
    public static <T> ArrayList<T> toArrayList(T... items) {
        ArrayList<T> result = new ArrayList<>(items == null ? 0 : items.length);
        if (items != null) Collections.addAll(result, items);
        return result;
    }

    /**
     * A new list of the collection's items.
     */
    public static <T> ArrayList<T> toArrayList(Collection<? extends T> items) {
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    /**
     * [converter(obj, 0), converter(obj, 1), ..., converter(obj, count - 1)].
     */
    public static <T, R> ArrayList<R> toArrayList(T obj, int count, ObjCallable2<T, Integer, R> converter) {
        ArrayList<R> result = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            result.add(converter.call(obj, i));
        }
        return result;
    }

    /**
     * An array of the items whose component type is the nearest class that all non-null items
     * share (for ObjectAnimators an ObjectAnimator[]), so that the caller's T[] really is one.
     * Under erasure an empty collection has no such class; any array would then fail the caller's
     * cast, so null is returned for a null or empty collection (and for one of nulls only).
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(Collection<T> items) {
        Class<?> type = null;
        if (items != null) {
            for (T item : items) {
                if (item != null) {
                    type = type == null ? item.getClass() : commonClass(type, item.getClass());
                }
            }
        }
        if (type == null) {
            return null;
        }
        return items.toArray((T[]) Array.newInstance(type, items.size()));
    }

    private static Class<?> commonClass(Class<?> a, Class<?> b) {
        Class<?> c = a;
        while (!c.isAssignableFrom(b)) {
            c = c.getSuperclass();
        }
        return c;
    }

    /**
     * A new array without any element equal to value.
     */
    public static int[] removeInt(int[] items, int value) {
        if (items == null) return null;
        int count = 0;
        int[] result = new int[items.length];
        for (int item : items) {
            if (item != value) {
                result[count++] = item;
            }
        }
        int[] trimmed = new int[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    public static <T> HashSet<T> toHashSet(T[] items) {
        HashSet<T> result = new HashSet<>();
        if (items != null) Collections.addAll(result, items);
        return result;
    }
}
