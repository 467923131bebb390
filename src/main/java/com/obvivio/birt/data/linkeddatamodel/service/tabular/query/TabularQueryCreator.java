/*
 * Translates a report-side query definition into a linked-data tabular query and recurses into its
 * subqueries. Each binding gets a value getter registered on a value fetcher; plain column getters
 * add distinct columns and the rest add aggregations. Groups, filters and sorts pass through a
 * QueryAdaptUtil that can add more columns and aggregations, and a distinct query turns plain
 * bindings into extra groups. ACL row selections become index filters. Each subquery gets its own
 * fetcher, attached to its parent's, and is placed at a group level or the detail level.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.query.GroupLocator;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISortDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.ITabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.TabularQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnMetaCreationUtil;
import com.obvivio.birt.data.linkeddatamodel.service.ILinkedDataModelValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.QueryAdaptUtil;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.GroupDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.PreparedQueryUtil;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Creates ITabularQuery based on the report side IBaseQueryDefinition.
 * 
 */
public class TabularQueryCreator
{
	/**
	 * For a top-level call, getters are registered on parentValueFetcher itself. For a subquery, a
	 * fresh fetcher is used and is attached to the parent under the subquery name once built, so
	 * the parent's and child's binding names stay apart.
	 */
	public static ITabularQuery createQuery(
			IBaseQueryDefinition queryDefn,
			IQueryElementProvider queryElementProvider,
			Map<String,IAliasColumnDefinition> categoryToAliasColumnMap,
			Map<String,IScriptExpression> categoryToComputedColumnMap,
			Map<String, IntSet> aclSelection,
			IBaseQueryResults outerResults,
			LinkedDataValueFetcher parentValueFetcher,
			boolean isSubQuery,
			Map<String, Scriptable> scopeMap)
			throws DataException
	{
		try
		{
			ColumnMetaCreationUtil valueGetterCreator = new ColumnMetaCreationUtil( queryDefn,
					queryElementProvider,
					categoryToAliasColumnMap,
					categoryToComputedColumnMap,
					outerResults,
					Context.getCurrentContext(),
					scopeMap );

			LinkedDataValueFetcher valueFetcher = isSubQuery
					? new LinkedDataValueFetcher( )
					: parentValueFetcher;

			List<IColumnMeta> columns = new ArrayList<IColumnMeta>( );
			ArrayList<IAggregationDefinition> aggrs = new ArrayList<IAggregationDefinition>( );

			for ( Map.Entry<String, IBinding> entry : ( (Map<String, IBinding>) queryDefn.getBindings( ) )
					.entrySet( ) )
			{
				IBinding b = entry.getValue( );
				ILinkedDataModelValueGetter g = valueGetterCreator.getBindingValueGetter( b.getBindingName( ) );

				valueFetcher.addValueGetter( b.getBindingName( ), g );

				// A getter with column meta names a plain column, added once even when several
				// bindings share it; otherwise its aggregation definition is added, without any
				// duplicate check.
				if ( g.getColumnMeta( ) != null )
				{
					if ( !columns.contains( g.getColumnMeta( ) ))
					{
						columns.add( g.getColumnMeta( ) );
					}
				}
				else
				{
					aggrs.add( g.getAggregationDefinition( ) );
				}
			}

			QueryAdaptUtil adapter = QueryAdaptUtil.newInstance( valueGetterCreator );
			adapter.adaptGroups( queryDefn.getGroups( ) );
			adapter.adaptFilters( queryDefn.getFilters( ) );
			adapter.adaptSorts( queryDefn.getSorts( ) );

			// Columns needed by groups, filters and sorts are merged in, skipping ones already
			// present by equals.
			for ( IColumnMeta column : adapter.getColumns( ) )
			{
				if ( !columns.contains( column ) )
				{
					columns.add( column );
				}
			}
			aggrs.addAll( adapter.getAggregations( ) );

			// A top-level query takes the summary flag from its definition. A subquery is a
			// summary whenever any aggregation was collected; for example, one aggregate binding
			// makes it true.
			boolean isSummary = !isSubQuery
					? ( (IQueryDefinition) queryDefn ).isSummaryQuery( )
					: aggrs.size( ) > 0;
			
			// If the distinct flag is true, every non-aggregate binding
			// becomes a group column. A sort that applies on a group column
			// is moved into the group definition as its sort direction; all
			// other sorts are kept and applied to the result.
			
			if ( queryDefn.getDistinctValue( ) )
			{
				List<IGroupDefinition> distinctGroups = new ArrayList<IGroupDefinition>( );
				for ( IBinding b : ( (Map<String, IBinding>) queryDefn.getBindings( ) ).values( ) )
				{
					// Only bindings with no aggregate function and no aggregate-on targets become
					// groups, each named tmpDistinct_ plus the binding name and keyed on that
					// binding.
					if ( b.getAggrFunction( ) == null && b.getAggregatOns( ).size( ) <= 0 )
					{
						GroupDefinition g = new GroupDefinition( "tmpDistinct_"
								+ b.getBindingName( ) );
						g.setKeyColumn( b.getBindingName( ) );
						distinctGroups.add( g );
					}
				}
				adapter.adaptGroups( distinctGroups );
				Set<ISortDefinition> sortAppliesToGroup = new HashSet<ISortDefinition>();
				for ( com.obvivio.birt.data.linkeddatamodel.api.query.IGroupDefinition group : adapter.getGroups( ) )
				{
					// A group without a column cannot match any sort.
					if ( group.getColumn( ) == null )
						continue;
					for ( ISortDefinition sort : adapter.getSorts( ) )
					{
						if ( sort != null && sort.getColumn( ) != null )
						{
							// A matching sort sets the group's direction; if several sorts name
							// the same column, the last one processed wins.
							if ( sort.getColumn( ).equals( group.getColumn( ) ) )
							{
								sortAppliesToGroup.add( sort );
								( (com.obvivio.birt.data.linkeddatamodel.api.query.GroupDefinition) group).setSortDirection( sort.isAsc( ) );
							}
						}
					}
				}
				// Sorts folded into a group are removed from the sort list, so they are not
				// applied a second time.
				adapter.getSorts( ).removeAll( sortAppliesToGroup );
				// A distinct query is always built as a summary, whatever the definition's flag
				// says.
				isSummary = true;
			}

			TabularQuery query = new TabularQuery( columns, queryElementProvider.getLinks( ), isSummary );

			query.addAggregation( aggrs );

			query.addFilters( adapter.getFilters( ) );
			query.addGroupColumn( adapter.getGroups( ) );
			query.addSorts( adapter.getSorts( ) );
			
			// ACL filters are added after the adapted filters, using the columns already gathered.
			populateACLSelectionFilters( aclSelection, query );

			if ( isSubQuery )
			{
				parentValueFetcher.addSubFetcher( queryDefn.getName( ),
						valueFetcher );
			}

			List<IGroupDefinition> groupDefns = queryDefn.getGroups( );
			// Subqueries on group i (counting from zero) are placed at level i + 1; with two
			// groups, the first group's subqueries go to level 1 and the second's to level 2.
			for ( int i = 0; i < queryDefn.getGroups( ).size( ); i++ )
			{
				for ( ISubqueryDefinition sub : (Collection<ISubqueryDefinition>) groupDefns.get( i )
						.getSubqueries( ) )
				{
					query.addSubquery(
							new GroupLocator( i + 1 ),
							createSubQuery( sub,
									queryElementProvider,
									categoryToAliasColumnMap,
									categoryToComputedColumnMap,
									aclSelection,
									outerResults,
									valueFetcher,
									scopeMap ) );
				}
			}
			// The detail level is one past the last group, so it is 3 with two groups. Query-level
			// subqueries applied on a group use level 0; the rest use the detail level.
			int detailLevel = queryDefn.getGroups( ).size( ) + 1;
			for ( ISubqueryDefinition sub : (Collection<ISubqueryDefinition>) queryDefn.getSubqueries( ) )
			{
				query.addSubquery(
						new GroupLocator( sub.applyOnGroup( )
								? 0
								: detailLevel ),
						createSubQuery( sub,
								queryElementProvider,
								categoryToAliasColumnMap,
								categoryToComputedColumnMap,
								aclSelection,
								outerResults,
								valueFetcher,
								scopeMap ) );
			}

			return query;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}

	// ACL selection filters are added when the linked data query is created,
	// one filter per data set of the query's undecorated columns.
	
	private static void populateACLSelectionFilters( Map<String, IntSet> aclSelection,
			TabularQuery tqd ) throws DataException
	{
		// A null map means no ACL restriction, so no filters are added.
		if ( aclSelection == null )
			return;
		// Working on a copy keeps the caller's map intact. Removing each applied entry means a
		// data set gives at most one filter, even when several columns come from it.
		Map<String, IntSet> acls = new HashMap<String, IntSet>( aclSelection );
		List<IFilterDefinition> aclFilters = new ArrayList<IFilterDefinition>( );
		for ( IColumnMeta c : tqd.getColumns( ) )
		{
			try
			{
				// Only undecorated columns that belong to a data set are considered.
				if ( c.getDataSet( ) != null
						&& c.getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE )
				{
					IntSet rowIds = acls.get( c.getDataSet( ).getName( ) );
					// No ACL selection for this data set (or already
					// applied): add no filter.
					if ( rowIds == null )
						continue;

					// The filter keeps rows whose index is in the allowed set, which is passed as
					// the single argument.
					aclFilters.add( new SelectorFilterDefinition( c,
							IFilterDefinition.FilterFunction.IN_INDEX,
							new Object[]{
								rowIds
							} ) );
					acls.remove( c.getDataSet( ).getName( ) );
				}
			}
			catch ( LinkedDataModelException e )
			{
				throw DataException.wrap( e );
			}
		}

		tqd.addFilters( aclFilters );
	}

	private static ITabularQuery createSubQuery(
			ISubqueryDefinition subQuery,
			IQueryElementProvider queryElementProvider,
			Map<String,IAliasColumnDefinition> categoryToAliasColumnMap,
			Map<String,IScriptExpression> categoryToComputedColumnMap,
			Map<String, IntSet> aclSelection,
			IBaseQueryResults outerResults, 
			LinkedDataValueFetcher parentValueFetcher,
			Map<String, Scriptable> scopeMap) throws DataException
	{
		// Parent column bindings are mapped on the subquery definition before translation. The
		// subquery is then built with parentValueFetcher as its parent, and its query ID is set to
		// the subquery name.
		PreparedQueryUtil.mappingParentColumnBinding( subQuery );

		ITabularQuery query = createQuery( subQuery,
				queryElementProvider,
				categoryToAliasColumnMap,
				categoryToComputedColumnMap,
				aclSelection,
				outerResults,
				parentValueFetcher,
				true,
				scopeMap );
		query.setQueryId( subQuery.getName() );
		
		return query;
	}
}
