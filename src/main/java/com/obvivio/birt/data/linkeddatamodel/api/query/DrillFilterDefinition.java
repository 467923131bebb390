/*
 * Collects the member paths an edge shows collapsed, and refuses an empty path when it is added,
 * so each path added through addTuple names at least one level.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DrillFilterDefinition implements IDrillFilterDefinition
{

	private List<List<Object[]>> tuples = new ArrayList<List<Object[]>>( );

	/**
	 * A path names at least one level.
	 */
	public void addTuple( List<Object[]> tuple ) throws LinkedDataModelException
	{
		if ( tuple.isEmpty( ) )
			throw new LinkedDataModelException( "A drill path names no level." );
		tuples.add( tuple );
	}

	public Collection<List<Object[]>> getTuple( )
	{
		// Returns the stored list itself, in the order the paths were added.
		return tuples;
	}
}
