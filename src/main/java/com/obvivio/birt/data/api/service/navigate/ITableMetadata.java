package com.obvivio.birt.data.api.service.navigate;

import com.obvivio.birt.data.impl.service.navigate.cube.ColumnMeta;

import java.util.List;

/**
 * The name and columns of a table a navigator pages over.
 */
public interface ITableMetadata
{

	public String getName( );

	/**
	 * Describes the columns of the rows that nextPage returns.
	 */
	public List<ColumnMeta> getColumns( );
}
