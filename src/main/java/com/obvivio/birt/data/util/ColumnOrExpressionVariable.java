package com.obvivio.birt.data.util;

import java.util.Objects;

import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;

/**
 * What a name resolves to during push-down: a result set column of the data set, or an ODA
 * expression variable already pushed to the driver under an alias. The data type is BIRT's.
 */
public class ColumnOrExpressionVariable
{

	private ExpressionVariable variable;
	/**
	 * -1 stands for no known position; only the column constructor sets another value.
	 */
	private int position = -1;
	private String name;
	private String alias;
	/**
	 * Left at 0 for a pushed expression until setDataType is called.
	 */
	private int dataType;

	/**
	 * A pushed expression known under the given alias.
	 */
	public ColumnOrExpressionVariable( ExpressionVariable variable, String alias )
	{
		this.variable = variable;
		this.name = alias;
		this.alias = alias;
	}

	/**
	 * A pushed expression known under its own alias, which may be null.
	 */
	public ColumnOrExpressionVariable( ExpressionVariable variable )
	{
		this( variable, variable.getAlias( ) );
	}

	/**
	 * A result set column of the data set.
	 */
	public ColumnOrExpressionVariable( IColumnDefinition column )
	{
		this.position = column.getColumnPosition( );
		this.name = column.getColumnName( );
		this.alias = column.getAlias( );
		this.dataType = column.getDataType( );
	}

	public boolean isColumnIdentifier( )
	{
		return variable == null;
	}

	/**
	 * The column's position in the result set, or -1 if unknown or not a column.
	 */
	public int getPosition( )
	{
		return position;
	}

	/**
	 * The column's name (not its alias), or the alias of a pushed expression.
	 */
	public String getColumnQualifiedName( )
	{
		return name;
	}

	/**
	 * The pushed expression, or null for a column.
	 */
	public ExpressionVariable getExpressionVariable( )
	{
		return variable;
	}

	public int getDataType( )
	{
		return dataType;
	}

	public void setDataType( int dataType )
	{
		this.dataType = dataType;
	}

	/**
	 * A shallow copy, so the copy's data type may be set on its own.
	 */
	public ColumnOrExpressionVariable copy( )
	{
		// This goes through the expression constructor and then overwrites the alias. For a column
		// the variable stays null and the name stays the column name, so the copy is still a
		// column identifier.
		ColumnOrExpressionVariable copy = new ColumnOrExpressionVariable( variable, name );
		copy.position = position;
		copy.alias = alias;
		copy.dataType = dataType;
		return copy;
	}

	/**
	 * Equal when position, name and alias are, whatever the data type.
	 */
	public boolean equals( Object o )
	{
		if ( !( o instanceof ColumnOrExpressionVariable ) )
			return false;
		ColumnOrExpressionVariable other = (ColumnOrExpressionVariable) o;
		return position == other.position
				&& Objects.equals( name, other.name )
				&& Objects.equals( alias, other.alias );
	}

	/**
	 * This uses only position and name, which equals also compares, so equal objects hash alike. A
	 * changed data type never moves an entry in a hash map.
	 */
	public int hashCode( )
	{
		return position * 31 + ( name == null ? 0 : name.hashCode( ) );
	}
}
