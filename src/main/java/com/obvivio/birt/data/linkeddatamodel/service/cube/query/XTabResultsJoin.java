/*
 * All joining happens during construction. It takes the row-edge and column-edge level bindings as
 * join keys, sorts the remaining bindings into calculated ones plus the dataset columns they
 * reference, and walks the cube cursor to store each cell's key values and calculated values as a
 * leaf in a tree of nested maps. It then builds fact table metadata in row order and runs an
 * XTabResultsPopulator, given this object, to its end; pushJoinRow attaches dataset rows only to
 * leaves the cursor already created. next flattens the tree once and returns rows holder by
 * holder.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.query;

import com.obvivio.birt.data.api.service.navigate.ITableMetadata;
import com.obvivio.birt.data.impl.service.navigate.cube.ColumnMeta;
import com.obvivio.birt.data.impl.service.navigate.cube.FactTableMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.olap.OLAPException;
import javax.olap.cursor.EdgeCursor;

import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.expression.ExpressionCompilerUtil;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;

/**
 * Joins the cube cursor results with rows of directly used dataset columns.
 * The join keys are the edges' level bindings. Aggregate and calculated
 * binding values are taken from the cursor and kept with each join key.
 * Resulting rows are laid out as
 * [edge level bindings ...] [aggregate bindings ...] [directly used dataset columns ...]
 */
public class XTabResultsJoin
{

    /**
     * One leaf of the key tree: the key path, the cursor's calculated values, and any dataset rows
     * attached for that key.
     */
    private class ValueHolder
    {

        /**
         * Read position in colValues; -1 means no row has been produced yet.
         */
        int index = -1;

        Object[] joinKeys = null;
        List<Object[]> colValues = new ArrayList<Object[]>( );
        Object[] aggrValues = null;
    	/**
		 * push actual row for a given JoinKeys
		 */
		void addRow( Object[] joinKeys, Object[] values )
		{
			this.joinKeys = joinKeys;
			colValues.add( values );
		}

		/**
		 * True while an attached row is unread; with 2 rows, index 0 gives true and index 1 gives
		 * false.
		 */
		boolean hasNext( )
		{
			if ( index < colValues.size( ) - 1 )
			{
				return true;
			}
			return false;
		}

		Object[] getNextRow( )
		{
			index++;
			// Row width is join keys + aggregates + direct-ref columns; e.g. 2 levels, 3
			// aggregates and 1 column give a 6-slot row.
			Object[] row = new Object[joinColumns.size( )
					+ aggrBindings.size( ) + indirectRefColumns.size( )];
			int destOffset = 0;
			try
			{
				// joinKeys is reset to the full tree path before navigation, and aggrValues is set
				// when the holder is created.
				System.arraycopy( joinKeys, 0, row, destOffset, joinKeys.length );
				destOffset += joinKeys.length;
				System.arraycopy( aggrValues, 0, row, destOffset, aggrValues.length );
				destOffset += aggrValues.length;
				// A holder with no dataset rows still yields one row on its first read, with the
				// dataset column slots left null, so every cube cell appears in the output.
				if ( index < colValues.size( ) )
				{
					System.arraycopy( colValues.get( index ),
							0,
							row,
							destOffset,
							colValues.get( index ).length );
				}
			}
			catch ( ArrayIndexOutOfBoundsException e )
			{
				// Prints the trace and rethrows the same exception unchanged.
				e.printStackTrace( );
				throw e;
			}
			return row;
		}
	}

    private ICubeCursor cubeCursor;

    private ICubeQueryDefinition cubeQuery;
    // join keys
    private LinkedHashMap<Object, Object> candidateKeys;

    /**
     * Names of dataset columns referenced by calculated bindings, kept in first-seen order without
     * duplicates; they fill the tail of each row.
     */
    private List<String> indirectRefColumns;

    /**
     * Names of aggregate bindings and of non-key bindings, read from the cursor per cell;
     * aggrDataTypes holds their types at the same positions.
     */
    private List<String> aggrBindings;

    private List<Integer> aggrDataTypes;

    private List<IBinding> joinColumns; // edge level bindings

    private List<ValueHolder> values;

    /**
     * Position in values; -1 means the tree has not yet been flattened.
     */
    private int index = -1;

    private XTabResultsPopulator joinPopulator;

    private FactTableMetadata tableMeta;
    
