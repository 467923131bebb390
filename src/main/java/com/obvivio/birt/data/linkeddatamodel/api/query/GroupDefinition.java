/*
 * Holds a table group's key column and sort direction, plus the filters and sorts on the group's
 * instances. Both addFilter and addSort pass each operation through checkQualifiable before
 * storing it, so only operations implementing IOperationWithAxisQualifier get in: an
 * AggregationSortDefinition is accepted, while a plain SortDefinition throws.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.ArrayList;
import java.util.List;

public class GroupDefinition implements IGroupDefinition
{

	private IColumnMeta column;
	private boolean asc;
	private List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );

	public GroupDefinition( IColumnMeta column, boolean asc )
	{
		this.column = column;
		this.asc = asc;
	}

	public IColumnMeta getColumn( )
	{
		return column;
	}

	public boolean isAsc( )
	{
		return asc;
	}

	/**
	 * Lets the direction change after construction; nothing else about the group depends on it
	 * here.
	 */
	public void setSortDirection( boolean asc )
	{
		this.asc = asc;
	}

	public List<IFilterDefinition> getFilters( )
	{
		return filters;
	}

	public List<ISortDefinition> getSorts( )
	{
		return sorts;
	}

	/**
	 * A group filters its instances by aggregated values only.
	 */
	public void addFilter( IFilterDefinition filter ) throws LinkedDataModelException
	{
		// The check runs before the add, so a rejected filter leaves the list unchanged.
		checkQualifiable( filter );
		filters.add( filter );
	}

	/**
	 * A group sorts its instances by aggregated values only.
	 */
	public void addSort( ISortDefinition sort ) throws LinkedDataModelException
	{
		checkQualifiable( sort );
		sorts.add( sort );
	}

	/**
	 * Takes Object because filters and sorts share no common type; a null operation fails
	 * instanceof and is rejected as well.
	 */
	private static void checkQualifiable( Object operation ) throws LinkedDataModelException
	{
		if ( !( operation instanceof IOperationWithAxisQualifier ) )
			throw new LinkedDataModelException( "A group takes filters and sorts on aggregated values only: " + operation );
	}
}
