/*
 * Builds result metadata from the bindings of a query, hiding columns that the ACL utility reports
 * as inaccessible. The constructor decides once which bindings are exposed. Every accessor then
 * indexes that list from 1, in the order the bindings map returns its values.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataACLUtil;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedQueryDefinition;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * Result metadata built from the query bindings. If some columns were made
 * inaccessible by ACL, the bindings referencing them are left out.
 */
public class LinkedDataBindingMetadata implements IResultMetaData
{
	/**
	 * The exposed bindings; column index n maps to element n - 1.
	 */
	private List<Binding> bindings;

	public LinkedDataBindingMetadata( 
			IBaseQueryDefinition queryDefn,
			LinkedDataACLUtil aclUtil )
			throws DataException
	{
		this.bindings = new ArrayList<Binding>( );
		// With no ACL utility, every binding is exposed.
		if ( aclUtil == null )
		{
			this.bindings.addAll( queryDefn.getBindings( ).values( ) );
		}
		else
		{
			// If the data set is not accessible, the list stays empty and getColumnCount returns
			// 0.
			if ( aclUtil.allowAccessDataSet( ) )
			{
				if ( !aclUtil.containsInaccessibleColumn( queryDefn ) )
				{
					this.bindings.addAll( queryDefn.getBindings( ).values( ) );
				}
				else
				{
					// When inaccessible columns exist, bindings are filtered only for a prepared
					// query wrapping a DataSetMetaQuery; any other query exposes no columns.
					if ( queryDefn instanceof PreparedQueryDefinition
							&& ( (PreparedQueryDefinition) queryDefn ).getOriginalQuery( ) instanceof DataSetMetaQuery )
					{
						for ( Object o : queryDefn.getBindings( ).values( ) )
						{
							Binding bd = (Binding) o;
							boolean add = true;
							// A binding is dropped if either its expression or its filter touches
							// an inaccessible column.
							if ( aclUtil.containsInaccessibleColumn( bd.getExpression( ) ) )
							{
								add = false;
							}
							if ( aclUtil.containsInaccessibleColumn( bd.getFilter( ) ) )
							{
								add = false;
							}
							if ( add )
							{
								this.bindings.add( bd );
							}
						}
					}
				}
			}
		}
	}
	
	public int getColumnCount( )
	{
		return bindings.size( );
	}

	/**
	 * Valid indexes run from 1 to the binding count; with 3 bindings, index 0 or 4 throws and
	 * index 1 reads element 0.
	 */
	private void checkIndexRange( int index ) throws DataException
	{
		if ( index <= 0 | index > bindings.size( ) )
			throw new DataException( "data.engine.InvalidFieldIndex" );
	}

	public String getColumnName( int index ) throws BirtException
	{
		checkIndexRange( index );
		return bindings.get( index - 1 ).getBindingName( );
	}

	public int getColumnType( int index ) throws BirtException
	{
		checkIndexRange( index );
		return bindings.get( index - 1 ).getDataType( );
	}

	/**
	 * The alias is the binding name, with the same index check.
	 */
	public String getColumnAlias( int index ) throws BirtException
	{
		return getColumnName( index );
	}

	public String getColumnTypeName( int index ) throws BirtException
	{
		checkIndexRange( index );
		return DataType.getName(bindings.get( index - 1 ).getDataType( ));
	}

	public String getColumnNativeTypeName( int index ) throws BirtException
	{
		// here we return null,so we cannot get name of XXXColumnDefinition.
		return null;
	}

	/**
	 * The label is the binding's display name.
	 */
	public String getColumnLabel( int index ) throws BirtException
	{
		checkIndexRange( index );
		return bindings.get( index - 1 ).getDisplayName();
	}

	/**
	 * Reports false for any index, with no range check.
	 */
	public boolean isComputedColumn( int index ) throws BirtException
	{
		return false;
	}

}