    public XTabResultsJoin( ICubeCursor cubeCursor,
			ICubeQueryDefinition cubeQuery, Map<String, Integer> datatypes,
			DataEngineSession dataEngineSession, Map<?, ?> appContext )
			throws DataException
    {
        this.cubeCursor = cubeCursor;
        this.cubeQuery = cubeQuery;
        init( datatypes, dataEngineSession, cubeQuery, appContext );
    }
    

	private void init( Map<String, Integer> datatypes,
			DataEngineSession dataEngineSession, ICubeQueryDefinition cubeQuery,
			Map<?, ?> appContext ) throws DataException
	{
        List<IBinding> bindings = new ArrayList<IBinding>( );
        
        // Copies the query's bindings into a typed list for classification.
        bindings.addAll(( cubeQuery.getBindings() ));
        
        indirectRefColumns = new ArrayList<String>( );
        aggrBindings = new ArrayList<String>( );
        aggrDataTypes = new ArrayList<Integer>( );
        // Gets the edge level bindings used as join keys
        populateJoinKeys();
        // Must follow populateJoinKeys, since isJoinKey checks joinColumns to tell keys from
        // calculated bindings.
        populateBindings( bindings, indirectRefColumns, aggrBindings, aggrDataTypes );
        // Needs both lists above so each cursor cell can be read into key values and calculated
        // values.
        populateJoinKeyValues( joinColumns, aggrBindings);
        //populate metadatatable
        populateFacttableMetadata( datatypes, cubeQuery.getName());
        //populate join for cube and optimized datasets.
        populateJoin( datatypes, dataEngineSession, appContext, cubeQuery );
    }

    private void populateFacttableMetadata( Map<String, Integer> datatypes, String name) throws DataException
    {
        List<ColumnMeta> columns = new ArrayList<ColumnMeta>();
        for( IBinding c : joinColumns )
        {
            columns.add( new ColumnMeta( c.getBindingName(), c.getDataType() ) );
        }
        for( int i = 0; i < aggrBindings.size(); i++ )
        {
            columns.add( new ColumnMeta( aggrBindings.get( i ), aggrDataTypes.get( i ) ) );
        }
        for( String c : indirectRefColumns )
        {
            columns.add( new ColumnMeta( c + "@Cube", datatypes.get( c )) );
        }
        tableMeta = new FactTableMetadata( name, columns );
    }


    private void populateJoin( Map<String, Integer> datatypes, DataEngineSession dataEngineSession,
            Map<?, ?> appContext, ICubeQueryDefinition cubeQuery ) throws DataException
    {
        // join will be done in the constructor
        joinPopulator = new XTabResultsPopulator( this, datatypes, dataEngineSession, appContext, cubeQuery );
		// The empty loop only advances the populator until it reports no more rows, then it is
		// closed.
		while ( joinPopulator.next( ) )
		{
        }
        joinPopulator.close();
    }


    private void populateBindings( List<IBinding> all, List<String> directRefColumns,
            List<String> calculateBindings, List<Integer> calculateDataTypes ) throws DataException
    {
        for ( IBinding binding : all )
        {
            // Aggregate bindings are calculated values whatever their name, and both the main
            // expression and the arguments are scanned for dataset columns.
            if ( binding.getAggrFunction() != null )
            {
                // aggregate columns
                calculateBindings.add( binding.getBindingName() );
                calculateDataTypes.add( binding.getDataType() );
                // if the aggregate references a dataset column
                // the dataset column needs to be joined
                if (binding.getExpression() != null)
                {
	                List<String> columns = getDirectRefColumns(binding.getExpression());
	                for( String col : columns)
	                {
	                    if(!directRefColumns.contains( col ))
	                    {
	                        directRefColumns.add( col );
	                    }
	                }
                }
                for(IBaseExpression expr : (List<IBaseExpression>) binding.getArguments())
                {
                	List<String> columns = getDirectRefColumns(expr);
	                for( String col : columns)
	                {
	                    if(!directRefColumns.contains( col ))
	                    {
	                        directRefColumns.add( col );
	                    }
	                }
                }
            }
            else if ( !isJoinKey( binding.getBindingName() ) )
            {
                // directly referenced binding which is not join key
                calculateBindings.add( binding.getBindingName() );
                calculateDataTypes.add( binding.getDataType() );
                if (binding.getExpression() != null)
                {
	                List<String> columns = getDirectRefColumns(binding.getExpression());
	                for( String col : columns)
	                {
	                    if(!directRefColumns.contains( col ))
	                    {
	                        directRefColumns.add( col );
	                    }
	                }
                }
                for(IBaseExpression expr : (List<IBaseExpression>) binding.getArguments())
                {
                	for( String col : getDirectRefColumns(expr))
                	{
                	    if(!directRefColumns.contains( col ))
                	    {
                	        directRefColumns.add( col );
                	    }
                	}
                }
            }

        }
    }


