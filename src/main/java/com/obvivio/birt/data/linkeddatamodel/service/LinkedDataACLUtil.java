/*
 * Works out which linked data model columns and rows the current user may read, and checks table
 * and cube queries against that. The constructor loads the user's ACL names and decides whether
 * ACL applies. If it does, the constructor calls populateACL once for each data set in the linked
 * model, and each call reads that data set's security stream from the data mart document.
 * populateACL adds accessible category column names to one shared set, may clear the data set
 * access flag, and stores row id sets keyed by alias. The containsInaccessibleColumn overloads
 * walk a query's bindings, filters, sorts, groups and subqueries, and return true at the first
 * data set row reference whose column is outside that set. When the set was never built, no column
 * counts as inaccessible.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasColumnDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.server.IAliasDataSetDefinition;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import it.uniroma3.mat.extendedset.intset.ConciseSet;
import it.uniroma3.mat.extendedset.intset.IntSet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;

/**
 * ACL utility class. This class encapsulates all ACL related operations.
 */
public class LinkedDataACLUtil
{
    /**
     * Handle for all ACL related processing
     */
    private SecuredDataMartStorage storage;
    /**
     * List of valid ACLs for the current invoking user
     */
    private List<String> allACLs;
    /**
     * Map from ACL to an integer
     */
	private Map<String, Integer> savedACLs;
    /**
     * Row ids selected for individual data set, to honor security
     */
    private Map<String, IntSet> aclSelectedRowIds;
    /**
     * Flag to indicate if ACL is enabled for current view
     */
    private boolean aclEnabled;
    /**
     * Data set column names accessible by current user.
     */
    private Set<String> accessibleColumns;
    /**
     * Whether this data set is allowed to be accessed by current user
     */
    private boolean allowAccessDataSet = true;
    
    /**
     * When false, populateACL stops after the column and data set checks and builds no row id
     * sets.
     */
    private boolean needPopRowACLs = true;
    
    /**
     * Only its engine context is read, to find the user's ACLs and the generation or update mode.
     */
    private DataEngineSession dteSession;
    
	/**
	 * ACL stays off when the user's ACLs include ACLUtil.ALL_ACL, or when neither branch below
	 * turns it on. In that case every getter keeps its default: accessible columns null, data set
	 * access allowed, no row ids.
	 */
	public LinkedDataACLUtil( SecuredDataMartStorage dataMartStorage,
			IDataMartDesign dataMart, String dataMartName, ILinkedDataSetDesign dataSetDesign,
			DataEngineSession dteSession, DataEngineContext dataMartDteContext, IDataContext dataContext, 
                              boolean needPopRowACLs ) throws DataException
	{
		this.storage = dataMartStorage;
		this.dteSession = dteSession;
		this.needPopRowACLs = needPopRowACLs;
		
		try
		{
			// A null list skips the ALL_ACL shortcut. It can still lead to ACL being on, but
			// populateACL then does nothing because it needs the list.
			allACLs = ACLUtil.populateInDocumentACL( dteSession.getEngineContext(), dataContext.getSecurity( ) );
			if ( allACLs != null && allACLs.contains( ACLUtil.ALL_ACL ) )
			{
				return;
			}
			// ACL is on when security is enabled on both the storage and the data mart design. In
			// generation mode the data set security status for this data mart is also saved.
			if ( storage.enableSecurity( ) && dataMart.isEnableACL( ) )
			{
				if ( storage.enableSecurity( )
						&& dteSession.getEngineContext( ).getMode( ) == DataEngineContext.MODE_GENERATION )
				{
					ACLUtil.saveDataSetSecurityStatusInGeneration( dteSession.getEngineContext( ), dataMartName,
							false );
				}
			}
			else
			{
				// Otherwise ACL still applies when the user has ACLs, the engine is in update mode and
				// generation recorded data object security for this data mart; any other case
				// leaves ACL off.
				if ( allACLs != null && allACLs.size( ) > 0
						&& dteSession.getEngineContext( ).getMode( ) == DataEngineContext.MODE_UPDATE )
				{
					boolean dataObjectACLEnabled = ACLUtil.isDataObjectSecurityEnabledInGeneration( dteSession.getEngineContext( ),
							dataMartName, false );
					if ( dataObjectACLEnabled )
					{
						this.aclEnabled = true;
					}
					else
					{
						return;
					}
				}
				else
				{
					return;
				}
			}
			aclEnabled = true;
			// Maps each ACL name to the integer id used in the stored security metadata and row
			// index, so populateACL can translate the user's ACLs.
			savedACLs = ACLUtil.getACLMap( storage );
			try
			{
				for ( IAliasDataSetDefinition dsDefn : dataSetDesign.getLinkedDataModelDefinition( )
						.getDataSets( ) )
				{
					String dataSetName = dsDefn.getOriginal( ).getName( );
					// Each data set's streams are looked up under "DataEngine/DataSets/" plus its
					// original name, in the data mart's engine context.
					StreamManager streamManager = new StreamManager( dataMartDteContext,
							new QueryResultInfo( "DataEngine/DataSets/" + dsDefn.getOriginal( ).getName( ),
									null,
									0 ) );
					// Storage lookups use the original data set name, while row ids are stored
					// under the alias name.
					populateACL( dataSetName, dsDefn, dataSetDesign, streamManager);
				}
			}
			catch ( LinkedDataModelException e )
			{
				// Model errors and stream IO errors both reach the caller as DataException.
				throw DataException.wrap( e );
			}
		}
		catch ( IOException e )
		{
			throw new DataException( e.getLocalizedMessage( ), e );
		}
	}
	
