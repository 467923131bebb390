package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.IFormula;

/**
 * A column of a data set, or a formula column. Two metas are equal when they name the same
 * column of the same data set with the same decoration; formula columns are equal only when
 * they hold the same formula.
 */
public class ColumnMeta implements IColumnMeta
{

	private IDataSet dataSet;
	private String name;
	private int dataType;
	private int index;
	private ColumnDecorator decorator;
	private IFormula formula;
	private IColumnMeta columnInJoinedDataSet;

	/**
	 * A formula column.
	 */
	public ColumnMeta( String name, int dataType, IFormula formula )
	{
		// A formula column has no data set and no position, so its index is -1.
		this( null, name, dataType, -1, ColumnDecorator.FORMULA );
		this.formula = formula;
	}

	/**
	 * The column at the given position of a data set.
	 */
	public ColumnMeta( IDataSet dataSet, String name, int dataType, int index )
	{
		this( dataSet, name, dataType, index, ColumnDecorator.NONE );
	}

	public ColumnMeta( IDataSet dataSet, String name, int dataType, int index, ColumnDecorator decorator )
	{
		this.dataSet = dataSet;
		this.name = name;
		this.dataType = dataType;
		this.index = index;
		this.decorator = decorator;
	}

	public String getName( )
	{
		return name;
	}

	public IDataSet getDataSet( )
	{
		return dataSet;
	}

	public ColumnDecorator getDecorateType( )
	{
		return decorator;
	}

	public int getDataType( )
	{
		return dataType;
	}

	/**
	 * @return the position of the column in its data set, -1 where it has none
	 */
	public int getIndex( )
	{
		return index;
	}

	/**
	 * @return the formula of a formula column, else null
	 */
	public IFormula getFormula( )
	{
		return formula;
	}

	/**
	 * @return for a column reached through a link, the column it stands for in the joined data
	 *         set
	 */
	public IColumnMeta getColumnInJoinedDataSet( )
	{
		return columnInJoinedDataSet;
	}

	/**
	 * Not part of equals or hashCode, so it may be set after the meta is used as a hash key.
	 */
	public void setColumnInJoinedDataSet( IColumnMeta column )
	{
		this.columnInJoinedDataSet = column;
	}

	public boolean equals( Object o )
	{
		if ( !( o instanceof ColumnMeta ) )
			return false;
		ColumnMeta other = (ColumnMeta) o;
		// Formulas compare by identity: two formula columns are equal only when they hold the very
		// same formula object, and a formula column never equals a plain one. Index and data type
		// are never compared.
		if ( formula != null || other.formula != null )
			return formula == other.formula;
		// Data sets match by name, so metas built against two data set objects with the same name
		// are equal.
		return decorator == other.decorator
				&& ( name == null ? other.name == null : name.equals( other.name ) )
				&& ( dataSet == null ? other.dataSet == null : other.dataSet != null
						&& dataSet.getName( ).equals( other.dataSet.getName( ) ) );
	}

	public int hashCode( )
	{
		// The data set is left out so metas equal by data set name always hash alike; same-named
		// columns of other data sets share a bucket but stay unequal.
		if ( formula != null )
			return formula.hashCode( );
		return ( name == null ? 0 : name.hashCode( ) ) * 31 + decorator.hashCode( );
	}

	public String toString( )
	{
		// For example "Orders.Amount", or just the name for a formula column.
		return dataSet == null ? name : dataSet.getName( ) + "." + name;
	}
}
