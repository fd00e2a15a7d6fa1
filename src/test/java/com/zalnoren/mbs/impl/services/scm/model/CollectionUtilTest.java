/*
 * Checks which concrete collection CollectionUtil builds for a declared field type, how it copies
 * a null collection, and what it does with indexes at or past the end.
 */
package com.zalnoren.mbs.impl.services.scm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.junit.Test;

/**
 * The rules of CollectionUtil that the field references of the framework tests don't reach.
 */
public class CollectionUtilTest {

	@Test
	public void collectionsOfTheFieldType() throws Exception {
		assertTrue(CollectionUtil.getCollection(Set.class) instanceof LinkedHashSet);
		assertTrue(CollectionUtil.getCollection(Queue.class) instanceof LinkedList);
		assertTrue(CollectionUtil.getCollection(Collection.class) instanceof ArrayList);
		// A concrete class is created as itself; the interfaces above map to LinkedHashSet,
		// LinkedList and ArrayList.
		assertTrue(CollectionUtil.getCollection(LinkedList.class) instanceof LinkedList);
		assertNull(CollectionUtil.getCopy(List.class, null));
		// A copy of null stays null, but copy-and-add on null starts a new list that holds only
		// the element.
		assertEquals(Arrays.asList("a"), CollectionUtil.getCopyAndAdd(List.class, null, "a", null, null));
	}

	@Test
	public void indexesPastTheEnd() {
		Collection<Object> coll = new ArrayList<Object>(Arrays.asList("a", "b"));
		// Index 2 of a two-element list is past the end, so nothing is removed.
		CollectionUtil.removeElementAt(coll, 2);
		assertEquals(Arrays.asList("a", "b"), coll);
		// An index past the end appends the element instead of failing; an index inside the list
		// overwrites it, as the next call shows.
		CollectionUtil.replaceElement(coll, "c", 5);
		assertEquals(Arrays.asList("a", "b", "c"), coll);
		CollectionUtil.replaceElement(coll, "d", 0);
		assertEquals(Arrays.asList("d", "b", "c"), coll);
	}
}
