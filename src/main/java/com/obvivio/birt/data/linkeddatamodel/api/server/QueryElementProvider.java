package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.obvivio.birt.data.linkeddatamodel.api.query.JoinDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.ColumnLoaderCreator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;

/**
 * The part of a linked data model a query reads: the data sets of its columns, and the links
 * on the paths that join them. Column values are loaded on first use.
 */
public class QueryElementProvider implements IQueryElementProvider
{

	private Map<String, ModelDataSet> dataSets = new HashMap<String, ModelDataSet>( );
	private List<ILinkDefinition> links = new ArrayList<ILinkDefinition>( );
	private ColumnLoaderCreator loader;
	private boolean keepColumns;

	/**
	 * @param loader
	 *            null where nothing is loaded, as in presentation, when results are read back
	 * @param presentationMode
	 *            whether the query reads stored results rather than the data mart
	 * @param useOneTime
	 *            whether the data mart serves this query only, so loaded columns are not kept
	 */
	public QueryElementProvider( ILinkedDataModelDefinition model,
			Set<IAliasColumnDefinition> usedColumns, ColumnLoaderCreator loader,
			boolean presentationMode, boolean useOneTime ) throws LinkedDataModelException
	{
		// In presentation the loader is dropped, so every getColumn without a cached value throws.
		this.loader = presentationMode ? null : loader;
		this.keepColumns = !useOneTime;
		// Data sets are keyed by alias name; a later alias with the same name replaces an earlier
		// one.
		for ( IAliasDataSetDefinition dataSet : model.getDataSets( ) )
			dataSets.put( dataSet.getName( ), new ModelDataSet( dataSet ) );
		Set<String> used = new LinkedHashSet<String>( );
		for ( IAliasColumnDefinition column : usedColumns )
		{
			// Columns without a data set add nothing to the used set.
			if ( column.getDataSet( ) != null )
				used.add( column.getDataSet( ).getName( ) );
		}
		// The links must be found here, because getLinks only turns the kept links into joins.
		linkUsedDataSets( model.getLinks( ), used );
	}

	/**
	 * Keeps the links on the shortest paths from the first used data set to each other one.
	 */
	private void linkUsedDataSets( List<ILinkDefinition> modelLinks, Set<String> used )
	{
		// With no used data set no link is kept.
		if ( used.isEmpty( ) )
			return;
		Map<String, ILinkDefinition> reachedBy = new HashMap<String, ILinkDefinition>( );
		List<String> queue = new ArrayList<String>( );
		// The first used data set, in the order of the given columns, is the root, so which links
		// are kept can depend on that order.
		queue.add( used.iterator( ).next( ) );
		reachedBy.put( queue.get( 0 ), null );
		// Breadth-first search over the links, so each data set is reached by a path with the
		// fewest links; a data set already reached is never re-entered.
		for ( int i = 0; i < queue.size( ); i++ )
		{
			for ( ILinkDefinition link : modelLinks )
			{
				String other = otherSide( link, queue.get( i ) );
				if ( other != null && !reachedBy.containsKey( other ) )
				{
					reachedBy.put( other, link );
					queue.add( other );
				}
			}
		}
		// A linked set, so a link shared by several paths is kept once, in first-seen order.
		Set<ILinkDefinition> kept = new LinkedHashSet<ILinkDefinition>( );
		for ( String dataSet : used )
		{
			// Walks back from each used data set to the root by the link that first reached it.
			// Example: links A-B and B-C with A and C used keeps B-C, then A-B. The root and data
			// sets the search never reached contribute nothing.
			for ( String at = dataSet; reachedBy.get( at ) != null; at = otherSide( reachedBy.get( at ), at ) )
				kept.add( reachedBy.get( at ) );
		}
		links.addAll( kept );
	}

	/**
	 * Null where the link does not touch the data set. A link whose two sides are the same data
	 * set returns that data set, which is already reached.
	 */
	private static String otherSide( ILinkDefinition link, String dataSet )
	{
		if ( link.getLeftColumn( ).getDataSet( ).getName( ).equals( dataSet ) )
			return link.getRightColumn( ).getDataSet( ).getName( );
		if ( link.getRightColumn( ).getDataSet( ).getName( ).equals( dataSet ) )
			return link.getLeftColumn( ).getDataSet( ).getName( );
		return null;
	}

	public IColumnMeta createColumnMeta( IAliasColumnDefinition column, ColumnDecorator decorator )
			throws LinkedDataModelException
	{
		ModelDataSet dataSet = dataSets.get( column.getDataSet( ).getName( ) );
		if ( dataSet == null )
			throw new LinkedDataModelException( "The model has no data set " + column.getDataSet( ).getName( ) + "." );
		// getColumn finds the stored column name through this map, so a meta must be created
		// before that column's values are read.
		dataSet.columns.put( column.getName( ), column.getOriginal( ).getName( ) );
		// Relies on YEAR and every decorator after it being time parts, whose values are integers.
		boolean timePart = decorator != null && decorator.ordinal( ) >= ColumnDecorator.YEAR.ordinal( );
		// Position -1, and no decorator means the column itself.
		return new ColumnMeta( dataSet,
				column.getName( ),
				timePart ? DataType.INTEGER_TYPE : column.getOriginal( ).getDataType( ),
				-1,
				decorator == null ? ColumnDecorator.NONE : decorator );
	}

	public List<JoinDefinition> getLinks( ) throws LinkedDataModelException
	{
		List<JoinDefinition> joins = new ArrayList<JoinDefinition>( );
		// Creating the join metas also registers both link columns for loading; a link to a data
		// set missing from the model throws.
		for ( ILinkDefinition link : links )
			joins.add( new JoinDefinition( createColumnMeta( link.getLeftColumn( ), null ),
					createColumnMeta( link.getRightColumn( ), null ),
					link.getJoinType( ) ) );
		return joins;
	}

	/**
	 * An alias data set of the model, whose column values are loaded from its stored data set.
	 */
	public class ModelDataSet implements IDataSet
	{

		private IAliasDataSetDefinition definition;
		/** The stored column of each alias column */
		private Map<String, String> columns = new HashMap<String, String>( );
		private Map<String, Object[]> values = new HashMap<String, Object[]>( );

		ModelDataSet( IAliasDataSetDefinition definition )
		{
			this.definition = definition;
		}

		public String getName( )
		{
			return definition.getName( );
		}

		/**
		 * @return the values of an alias column, one per stored row
		 */
		public Object[] getColumn( String aliasColumnName ) throws LinkedDataModelException
		{
			// Cached values are returned before the loader is consulted.
			Object[] column = values.get( aliasColumnName );
			if ( column != null )
				return column;
			if ( loader == null )
				throw new LinkedDataModelException( "No data is read in presentation: " + getName( ) + "." + aliasColumnName );
			column = loader.load( definition.getOriginal( ).getName( ), columns.get( aliasColumnName ) );
			// Where the data mart serves one query only, values are not kept and each call loads
			// the column again.
			if ( keepColumns )
				values.put( aliasColumnName, column );
			return column;
		}
	}
}
