package com.obvivio.birt.data.linkeddatamodel.impl.aggregation;

import java.util.Date;

public class CompareUtil
{

	/**
	 * Compares two values, nulls first: numbers by value, dates by time, values of one
	 * comparable class by their order, anything else by its text.
	 */
	public static int compareObject( Object a, Object b )
	{
		if ( a == b )
			return 0;
		if ( a == null )
			return -1;
		if ( b == null )
			return 1;
		// Mixed number classes compare by double value, so Integer 2 and Long 2 give 0.
		if ( a instanceof Number && b instanceof Number )
			return Double.compare( ( (Number) a ).doubleValue( ), ( (Number) b ).doubleValue( ) );
		if ( a instanceof Date && b instanceof Date )
			return Long.compare( ( (Date) a ).getTime( ), ( (Date) b ).getTime( ) );
		// The classes must be exactly the same. Comparable values of different classes fall
		// through to text, where "10" sorts before "9".
		if ( a instanceof Comparable && a.getClass( ) == b.getClass( ) )
			return ( (Comparable) a ).compareTo( b );
		return a.toString( ).compareTo( b.toString( ) );
	}
}
