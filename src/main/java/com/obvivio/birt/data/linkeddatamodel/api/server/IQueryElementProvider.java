package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition;

import java.util.List;

/**
 * Gives the column metas of a query over a linked data model.
 */
public interface IQueryElementProvider
{

	/**
	 * @param decorator
	 *            the time part to read, or null for the column itself
	 * @return a ColumnMeta named after the alias column, in its alias data set
	 */
	public IColumnMeta createColumnMeta( IAliasColumnDefinition column,
			IColumnMeta.ColumnDecorator decorator ) throws LinkedDataModelException;

	/**
	 * @return the joins between the data sets the query reads
	 */
	public List<JoinDefinition> getLinks( ) throws LinkedDataModelException;
}