	/**
	 * Populates the ACL info
	 * 
	 * @throws DataException
	 */
	public void populateACL( String dataSetName, IAliasDataSetDefinition aliasDataSet, ILinkedDataSetDesign dataSetDesign, StreamManager manager ) throws DataException
	{
		// With ACL off, this returns before touching any state, so the constructor's defaults stay
		// in place.
		if ( !aclEnabled )
		{
			return;
		}
        if ( allACLs != null )
        {
            DataInputStream metaSecurity = null;
            try
            {
                // The user's ACL names become integer ids; for example, ACLs sales and hr mapped
                // to 3 and 7 give [3, 7].
                List<Integer> aIndex = new ArrayList<Integer>( );
                for (String aclValue : allACLs )
                {
                    aIndex.add( savedACLs.get( aclValue ) );
                }
                boolean securityStreamExist = manager.hasInStream( DataEngineContext.META_SECURITY_STREAM,
                                                                                 StreamManager.ROOT_STREAM,
                                                                                 StreamManager.SELF_SCOPE );
                // A data set with no security stream adds no accessible columns and no row ids.
                if ( !securityStreamExist )
                {
                    return;
                }
                metaSecurity = new DataInputStream( manager.getInStream( DataEngineContext.META_SECURITY_STREAM,
                                                                                 StreamManager.ROOT_STREAM,
                                                                                 StreamManager.SELF_SCOPE ) );
                // Maps each column name, plus ACLUtil.DATASET_KEY for the data set as a whole, to
                // the ACL ids allowed to read it.
                Map<String, List<Integer>> dataSetMetaACLs = ACLUtil.loadTableDataSetColumnACLs( metaSecurity );
                Set<String > accessibleCols = getAccessibleDataSetColumnNames( dataSetMetaACLs, aIndex );
                // Created once and shared by all data sets, so accessible columns build up across
                // the whole linked model.
                if ( accessibleColumns == null )
                {
                    accessibleColumns = new HashSet<>( );
                }
                for ( String col : accessibleCols )
                {
                    // Each column is translated to its category name in the linked model. A column
                    // with no category mapping gives null, which is removed on the next step.
                    accessibleColumns.add( getCategoryColumnName( col, aliasDataSet, dataSetDesign ) );
                }
                accessibleColumns.remove( null );
                
                List<Integer> dataSetAccessACLs = dataSetMetaACLs.get( ACLUtil.DATASET_KEY );
                // An empty list leaves the data set open; otherwise the user needs at least one id
                // in common. Example: data set ACLs [2, 5] and user ids [3, 7] are disjoint, so
                // access is denied and no row ids are loaded.
                if ( !dataSetAccessACLs.isEmpty( ) && Collections.disjoint( dataSetAccessACLs, aIndex ) )
                {
                    allowAccessDataSet = false;
                    return;
                }
                
                if( !this.needPopRowACLs )
                {
                	return;
                }
                
                // row ACL index stored under "<data set>|$|$$ROW_ACL$$"
                IDataSetIndex aclIdx = (IDataSetIndex) storage.getDataObject( dataSetName
                        + "|$|" + ACLUtil.ROW_ACL_INDEX_NAME,
                                                                              Integer.class,
                                                                              DataEngineSession.getCurrentClassLoader( ) );

                // Without a row ACL index, no row restriction is recorded for this alias.
                if ( aclIdx != null )
                {
                    // Selects the rows whose ACL key is any of the user's ids, using an IN lookup
                    // on the index.
                    it.uniroma3.mat.concise.IntSet rowIds = (it.uniroma3.mat.concise.IntSet) aclIdx.getKeyIndex( aIndex,
                            IConditionalExpression.OP_IN );
                    // Row ids are converted to the ConciseSet-based IntSet type that the map
                    // holds.
                    addACLSelectedRowIds( aliasDataSet.getName( ), adaptRowIds (rowIds ));
                }
            }
            finally
            {
                // Errors on close are swallowed, so they cannot replace the method's result or an
                // earlier exception.
                try
                {
                    if ( metaSecurity != null )
                    {
                        metaSecurity.close( );
                    }
                }
                catch ( IOException e )
                {
                }
            }
        }
	}
	
