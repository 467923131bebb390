/*
 * Adds to a filter definition a map from levels to the member each one is pinned to. The target
 * level is stored as the filter's column, and the map starts empty.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IOperationWithAxisQualifier;
import com.obvivio.birt.data.linkeddatamodel.impl.FilterDefinition;

import java.util.HashMap;
import java.util.Map;

/**
 * A filter on aggregated values, with the members of other levels it is pinned to.
 */
abstract class QualifiedFilterDefinition extends FilterDefinition implements IOperationWithAxisQualifier
{

	/**
	 * Keyed by level, so putting the same level twice keeps only the last member. The getter
	 * returns this map itself, not a copy.
	 */
	private Map<IColumnMeta, Object> axisQualifiers = new HashMap<IColumnMeta, Object>( );

	QualifiedFilterDefinition( IColumnMeta target, FilterFunction function, Object[] operands )
	{
		super( target, function, operands );
	}

	public void putAxisQualifier( IColumnMeta level, Object member )
	{
		axisQualifiers.put( level, member );
	}

	public Map<IColumnMeta, Object> getAxisQualifiers( )
	{
		return axisQualifiers;
	}
}