    /**
     * Matches by binding name with a linear scan over joinColumns.
     */
    private boolean isJoinKey( String binding ) throws DataException
    {
        for(IBinding b : joinColumns )
        {
            if(b.getBindingName().equals(binding))
            {
                return true;
            }
        }
        return false;
    }

    private List<String> getDirectRefColumns( IBaseExpression expression ) throws DataException
    {
		return ExpressionCompilerUtil.extractDataSetColumnExpression( expression );
    }
    
    /**
     * Returns the first binding whose name equals the given name, or null when none does.
     */
    private IBinding getBindingByName(String name) throws DataException
    {
        for( IBinding b : (List<IBinding>) cubeQuery.getBindings() )
        {
            if(b.getBindingName().equals(name))
            {
            	return b;
            }
        }
        return null;
    }


    private void populateJoinKeys( ) throws DataException
    {
        // join keys includes keys from row edge and column edge
    	joinColumns = new ArrayList<IBinding>( );
		// Row-edge levels come first and column-edge levels second; this order fixes the key array
		// order and the leading slots of every row.
		if ( cubeQuery.getEdge( ICubeQueryDefinition.ROW_EDGE ) != null )
        {
			IEdgeDefinition edge = cubeQuery.getEdge( ICubeQueryDefinition.ROW_EDGE );
			for ( IDimensionDefinition dim : edge.getDimensions( ) )
            {
            	for ( IHierarchyDefinition hier : dim.getHierarchy( ) )
            	{
	                for ( ILevelDefinition lv : hier.getLevels( ) )
	                {
						joinColumns.add( getBindingByName( lv.getName( ) ) );
                    }
                }
            }
        }
		if ( cubeQuery.getEdge( ICubeQueryDefinition.COLUMN_EDGE ) != null )
        {
			IEdgeDefinition edge = cubeQuery.getEdge( ICubeQueryDefinition.COLUMN_EDGE );
			for ( IDimensionDefinition dim : edge.getDimensions( ) )
            {
            	for ( IHierarchyDefinition hier : dim.getHierarchy( ) )
            	{
	                for ( ILevelDefinition lv : hier.getLevels( ) )
	                {
						joinColumns.add( getBindingByName( lv.getName( ) ) );
                    }
                }
            }
        }
    }

    /*
     * Collects the join key and aggregation values for every cursor position
     * of the edges
     */
    private void populateJoinKeyValues( List<IBinding> joinKeys, List<String> bindingColumns) throws DataException
    {
        candidateKeys = new LinkedHashMap<>();
        try
        {
            EdgeCursor edge1 = null;
            if ( cubeCursor.getOrdinateEdge().size() > 0 )
            {
                edge1 = (EdgeCursor) cubeCursor.getOrdinateEdge().get( 0 );

            }
            EdgeCursor edge2 = null;
            if ( cubeCursor.getOrdinateEdge().size() > 1 )
            {
                edge2 = (EdgeCursor) cubeCursor.getOrdinateEdge().get( 1 );
            }
            // With no edges the tree stays empty and next returns null at once.
            if ( edge1 == null && edge2 == null )
            {
                return;
            }
            // Both edges are walked as nested loops, column edge outer; 3 row positions and 2
            // column positions give 6 cells.
            if ( edge1 != null && edge2 != null )
            {
                edge2.beforeFirst();
                while ( edge2.next() )
                {
                    edge1.beforeFirst();
                    while ( edge1.next() )
                    {
                        populateJoinUtil( joinKeys, bindingColumns );
                    }
                }
            }
            else
            {

                EdgeCursor edge = edge1;
				if ( edge == null )
				{
					edge = edge2;
				}
                edge.beforeFirst();
                while ( edge.next() )
                {
                    populateJoinUtil( joinKeys, bindingColumns );
                }
            }
        }
        catch ( OLAPException e )
        {
            throw new DataException( e.getLocalizedMessage(), e );
        }
    }


    /*
     * Picks up join key and aggregation values from cursor
     */
    private void populateJoinUtil( List<IBinding> joinKeys, List<String> noneDirectRefBindings )
            throws DataException
    {
        // Values are read at the cursor's current position, which the edge loops set before each
        // call.
        Object[] levelValues = new Object[joinKeys.size()];
        Object[] aggrValues = new Object[noneDirectRefBindings.size()];
        for ( int i = 0; i < joinKeys.size(); i++ )
        {
            levelValues[i] = cubeCursor.getObject( joinKeys.get( i ).getBindingName() );
        }
        for ( int i = 0; i < noneDirectRefBindings.size(); i++ )
        {
            aggrValues[i] = cubeCursor.getObject( noneDirectRefBindings.get( i ) );
        }
        pushCalculatedValue( levelValues, aggrValues );
    }


