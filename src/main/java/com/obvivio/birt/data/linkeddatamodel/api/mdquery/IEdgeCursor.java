package com.obvivio.birt.data.linkeddatamodel.api.mdquery;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * The members along one edge of a multi-dimensional result.
 */
public interface IEdgeCursor
{

	/**
	 * @return the current member of the level
	 */
	public Object getValue( IColumnMeta level ) throws LinkedDataModelException;
}
