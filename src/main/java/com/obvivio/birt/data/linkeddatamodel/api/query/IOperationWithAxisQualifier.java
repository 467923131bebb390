package com.obvivio.birt.data.linkeddatamodel.api.query;

import java.util.Map;

/**
 * An operation on aggregated values, pinned to given members of other levels.
 */
public interface IOperationWithAxisQualifier
{

	/**
	 * One member per level; putting the same level again replaces the member.
	 */
	public void putAxisQualifier( IColumnMeta level, Object member );

	public Map<IColumnMeta, Object> getAxisQualifiers( );
}
