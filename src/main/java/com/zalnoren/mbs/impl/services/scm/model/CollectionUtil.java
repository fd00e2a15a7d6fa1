package com.zalnoren.mbs.impl.services.scm.model;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.osgi.framework.ServiceReference;

class CollectionUtil
{

	static Collection<Object> getCollection( Class<?> clazz ) throws InstantiationException, IllegalAccessException
	{
		if( clazz.isInterface() || (Modifier.isAbstract( clazz.getModifiers() ) && Collection.class.isAssignableFrom( clazz )) )
		{
			if( Set.class.isAssignableFrom( clazz ) )
			{
				return new LinkedHashSet<Object>();
			}
			else if( Queue.class.isAssignableFrom( clazz ) )
			{
				return new LinkedList<Object>();
			}
			else
			{
				return new ArrayList<Object>();
			}
		}
		else
		{
			return (Collection<Object>) clazz.newInstance();
		}
	}

	static Collection<Object> getCopy( Class<?> clazz, Collection<Object> coll ) throws InstantiationException,
			IllegalAccessException
	{
		if( coll == null )
		{
			return null;
		}
		Collection<Object> result = getCollection( clazz );
		if( result == null )
		{
			return null;
		}
		for( Iterator<Object> it = coll.iterator(); it.hasNext(); )
		{
			result.add( it.next() );
		}
		return result;
	}

	static void removeElementAt( Collection<Object> coll, int ind )
	{
		if( coll == null )
		{
			return;
		}
		Iterator<Object> it = coll.iterator();
		// Index counts in iteration order.
		for( ; ind > 0 && it.hasNext(); ind-- )
		{
			it.next();
		}
		if( it.hasNext() )
		{
			coll.remove( it.next() );
		}
	}

	/**
	 * Returns true if the new element took the old element's place, false if it went to the tail.
	 */
	static boolean replaceElement( Collection<Object> coll, Object newElement, int oldElementInd )
	{
		if( coll == null )
		{
			return false;
		}
		if( coll instanceof List && oldElementInd < coll.size() )
		{
			((List<Object>) coll).set( oldElementInd, newElement );
			return true;
		}
		Iterator<Object> it = coll.iterator();
		for( ; oldElementInd > 0 && it.hasNext(); oldElementInd-- )
		{
			it.next();
		}
		// If the index is past the end, nothing is removed and the new element is just added.
		Object toRemove = it.hasNext() ? it.next() : null;
		// The old element goes out before the new one goes in, so an equal new element stays.
		if( toRemove != null )
		{
			coll.remove( toRemove );
		}
		coll.add( newElement );
		return false;
	}

	static Collection<Object> getCopyAndAdd( Class<?> clazz, Collection<Object> oldColl, Object newElement, List<ServiceReference<?>> order, ServiceReference<?> newRef ) throws Exception
	{
		Collection<Object> newColl = getCollection( clazz );
		
		if (oldColl == null) {
			newColl.add( newElement );
			return newColl;
		}
		
		// insert the new element where its reference falls in the sorted order
		boolean found = false;
		int index = 0;
		Iterator<ServiceReference<?>> it = order.iterator();
		for( Iterator<Object> iter = oldColl.iterator(); iter.hasNext(); )
		{
			Object element = iter.next();
			// Walks the order list in step with the old collection, so order must hold one
			// reference per old element in the same sequence. If order is shorter, it.next()
			// throws.
			if( !found && newRef.compareTo( it.next() ) < 0 )
			{
				index = newColl.size();
				newColl.add( newElement );
				found = true;
			}
			newColl.add( element );
		}
		if( !found )
		{
			index = newColl.size();
			newColl.add( newElement );
		}
		// The order list is changed in place at the new element's index, so it stays parallel to the
		// returned collection for the next insertion.
		order.add( index, newRef );
		return newColl;
	}
}
