/*
 * Stand-in for the concise IntSet library, which no registry serves: an ordered set of row
 * ids that BIRT's data engine can read as an IOrderedIntSet. ConciseIntSet implements it.
 */
package it.uniroma3.mat.concise;

import org.eclipse.birt.data.engine.impl.index.IOrderedIntSet;
import org.eclipse.birt.data.engine.impl.index.IOrderedIntSetIterator;

public interface IntSet extends IOrderedIntSet
{

	/**
	 * Iterates the ids in ascending order.
	 */
	IntIterator iterator( );

	/**
	 * The ids held by both sets, as a new set.
	 */
	IntSet intersection( IntSet other );

	interface IntIterator extends IOrderedIntSetIterator
	{
	}
}
