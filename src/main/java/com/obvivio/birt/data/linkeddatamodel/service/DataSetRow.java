/*
 * Names a column and an optional time part, with equality over both, so the references can be
 * collected in hash sets.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * A dataSetRow["category"] reference, with the time part it names, as in
 * dataSetRow["Date"]["year"].
 */
public class DataSetRow
{

	private String columnName;
	private IColumnMeta.ColumnDecorator decorator;

	public DataSetRow( String columnName, IColumnMeta.ColumnDecorator decorator )
	{
		this.columnName = columnName;
		this.decorator = decorator;
	}

	/**
	 * @return the category name
	 */
	public String getColumnName( )
	{
		return columnName;
	}

	/**
	 * @return the time part, or null
	 */
	public IColumnMeta.ColumnDecorator getDecorator( )
	{
		return decorator;
	}

	/**
	 * Equal when the names are equal, both null counting as equal, and the decorators are the same
	 * constant or both null; hashCode combines the same two parts.
	 */
	public boolean equals( Object o )
	{
		if ( !( o instanceof DataSetRow ) )
			return false;
		DataSetRow other = (DataSetRow) o;
		return ( columnName == null ? other.columnName == null : columnName.equals( other.columnName ) )
				&& decorator == other.decorator;
	}

	public int hashCode( )
	{
		return ( columnName == null ? 0 : columnName.hashCode( ) ) * 31
				+ ( decorator == null ? 0 : decorator.hashCode( ) );
	}

	public String toString( )
	{
		// Without a time part only the column name is shown; with one, it shows the name, a slash
		// and the decorator's value.
		return decorator == null ? columnName : columnName + "/" + decorator.getValue( );
	}
}
