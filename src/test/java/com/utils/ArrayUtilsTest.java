package com.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The collection rules that callers depend on: sort's direction flag (PointsOfRect and
 * VideoSegmentProcessor keep the largest with limit), toArray's array type (AnimatorSet takes it
 * as Animator[]), in-place filterArray against copying filteredArray, and the order-free
 * bloomHashCode that Suggestion.sameAs compares.
 */
public class ArrayUtilsTest {

    @Test
    public void sortSortsInPlaceDescendingOnTrue() {
        List<Integer> list = new ArrayList<>(Arrays.asList(3, 1, 4, 1, 5));

        List<Integer> sorted = ArrayUtils.sort(list, Integer::compare, true);
        assertSame(list, sorted);
        assertEquals(Arrays.asList(5, 4, 3, 1, 1), list);
        assertEquals(Arrays.asList(5, 4), ArrayUtils.limit(sorted, 2));
        assertEquals(5, ArrayUtils.limit(sorted, 9).size());

        ArrayUtils.sort(list, Integer::compare, false);
        assertEquals(Arrays.asList(1, 1, 3, 4, 5), list);
    }

    @Test
    public void toArrayUsesTheElementsCommonClass() {
        List<Object> integers = new ArrayList<>(Arrays.asList(1, 2));
        assertEquals(Integer.class, ArrayUtils.toArray(integers).getClass().getComponentType());

        List<Number> numbers = new ArrayList<>(Arrays.asList(1, 2L, null));
        Number[] array = ArrayUtils.toArray(numbers);
        assertEquals(Number.class, array.getClass().getComponentType());
        assertEquals(Arrays.asList(1, 2L, null), Arrays.asList(array));

        // No element, no type: null, which AnimatorSet.playTogether accepts and an empty array
        // of the wrong type would not.
        assertNull(ArrayUtils.toArray(new ArrayList<String>()));
    }

    @Test
    public void filterArrayChangesTheListFilteredArrayCopies() {
        List<Integer> list = new ArrayList<>(Arrays.asList(1, 2, 3, 4));

        List<Integer> even = ArrayUtils.filteredArray(list, i -> i % 2 == 0);
        assertEquals(Arrays.asList(2, 4), even);
        assertEquals(4, list.size());

        ArrayUtils.filterArray(list, i -> i > 2);
        assertEquals(Arrays.asList(3, 4), list);

        // A collection argument is copied, not wrapped as one element.
        assertEquals(list, ArrayUtils.toArrayList(list));
    }

    @Test
    public void bloomHashCodeIgnoresOrderOnly() {
        long abc = ArrayUtils.bloomHashCode(Arrays.asList("a.mp4", "b.mp4", "c.mp4"));
        assertEquals(abc, ArrayUtils.bloomHashCode(Arrays.asList("c.mp4", "a.mp4", "b.mp4")));
        assertNotEquals(abc, ArrayUtils.bloomHashCode(Arrays.asList("a.mp4", "b.mp4", "d.mp4")));
    }
}
