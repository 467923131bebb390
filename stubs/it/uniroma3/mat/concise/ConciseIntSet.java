/*
 * Stand-in for the concise IntSet library, which no registry serves: the set is kept in
 * extendedset's ConciseSet, which does the compression and the set operations.
 */
package it.uniroma3.mat.concise;

import it.uniroma3.mat.extendedset.intset.ConciseSet;

public class ConciseIntSet implements IntSet
{

	private final ConciseSet set;

	public ConciseIntSet( )
	{
		this( new ConciseSet( ) );
	}

	private ConciseIntSet( ConciseSet set )
	{
		this.set = set;
	}

	public boolean add( int id )
	{
		return set.add( id );
	}

	public IntSet intersection( IntSet other )
	{
		return new ConciseIntSet( set.intersection( ( (ConciseIntSet) other ).set ) );
	}

	public IntIterator iterator( )
	{
		final it.uniroma3.mat.extendedset.intset.IntSet.IntIterator it = set.iterator( );
		return new IntIterator( ) {

			public boolean hasNext( )
			{
				return it.hasNext( );
			}

			public int next( )
			{
				return it.next( );
			}
		};
	}

	public boolean isEmpty( )
	{
		return set.isEmpty( );
	}

	public int size( )
	{
		return set.size( );
	}
}
