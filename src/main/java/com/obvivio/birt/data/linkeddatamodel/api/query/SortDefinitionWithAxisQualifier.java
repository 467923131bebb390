package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.HashMap;
import java.util.Map;

/**
 * A sort by aggregated values, pinned to given members of other levels.
 */
public abstract class SortDefinitionWithAxisQualifier extends SortDefinition
{

	/**
	 * Keyed by IColumnMeta equality, so for ColumnMeta two metas of the same column and decorator
	 * share one entry. A null member can be stored.
	 */
	private Map<IColumnMeta, Object> axisQualifiers = new HashMap<IColumnMeta, Object>( );

	public SortDefinitionWithAxisQualifier( IColumnMeta column, boolean asc )
	{
		super( column, asc );
	}

	/**
	 * This class does not declare IOperationWithAxisQualifier; subclasses that do meet it through
	 * these two methods.
	 */
	public void putAxisQualifier( IColumnMeta level, Object member )
	{
		axisQualifiers.put( level, member );
	}

	public Map<IColumnMeta, Object> getAxisQualifiers( )
	{
		return axisQualifiers;
	}
}
