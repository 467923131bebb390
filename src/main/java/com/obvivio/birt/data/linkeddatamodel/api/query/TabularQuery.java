/*
 * Holds what a table query asks for. Columns, joins and the summary flag are fixed at
 * construction; aggregations, filters, groups and sorts are appended by the add methods.
 * Subqueries are registered under their query ids, each with a GroupLocator saying where it
 * attaches to this query. Query id and context start null and are set separately.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.LinkedDataModelQueryContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a table query asks the engine for: its columns, the joins between their data sets, its
 * aggregations, filters, groups and sorts, and its subqueries.
 */
public class TabularQuery implements ITabularQuery
{

	private List<IColumnMeta> columns;
	private List<JoinDefinition> joins;
	private boolean isSummary;
	private List<IAggregationDefinition> aggregations = new ArrayList<IAggregationDefinition>( );
	private List<IFilterDefinition> filters = new ArrayList<IFilterDefinition>( );
	private List<IGroupDefinition> groups = new ArrayList<IGroupDefinition>( );
	private List<ISortDefinition> sorts = new ArrayList<ISortDefinition>( );
	/**
	 * Both maps are keyed by subquery id and keep insertion order; addSubquery writes both, so a
	 * subquery and its locator are always found under the same id.
	 */
	private Map<String, TabularQuery> subqueries = new LinkedHashMap<String, TabularQuery>( );
	private Map<String, GroupLocator> locators = new LinkedHashMap<String, GroupLocator>( );
	private String queryId;
	private LinkedDataModelQueryContext context;

	/**
	 * @param isSummary
	 *            whether the result has one row per instance of the innermost group
	 */
	public TabularQuery( List<IColumnMeta> columns, List<JoinDefinition> joins, boolean isSummary )
	{
		this.columns = columns;
		this.joins = joins;
		this.isSummary = isSummary;
	}

	public List<IColumnMeta> getColumns( )
	{
		return columns;
	}

	public List<JoinDefinition> getJoins( )
	{
		return joins;
	}

	public boolean isSummary( )
	{
		return isSummary;
	}

	public List<IAggregationDefinition> getAggregations( )
	{
		return aggregations;
	}

	public void addAggregation( List<IAggregationDefinition> aggregations )
	{
		this.aggregations.addAll( aggregations );
	}

	public List<IFilterDefinition> getFilters( )
	{
		return filters;
	}

	public void addFilters( List<IFilterDefinition> filters )
	{
		this.filters.addAll( filters );
	}

	/**
	 * @return the groups, outermost first
	 */
	public List<IGroupDefinition> getGroups( )
	{
		return groups;
	}

	/**
	 * Groups are appended after any already present, so the outermost group must come first; with
	 * two groups, the levels are 1 and 2, and detail rows are level 3.
	 */
	public void addGroupColumn( List<IGroupDefinition> groups )
	{
		this.groups.addAll( groups );
	}

	public List<ISortDefinition> getSorts( )
	{
		return sorts;
	}

	public void addSorts( List<ISortDefinition> sorts )
	{
		this.sorts.addAll( sorts );
	}

	/**
	 * The subquery is known by its query id.
	 */
	public void addSubquery( GroupLocator locator, ITabularQuery subquery )
	{
		// The id is read at insertion, so setQueryId must run on the subquery first. A second
		// subquery with the same id replaces the first and its locator. The cast fails before
		// either map changes if the subquery is not a TabularQuery.
		subqueries.put( subquery.getQueryId( ), (TabularQuery) subquery );
		// A locator of level 2 attaches the subquery to each instance of the second group; level 0
		// attaches it to the whole query.
		locators.put( subquery.getQueryId( ), locator );
	}

	public TabularQuery getSubquery( String queryId )
	{
		// Returns null for an id never added, as getSubqueryLocator does.
		return subqueries.get( queryId );
	}

	public GroupLocator getSubqueryLocator( String queryId )
	{
		return locators.get( queryId );
	}

	public String getQueryId( )
	{
		return queryId;
	}

	public void setQueryId( String queryId )
	{
		this.queryId = queryId;
	}

	public LinkedDataModelQueryContext getContext( )
	{
		return context;
	}

	public void setContext( LinkedDataModelQueryContext context )
	{
		this.context = context;
	}
}
