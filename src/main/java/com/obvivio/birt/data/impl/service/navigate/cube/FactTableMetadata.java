/*
 * Pairs a fact table's name with its column list, holding the list as given rather than copying
 * it, and returns both unchanged.
 */
package com.obvivio.birt.data.impl.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;

import java.util.List;

public class FactTableMetadata implements ITableMetadata
{

	private String name;
	private List<ColumnMeta> columns;

	public FactTableMetadata( String name, List<ColumnMeta> columns )
	{
		this.name = name;
		this.columns = columns;
	}

	public String getName( )
	{
		return name;
	}

	public List<ColumnMeta> getColumns( )
	{
		return columns;
	}
}
