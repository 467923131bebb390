/*
 * Builds a MultiDimensionalQuery from a cube query definition. createQuery gathers the query's own
 * bindings plus those added by its cube operations into one list, then populateEdge uses up the
 * level bindings of the column edge (x) and then the row edge (y), adding edge columns or
 * aggregations and drill tuples. The bindings left over become output columns or aggregations, and
 * filters and sorts are adapted. The ACL row selections are added last as filters. Order matters
 * because getBindingByName removes each matched binding from the shared list, so the measure loop
 * sees only bindings not already used as levels.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.mdquery.IMultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.DrillFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IDrillFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.MultiDimensionalQuery;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IQueryElementProvider;
import com.obvivio.birt.data.linkeddatamodel.impl.SelectorFilterDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnMetaCreationUtil;
import com.obvivio.birt.data.linkeddatamodel.service.ILinkedDataModelValueGetter;
import com.obvivio.birt.data.linkeddatamodel.service.LinkedDataValueFetcher;
import com.obvivio.birt.data.linkeddatamodel.service.QueryAdaptUtil;

import it.uniroma3.mat.extendedset.intset.IntSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDrillFilter;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class MultiDimensionalQueryCreator
{
	public static final String SECURITY_RULE_NAME = "securityruleconversion";
	/**
	 * Returns the finished query; a LinkedDataModelException raised anywhere while building it is
	 * rethrown wrapped in a DataException.
	 */
	public static IMultiDimensionalQuery createQuery(
			ICubeQueryDefinition xtabQuery,
			IQueryElementProvider queryElementProvider,
			Map<String, IAliasColumnDefinition> categoryToAliasColumnMap,
			Map<String, IScriptExpression> categoryToComputedColumn,
			Map<String,IntSet> aclSelection,
			IBaseQueryResults outerResults,
			Context context,
			LinkedDataValueFetcher valueFetcher, boolean isSubQuery, 
			Map<String,Scriptable> scopeMap) throws DataException
	{
		try
		{
			// One resolver serves the edges, the measures and the filter and sort adapter, so
			// every part turns a binding name into a getter the same way.
			ColumnMetaCreationUtil valueGetterCreator = new ColumnMetaCreationUtil( xtabQuery,
					queryElementProvider,
					categoryToAliasColumnMap,
					categoryToComputedColumn,
					outerResults,
					context,
					scopeMap );
			// A separate list is needed because getBindingByName removes entries from it; the list
			// returned by the query definition is not changed.
			List<IBinding> allBindings = new ArrayList<IBinding>( );
			allBindings.addAll( xtabQuery.getBindings( ) );
			List<IColumnMeta> xColumns = new ArrayList<IColumnMeta>( );
			List<IColumnMeta> yColumns = new ArrayList<IColumnMeta>( );
			List<IAggregationDefinition> aggrs = new ArrayList<IAggregationDefinition>( );
			List<IColumnMeta> outputColumns = new ArrayList<IColumnMeta>( );
			IDrillFilterDefinition xdrills = new DrillFilterDefinition( );
			IDrillFilterDefinition ydrills = new DrillFilterDefinition( );
			// Bindings from cube operations are appended after the query's own, so when both use a
			// level's name, the query's own binding is matched first.
			for( int i = 0; i < xtabQuery.getCubeOperations( ).length; i++ )
			{
				IBinding[] bindings = xtabQuery.getCubeOperations( )[i].getNewBindings( );
				for( int j = 0; j < bindings.length; j++ )
				{
					allBindings.add( bindings[j] );
				}

			}

			// populate x edge
			int xMirrorStarting = populateEdge( xtabQuery.getEdge( ICubeQueryDefinition.COLUMN_EDGE ),
					allBindings,
					valueGetterCreator,
					valueFetcher,
					xColumns,
					aggrs,
					xdrills );

			// populate y edge
			int yMirrorStarting = populateEdge( xtabQuery.getEdge( ICubeQueryDefinition.ROW_EDGE ),
					allBindings,
					valueGetterCreator,
					valueFetcher,
					yColumns,
					aggrs,
					ydrills );

			// Measure
			for ( IBinding b : allBindings )
			{
				// Every remaining binding is registered with the fetcher; a getter with neither a
				// column meta nor an aggregation is registered but adds nothing to the query.
				ILinkedDataModelValueGetter g = valueGetterCreator.getBindingValueGetter( b.getBindingName( ) );
				valueFetcher.addValueGetter( b.getBindingName( ), g );

				if ( g.getColumnMeta( ) != null )
				{
					outputColumns.add( g.getColumnMeta( ) );
				}
				else if ( g.getAggregationDefinition( ) != null )
				{
					aggrs.add( g.getAggregationDefinition( ) );
				}
			}

			// sorts and filters
			QueryAdaptUtil adapter = QueryAdaptUtil.newInstance( valueGetterCreator );
			// Runs after both edges are populated, so the x and y column lists passed in are
			// complete.
			adapter.adaptCubeFilters( xtabQuery.getFilters( ), xColumns, yColumns );
			adapter.adaptCubeSorts( xtabQuery.getSorts( ) );
			
			MultiDimensionalQuery query = new MultiDimensionalQuery( null,
					queryElementProvider.getLinks( ),
					xColumns,
					yColumns,
					aggrs,
					outputColumns );
			// Each edge gets -1 when it has no mirrored starting level or is absent.
			query.getXEdge( ).setMirrorStartGroup( xMirrorStarting );
			query.getYEdge( ).setMirrorStartGroup( yMirrorStarting );
			query.addFilters( adapter.getFilters( ) );
			query.addSorts( adapter.getSorts( ) );

			// A drill filter is set only when at least one tuple was collected, so an edge with no
			// drill keeps no drill filter.
			if ( !xdrills.getTuple( )
					.isEmpty( ) )
			{
				query.getXEdge( )
						.setDrillFilter( xdrills );
			}
			if ( !ydrills.getTuple( )
					.isEmpty( ) )
			{
				query.getYEdge( ).setDrillFilter( ydrills );
			}

			//Pouplate ACL filters
			populateACLSelectionFilters(aclSelection,query);
			
			return query;
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}

	}

	private static int populateEdge(
			IEdgeDefinition edge,
			List<IBinding> allBindings,
			ColumnMetaCreationUtil valueGetterCreator,
			LinkedDataValueFetcher valueFetcher,
			List<IColumnMeta> edgeColumns,
			List<IAggregationDefinition> aggrs,
			IDrillFilterDefinition drills ) throws DataException
	{
		// Stays -1 unless a level equals the mirror starting level; otherwise it becomes that
		// level's position counted across all dimensions of the edge. Example: dimension A with
		// levels L1 and L2, then dimension B with level L3, mirrored from L3, gives 2.
		int mirrorStarting = -1;
		if ( edge != null )
		{
			ILevelDefinition mirrorStartLevel = null;
			if ( edge.getMirroredDefinition( ) != null )
			{
				mirrorStartLevel = edge.getMirroredDefinition( )
						.getMirrorStartingLevel( );
			}
			int levelCount = 0;
			for ( IDimensionDefinition dim : edge.getDimensions( ) )
			{
				// TODO always use the first hierarchy?
				for ( ILevelDefinition level : dim.getHierarchy( )
						.get( 0 ).getLevels( ) )
				{
					// Throws a DataException when no binding has the level's name.
					IBinding b = getBindingByName( level.getName( ),
							allBindings );
					ILinkedDataModelValueGetter g = valueGetterCreator.getBindingValueGetter( b.getBindingName( ) );
					valueFetcher.addValueGetter( b.getBindingName( ), g );

					if ( g.getColumnMeta( ) != null )
					{
						edgeColumns.add( g.getColumnMeta( ) );
					}
					else
					{
						// Levels without a column meta are added as aggregations and not as edge
						// columns.
						aggrs.add( g.getAggregationDefinition( ) );
					}

					// set mirror starting group
					if ( level.equals( mirrorStartLevel ) )
					{
						mirrorStarting = levelCount;
					}
					levelCount++;
				}
			}

			// drills
			for ( IEdgeDrillFilter drillFilter : edge.getDrillFilter( ) )
			{
				// The drill tuple is copied into a new list before its values are converted.
				List<Object[]> tuple = new ArrayList<Object[]>( drillFilter.getTuple( ) );
				try
				{
					// Conversion uses the edge columns collected so far, so it runs only after
					// every level of this edge has been added.
					drills.addTuple( adjustDrillTupleType( tuple, edgeColumns ) );
				}
				catch ( LinkedDataModelException e )
				{
					throw DataException.wrap( e );
				}
			}
		}
		return mirrorStarting;
	}
	
	/**
	 * Adjust drill tuple types according to corresponding column type
	 */
	private static List<Object[]> adjustDrillTupleType(
			List<Object[]> tuple, List<IColumnMeta> edgeColumns ) throws DataException
	{
		try
		{
			// Entry i of the tuple is converted with the data type of edge column i, so the tuple
			// must have no more entries than the edge has columns. Example: entry 0 holding the
			// string "5", with column 0 of integer type, becomes the integer 5.
			List<Object[]> result = new ArrayList<Object[]>( );
			for ( int i = 0; i < tuple.size( ); i++ )
			{
				// assume tuple and edgeColumns are aligned
				int type = edgeColumns.get( i ).getDataType( );
				Object[] candidate = tuple.get( i );
				Object[] temp = new Object[candidate.length];

				for ( int j = 0; j < candidate.length; j++ )
				{
					// Each value in an entry is converted separately; a BirtException from a
					// failed conversion is rethrown as a DataException.
					temp[j] = DataTypeUtil.convert( candidate[j], type );
				}
				result.add( temp );
			}
			return result;
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	private static IBinding getBindingByName( String name,
			List<IBinding> allBindings ) throws DataException
	{
		// Linear search for the first exact name match; the match is removed so no later level or
		// measure can use the same binding again.
		for ( int i = 0; i < allBindings.size( ); i++ )
		{
			IBinding binding = allBindings.get( i );
			if ( name.equals( binding.getBindingName( ) ) )
			{
				allBindings.remove( i );
				return binding;
			}
		}
		throw new DataException( "Cannot find binding with name: " + name );
	}
	
	@SuppressWarnings({
		"unchecked", "rawtypes"
	})
	private static void populateACLSelectionFilters(Map<String,IntSet> aclSelection, MultiDimensionalQuery mdQuery) throws DataException
	{
		// A null selection map means no ACL filters are added.
		if(aclSelection == null)
			return;
		HashMap<String,IntSet> unUsed = new HashMap<String,IntSet>(aclSelection);
		List<IFilterDefinition> aclFilters = new ArrayList<IFilterDefinition>();
		try
		{
			// X edge group columns are visited first, then Y edge columns, then aggregations.
			// Since a data set's entry is removed after its first filter, the first column found
			// from that data set carries its filter.
			for(IColumnMeta c : mdQuery.getXEdge().getGroupColumns( ))
			{
				populateACLFilterInColumns(aclSelection, c, aclFilters);
			}
			
			for(IColumnMeta c : mdQuery.getYEdge().getGroupColumns( ))
			{
				populateACLFilterInColumns(aclSelection, c, aclFilters);
			}
			
			for(IAggregationDefinition a:mdQuery.getAggregations( ))
			{
				populateACLFilterInAggregations(aclSelection, a, aclFilters);
			}
			
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
		// Filters are added only after all columns and aggregations have been walked, so a failure
		// part way adds none.
		mdQuery.addFilters( aclFilters );
	}
	
	private static void populateACLFilterInColumns(Map<String, IntSet> aclSelection, IColumnMeta column, List<IFilterDefinition> aclFilters) throws DataException
	{
		// Returns at once once the map is empty, either from the start or after every data set's
		// entry has been used.
		if( aclSelection.size( ) == 0 )
			return;
		try
		{
			// A plain column from a data set gets an IN_INDEX filter over that data set's row ids,
			// and the entry is then removed from the map passed in, so each data set gets at most
			// one filter.
			if(column.getDataSet( )!=null && column.getDecorateType( ) == IColumnMeta.ColumnDecorator.NONE)
			{
				IntSet rowIds = aclSelection.get(column.getDataSet( ).getName());
				if(rowIds == null)
					return;
				aclFilters.add(new SelectorFilterDefinition(column,IFilterDefinition.FilterFunction.IN_INDEX,new Object[]{rowIds}));
				aclSelection.remove( column.getDataSet( ).getName());
			}
			else if(column.getDataSet( ) == null && column.getDecorateType( ) == IColumnMeta.ColumnDecorator.FORMULA)
			{
				// A formula column with no data set gets no filter of its own; the columns and
				// aggregations its formula refers to are checked instead.
				for(IColumnMeta c : ((ColumnMeta)column).getFormula( ).getReferredColumn( ))
				{
					populateACLFilterInColumns(aclSelection, c, aclFilters);
				}
				for(IAggregationDefinition a : ((ColumnMeta)column).getFormula( ).getReferredAggregation( ))
				{
					populateACLFilterInAggregations(aclSelection, a, aclFilters);
				}
			}
			
		}
		catch ( LinkedDataModelException e )
		{
			throw DataException.wrap( e );
		}
	}
	
	private static void populateACLFilterInAggregations(Map<String, IntSet> aclSelection, IAggregationDefinition a,List<IFilterDefinition> aclFilters) throws DataException
	{
		if( aclSelection.size( ) == 0 )
			return;
		// Follows both the target column and any nested target aggregation, so a chain of
		// aggregations is walked down to the columns under it.
		if(a.getTargetColumn( )!= null)
			populateACLFilterInColumns(aclSelection,a.getTargetColumn(),aclFilters);
		if(a.getTargetAggregation( )!=null)
			populateACLFilterInAggregations(aclSelection,a.getTargetAggregation(),aclFilters);
		
	}
	
}