	/**
	 * Matches the alias column by reference to this exact alias data set, and by the name of its
	 * original column. Returns null when no category matches.
	 */
	private String getCategoryColumnName( String originalDataSetColumnName,
            IAliasDataSetDefinition aliasDataSet, ILinkedDataSetDesign dataSetDesign ) throws DataException
    {
        for ( Map.Entry<String, IAliasColumnDefinition> entry : dataSetDesign.getCategoryToAliasColumMap( ).entrySet( ) )
        {
            if ( entry.getValue( ).getDataSet( ) == aliasDataSet
                && entry.getValue( ).getOriginal( ).getName( ).equals( originalDataSetColumnName ) )
                return entry.getKey( );
        }
        return null;
    }
	
	/**
	 * Keeps every column except the data set key whose ACL list is empty or shares an id with the
	 * user's. For user ids [3, 7], lists [] and [7] pass and [4] does not.
	 */
	private Set<String> getAccessibleDataSetColumnNames( Map<String, List<Integer>> dataSetMetaACLs, List<Integer> aIndex )
	{
	    Set<String> columnNames = new HashSet<String>( );
	    for ( Map.Entry<String, List<Integer>> entry : dataSetMetaACLs.entrySet( ) )
	    {
	        if ( !entry.getKey( ).equals( ACLUtil.DATASET_KEY ) )
	        {
    	        if ( entry.getValue( ).isEmpty( ) || !Collections.disjoint( entry.getValue( ), aIndex ) )
    	        {
    	            columnNames.add( entry.getKey( ) );
    	        }
	        }
	    }
	    
	    return columnNames;
	}
	
	private void addACLSelectedRowIds( String aliasDataSet, IntSet rowIds )
	{
		// A later call for the same alias replaces the earlier set.
		getACLSelectedMap( ).put( aliasDataSet, rowIds );
	}

	
	/**
	 * Creates the map on first use, so this never returns null; getRowIds returns null until a row
	 * set has been added.
	 */
	public Map<String, IntSet> getACLSelectedMap( )
	{
		if ( aclSelectedRowIds == null )
		{
			aclSelectedRowIds = new HashMap<String, IntSet>( );
		}
		return aclSelectedRowIds;
	}
	public Map<String, IntSet> getRowIds()
    {
	        return aclSelectedRowIds;
    }
	
	/**
	 * Copies each id from the index's set type into a new ConciseSet, one add per element.
	 */
	private IntSet adaptRowIds(it.uniroma3.mat.concise.IntSet rowIds )
	{
		ConciseSet operand = new ConciseSet( );
		for(it.uniroma3.mat.concise.IntSet.IntIterator iterator = rowIds.iterator(); iterator.hasNext();)
		{
			operand.add( iterator.next( ) );
		}
		return operand;
		
	}
    
    /**
     * Null when ACL is off or no security stream was read; the checks then treat every column as
     * accessible.
     */
    public Set<String> getAccessibleColumns( )
    {
        return this.accessibleColumns;
    }
    
    /**
     * True unless some data set's ACL list shut the user out.
     */
    public boolean allowAccessDataSet( )
    {
        return this.allowAccessDataSet;
    }
	    