    /**
     * A holder is stored under the last key, replacing any earlier holder with the same key path.
     */
    private void pushCalculatedValue( Object[] keys, Object[] bindingValues )
    {
        HashMap<Object, Object> currentKey = getJoinLevel( keys );
        //for the last level, the value object is ValueHolder
        ValueHolder vh = new ValueHolder();
        vh.aggrValues = bindingValues;
        currentKey.put( keys[keys.length - 1], vh );
    }


    /**
     * Walks all keys but the last, creating missing levels as insertion-ordered maps; keys [2020,
     * "Q1", "Jan"] descend through 2020 and "Q1" and return the map in which "Jan" is the leaf
     * key.
     */
    private HashMap<Object, Object> getJoinLevel( Object[] keys )
    {
        HashMap<Object, Object> currentKey = candidateKeys;
        for ( int i = 0; i < keys.length - 1; i++ )
        {
            HashMap<Object, Object> candidate = (HashMap<Object, Object>) currentKey.get( keys[i] );
            if ( candidate == null )
            {
                candidate = new LinkedHashMap<Object, Object>();
                currentKey.put( keys[i], candidate );

            }
            currentKey = candidate;
        }
        return currentKey;
    }


    public List<IBinding> getJoinColumns( )
    {
        return joinColumns;
    }

    /**
     * Rows whose key path has no holder are dropped; intermediate maps may still be created, but
     * empty maps yield no rows when flattened.
     */
    public void pushJoinRow( Object[] joinKeys, Object[] values )
    {
        HashMap<Object, Object> currentLevel = getJoinLevel( joinKeys );
        ValueHolder holder = ((ValueHolder) currentLevel.get( joinKeys[joinKeys.length - 1] ));
        if(holder != null)
        {
        	holder.addRow( joinKeys, values );
        }
    }

	/**
	 * linearize the tree
	 */
	private void prepare4Navigation( )
	{
		values = new ArrayList<ValueHolder>( );
		List<Object> levels = new ArrayList<Object>( );
		// Depth-first traversal of insertion-ordered maps, so holders follow the cursor's cell
		// order.
		goThruEntryIterator( this.candidateKeys.entrySet( ).iterator( ), levels );
	}

	private void goThruEntryIterator( Iterator<Map.Entry<Object, Object>> it,
			List<Object> path )
	{
		while ( it.hasNext( ) )
		{
            Map.Entry<Object, Object> entry = it.next();
            Object value = entry.getValue();
			// Nested maps are inner levels and anything else is a leaf holder.
			if ( value instanceof Map )
			{
				path.add( entry.getKey( ) );
				goThruEntryIterator( ( (Map<Object, Object>) entry.getValue( ) ).entrySet( ).iterator( ),
						path );
				path.remove( path.size( ) - 1 );
			}
			else
			{
				path.add( entry.getKey( ) );
				ValueHolder holder = (ValueHolder) value;
				values.add( holder );
				// Each holder receives its own copy of the current path as its key values.
				holder.joinKeys = path.toArray( );
				path.remove( path.size( ) - 1 );
            }
        }
    }

	public Object[] next( )
	{
		// The tree is flattened only on the first call.
		if ( index == -1 )
		{
			prepare4Navigation( );
			index++;
        }

        if(index >= values.size())
        {
            return null;
        }
        
        Object[] row = null;
        // A holder's first read always yields a row; after that, exhausted holders pass to the
        // next one. Holders with 2 rows and 0 rows give A1, A2, B with null column slots, then
        // null.
        if ( values.get( index ).hasNext( ) || values.get( index ).index == -1 )
        {
            row = values.get( index ).getNextRow( );
        }
        else
        {
            index++;
            if(index >= values.size())
            {
                return null;
            }
            row = values.get( index ).getNextRow( );
        }
        return row;
    }

    /**
     * Returns the dataset column names that form the tail of each row.
     */
    public List<String> getNoneDirectRefs()
    {
        return indirectRefColumns;
    }

    public ITableMetadata getFactTableMetadata()
    {
        return tableMeta;
    }


	public ICubeQueryDefinition getCubeQueryDefn( )
	{
		return cubeQuery;
	}
}