    /**
     * Depth-first, returning at the first hit. It checks bindings (expression, filter, expression
     * arguments), then the query's filters and sorts, then each group's key, filters, sorts and
     * subqueries, then the query's own subqueries.
     */
    public boolean containsInaccessibleColumn(IBaseQueryDefinition queryDefinition )
      throws DataException
    {
        for ( IBinding b : (Collection<IBinding>) queryDefinition.getBindings( ).values( ) )
        {
            if ( containsInaccessibleColumn( b.getExpression( ) ) )
            {
                return true;
            }
            if ( containsInaccessibleColumn( b.getFilter( )) )
            {
                return true;
            }
            
            for( Object arg : b.getArguments( ) )
            {
                if ( arg instanceof IBaseExpression )
                {
                    if ( containsInaccessibleColumn( (IBaseExpression) arg ) )
                    {
                        return true;
                    }
                }
            }
        }

        if ( containsInaccessibleFilter(queryDefinition.getFilters( )))
        {
            return true;
        }
        
        if ( containsInaccessibleSort(queryDefinition.getSorts( )))
        {
            return true;
        }
        for ( IGroupDefinition g : (List<IGroupDefinition>) queryDefinition.getGroups( ) )
        {
            // A group keyed by column name is turned into a data set row expression, so the same
            // reference check applies.
            String key = g.getKeyExpression( ) == null ? ExpressionUtil.createDataSetRowExpression( g.getKeyColumn( ) ) : g.getKeyExpression( );
            if ( containsInaccessibleColumn( new ScriptExpression( key ) ) )
            {
                return true;
            }
            
            if ( containsInaccessibleFilter( g.getFilters( )) )
            {
                return true;
            }
            
            if ( containsInaccessibleSort( g.getSorts( )) )
            {
                return true;
            }
            
            for ( IBaseQueryDefinition sub : (Collection<IBaseQueryDefinition>)g.getSubqueries( ))
            {
                if ( containsInaccessibleColumn( sub ) )
                {
                    return true;
                }
            }
        }
        
       
        for ( IBaseQueryDefinition sub : (Collection<IBaseQueryDefinition>) queryDefinition.getSubqueries( ) )
        {
            if ( containsInaccessibleColumn( sub ) )
            {
                return true;
            }
        }
        return false;
    }

    private boolean containsInaccessibleFilter(List<IFilterDefinition> filters) throws DataException
    {
        for (IFilterDefinition f :filters )
        {
           if ( containsInaccessibleColumn( f.getExpression( ) ) )
           {
               return true;
           }
        }
        return false;
    }

    private boolean containsInaccessibleSort(List<ISortDefinition> sorts) throws DataException
    {
        for ( ISortDefinition s :sorts )
        {
      
            IBaseExpression expr =s.getExpression( );
           
            if ( containsInaccessibleColumn( expr ) )
            {
                return true;
            }
            // A sort given only by column name has no expression to scan, so its column is checked
            // against the set directly.
            if ( expr == null  && s.getColumn( ) != null
                    && accessibleColumns != null && !accessibleColumns.contains( s.getColumn( ) ) )
            {
                return true;
            }
        }


        return false;
    }
    
    /**
     * Collects every data set row reference in the expression. A null expression or a null
     * accessible set gives false.
     */
    public boolean containsInaccessibleColumn( IBaseExpression expr ) throws DataException
    {
        if ( expr != null )
        {
            for ( DataSetRow col :DataSetRowExprUtil.getReferencedDataSetRow( expr, new HashMap<String, DataSetRow>( ) ))
            {
                if ( accessibleColumns != null && !accessibleColumns.contains ( col.getColumnName( ) ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
    
	/**
	 * Applies the same binding, filter and sort checks as the table query version; no groups or
	 * subqueries are checked here.
	 */
	public boolean containsInaccessibleColumn( ICubeQueryDefinition cubeQuery ) throws DataException
	{
		for ( IBinding b : (List<IBinding>) cubeQuery.getBindings( ) )
		{
			if ( containsInaccessibleColumn( b.getExpression( ) ) )
			{
				return true;
			}
			if ( containsInaccessibleColumn( b.getFilter( ) ) )
			{
				return true;
			}

			for ( Object arg : b.getArguments( ) )
			{
				if ( arg instanceof IBaseExpression )
				{
					if ( containsInaccessibleColumn( (IBaseExpression) arg ) )
					{
						return true;
					}
				}
			}
		}

		if ( containsInaccessibleFilter( cubeQuery.getFilters( ) ) )
		{
			return true;
		}

		if ( containsInaccessibleSort( cubeQuery.getSorts( ) ) )
		{
			return true;
		}


		return false;
	}


}
