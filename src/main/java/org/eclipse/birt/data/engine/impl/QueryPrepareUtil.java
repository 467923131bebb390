/*
 * Chooses how a query is prepared from the data set or cube behind it. Data mart sources and
 * linked data sets get their own prepared queries; anything else gets null, so the caller can fall
 * back to its own preparation. For a cube mapped to a data mart, the document reader is combined
 * with the mart's archive reader and the cube is renamed to its data object name. When access
 * control applies, bindings, measures, levels and members are checked against the user's ACL ids,
 * denied aggregations are filtered to false, and member ACLs become internal level filters. The
 * session's document reader is shared state: a data mart query leaves a combined reader on it, and
 * a later cube query that takes no data mart path unwraps it first.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.CubeMetaQuery;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.service.navigate.cube.SecuredCubeMeta;
import com.obvivio.birt.data.impl.datamart.ACLUtil;
import com.obvivio.birt.data.impl.datamart.CombinedDocReader;
import com.obvivio.birt.data.impl.datamart.CubeMetaACLHolder;
import com.obvivio.birt.data.impl.datamart.DimensionACLHolder;
import com.obvivio.birt.data.impl.datamart.LevelACLHolder;
import com.obvivio.birt.data.impl.datamart.MeasureACLHolder;
import com.obvivio.birt.data.impl.datamart.MemberACLHolder;
import com.obvivio.birt.data.impl.datamart.PreparedDataMartDataSourceQuery;
import com.obvivio.birt.data.impl.datamart.PreparedTransientDataMartQuery;
import com.obvivio.birt.data.impl.datamart.SecuredDataMartStorage;
import com.obvivio.birt.data.impl.service.navigate.cube.CubeMeta;
import com.obvivio.birt.data.impl.service.navigate.cube.PreparedCubeMetaQuery;
import com.obvivio.birt.data.linkeddatamodel.service.cube.query.PreparedLinkedDataCubeQuery;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedLinkedDataSetQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IDimLevel;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.exception.CoreException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.olap.api.ICubeCursor;
import org.eclipse.birt.data.engine.olap.api.ICubeQueryResults;
import org.eclipse.birt.data.engine.olap.api.IPreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.api.query.IBaseCubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ICubeQueryDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IDimensionDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IEdgeDefinition;
import org.eclipse.birt.data.engine.olap.api.query.IHierarchyDefinition;
import org.eclipse.birt.data.engine.olap.api.query.ILevelDefinition;
import org.eclipse.birt.data.engine.olap.data.api.CubeQueryExecutorHelper;
import org.eclipse.birt.data.engine.olap.data.api.DimLevel;
import org.eclipse.birt.data.engine.olap.data.api.ISelection;
import org.eclipse.birt.data.engine.olap.data.api.cube.ICube;
import org.eclipse.birt.data.engine.olap.data.document.CubeRADocumentManagerFactory;
import org.eclipse.birt.data.engine.olap.data.document.DocumentManagerFactory;
import org.eclipse.birt.data.engine.olap.data.document.IDocumentManager;
import org.eclipse.birt.data.engine.olap.data.impl.SelectionFactory;
import org.eclipse.birt.data.engine.olap.data.impl.aggregation.filter.SimpleLevelFilter;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQuery;
import org.eclipse.birt.data.engine.olap.impl.query.PreparedCubeQueryDefinition;
import org.mozilla.javascript.Scriptable;

public class QueryPrepareUtil
{
	
	/**
	 * Access type that sends a data mart source to the transient prepared query. The test calls
	 * equals on this constant, so a null access type goes to the stored data mart query.
	 */
	public static final String ACCESS_TYPE_TRANSIENT = "transient";
	
	/**
	 * Prepares a table query. A data mart source picks one of two data mart queries by access
	 * type, and a linked data set gets the linked query. Anything else, including a null design,
	 * yields null.
	 */
	public static IPreparedQuery prepareQuery(
			DataEngineImpl dataEngine,
			IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign,
			Map appContext, IQueryContextVisitor contextVisitor )
			throws DataException
	{
		// The data mart test comes first, so a linked data set whose source is a data mart still
		// gets a data mart query. If the source lookup returns null, instanceof is false and the
		// linked check runs next.
		if ( dataSetDesign != null
				&& dataSetDesign.getDataSourceName( ) != null
				&& dataEngine.getDataSourceDesign( dataSetDesign.getDataSourceName( ) ) instanceof IDataMartDataSourceDesign )
		{
			IDataMartDataSourceDesign dataSource = (IDataMartDataSourceDesign)dataEngine.getDataSourceDesign( dataSetDesign.getDataSourceName( ) );
			if( ACCESS_TYPE_TRANSIENT.equals( dataSource.getAccessType( )))
			{
				return new PreparedTransientDataMartQuery(dataEngine,
						queryDefn,
						dataSetDesign,
						appContext, contextVisitor);
			}
			else
			{
				return new PreparedDataMartDataSourceQuery( dataEngine,
						queryDefn,
						dataSetDesign,
						appContext, contextVisitor );
			}
		}
		else if ( dataSetDesign != null
				&& dataSetDesign instanceof ILinkedDataSetDesign )
		{
			return new PreparedLinkedDataSetQuery( dataEngine,
					queryDefn,
					dataSetDesign,
					appContext, contextVisitor );
		}
		else
		{
			return null;
		}
	}

	/**
	 * Only a linked data set query with no source query is prepared here. A query built on another
	 * query's results returns null.
	 */
	public static IPreparedQuery preparePresentationQuery(
			DataEngineImpl dataEngine,
			IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign,
			Map appContext, IQueryContextVisitor contextVisitor)
			throws DataException 
	{
		if (dataSetDesign != null
				&& dataSetDesign instanceof ILinkedDataSetDesign
				&& queryDefn.getSourceQuery( ) == null )
		{
			return new PreparedLinkedDataSetQuery( dataEngine,
					queryDefn,
					dataSetDesign,
					appContext, contextVisitor );
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Prepares a linked data cube query if the cube is backed by a linked data set.
	 * @return the prepared query, or null if the cube has no linked data set
	 */
	@SuppressWarnings( "rawtypes" )
	private static IPreparedCubeQuery preparedLinkedDataXtabQuery( DataEngineSession session, DataEngineContext context,
			ICubeQueryDefinition cubeQuery, Map appContext ) throws DataException
	{
		// The cube query's name is used as a data set name, and only a linked data set under that
		// name produces a linked cube query.
		IBaseDataSetDesign dataSetDesign = ( (DataEngineImpl) session.getEngine( ) ).getDataSetDesign( cubeQuery.getName( ));
		if( dataSetDesign != null && dataSetDesign instanceof ILinkedDataSetDesign )
		{
			return new PreparedLinkedDataCubeQuery( cubeQuery, dataSetDesign, session, context, appContext );
		}
		
		return null;
	}

	/**
	 * cubeDataSourceMap maps a cube name to its data mart key, and cubeDataObjectMap maps it to
	 * the data object name inside the mart. A linked data set wins first. The data mart branch may
	 * return early for metadata queries or fully denied cubes, and every other case ends in a
	 * PreparedCubeQuery carrying the data mart flag, the inaccessible levels and the internal
	 * filters.
	 */
	@SuppressWarnings( "rawtypes" )
	public static IPreparedCubeQuery prepareQuery(
			Map<String, String> cubeDataSourceMap, Map<String, String> cubeDataObjectMap,
			DataEngineSession session,
			DataEngineContext context,
			ICubeQueryDefinition cubeQuery, Map appContext )
			throws DataException
	{
		// Set only once the combined reader is installed. It decides whether the session reader is
		// unwrapped and is passed on to the result.
		boolean isFromDataMart = false;
		// Filled by populateAvailableElements with dimension names mapped to inaccessible level
		// names. If no ACL check runs it stays empty and is not given to the result.
		Map<String, Set<String>> notAvailableDimLevel = new HashMap<String, Set<String>>( );
		try
		{
			IPreparedCubeQuery preparedLinkedDataXtabQuery = preparedLinkedDataXtabQuery( session, context, cubeQuery, appContext );
			if ( preparedLinkedDataXtabQuery != null )
				return preparedLinkedDataXtabQuery;
			// Level filters built from member ACLs. They are appended to the result's internal
			// filters at the end, and the list is empty when no member ACLs apply.
			List<SimpleLevelFilter> internalFilter = new ArrayList<SimpleLevelFilter>( );
			if ( cubeDataSourceMap.containsKey( cubeQuery.getName( ) ) )
			{
				// Without a data context under this key, or without a repository, the cube is
				// prepared as a plain cube query.
				IDataContext dataContext = (IDataContext) appContext.get( "com.obvivio.birt.data.api.IDataContext" );
				if ( dataContext != null )
				{
					IDataMartRepository repository = dataContext.getDataMartRepository( );
					// A stand-alone query reads saved results only, so it skips the data mart
					// reader and every security check.
					if ( repository != null && !isStandAloneQuery( cubeQuery, context ) )
					{
						SecuredDataMartStorage storage = (SecuredDataMartStorage) repository.getDatamartStorage( cubeDataSourceMap.get( cubeQuery.getName( ) ) );
						// Combining the readers lets the cube be loaded from the mart's archive as
						// well as from the report document.
						IDocArchiveReader reader = new CombinedDocReader( context.getDocReader( ), storage.getArchiveReader( ) );
						IDataMartDesign dataMartDesign = repository.getDatamartDesign( cubeDataSourceMap.get( cubeQuery.getName( ) ) );
						boolean dashBoardMode = context.isDashBoardEnabled( );
						context = DataEngineContext.newInstance( context.getMode( ),
								context.getScriptContext( ),
								reader,
								context.getDocWriter( ),
								context.getClassLoader( ) );
						// Dashboard mode is not an argument of newInstance, so it is read from the
						// old context beforehand and set again on the new one.
						context.enableDashboardMode( dashBoardMode );
						isFromDataMart = true;
						// The session keeps this combined reader. If a later query does not come
						// from a data mart, clear( ) unwraps it, so this reader does not carry
						// over into that query.
						session.getEngineContext( ).setDocReader( reader );
						// The cube is renamed to its data object name only after the lookups above
						// have used the original name as the key into cubeDataSourceMap. Every
						// later call, including the ACL lookups, expects the new name.
						cubeQuery.setName( cubeDataObjectMap.get( cubeQuery.getName( ) ) );
						// The user's ACL names for this document. The list may be null, and each
						// later use guards against that.
						List<String> acls = ACLUtil.populateInDocumentACL( context, dataContext.getSecurity( ) );

						// During generation, a secured storage marks this data object as secured
						// in the document, so later update runs can force security.
						if ( context.getMode( ) == DataEngineContext.MODE_GENERATION && storage.enableSecurity( ) )
						{
							ACLUtil.saveDataSetSecurityStatusInGeneration( context, cubeQuery.getName( ), true );
						}
						// This reads back the status saved above during generation. Security
						// is forced only if the user has ACLs, the mode is MODE_UPDATE and the object
						// was marked secured.
						boolean forceUseSecurity = acls != null
								&& acls.size( ) > 0
								&& context.getMode( ) == DataEngineContext.MODE_UPDATE
								&& ACLUtil.isDataObjectSecurityEnabledInGeneration( context, cubeQuery.getName( ), true );

						// Checks apply if security is forced, or if both the design and the
						// storage enable ACLs. A null ACL list skips them all and leaves the query
						// unrestricted.
						if ( ( forceUseSecurity || ( dataMartDesign.isEnableACL( ) && storage.enableSecurity( ) ) ) && acls != null )
						{
							// ALL_ACL in the user's list grants access to everything, so no
							// filtering is done.
							if ( acls.contains( ACLUtil.ALL_ACL ) )
							{
								//Do nothing;
							}
							else
							{
								// ACL names are turned into the storage's integer ids, and names
								// unknown to the storage are dropped. Example: acls ["a","b"] with
								// map {"a":3} give testACL [3]. If no names match, only elements
								// with no ACLs stay open.
								Map<String, Integer> allAcls = ACLUtil.getACLMap( storage );
								List<Integer> testACL = new ArrayList<Integer>( );
								for ( String acl : acls )
								{
									if ( !allAcls.containsKey( acl ) )
										continue;
									testACL.add( allAcls.get( acl ) );
								}

								// ACL ids of the renamed cube's measures, dimensions, levels and
								// members.
								CubeMetaACLHolder metaACLHolder = ACLUtil.loadCubeMetaACLs( cubeQuery.getName( ), context );
								// For a metadata query, plain or wrapped, the result is built
								// from the secured metadata and returned early. The cube is closed
								// in the finally block even if building fails.
								if ( cubeQuery instanceof CubeMetaQuery || ( cubeQuery instanceof PreparedCubeQueryDefinition && ( (PreparedCubeQueryDefinition) cubeQuery ).getCubeQueryDefinition( ) instanceof CubeMetaQuery ) )
								{
									// This path uses a cube-specific RA document manager and a
									// fresh StopSign. The unrestricted metadata path below uses
									// the generic manager and the session's stop sign.
									IDocumentManager documentManager = CubeRADocumentManagerFactory.createRADocumentManager( cubeQuery.getName( ),
											reader );
									ICube cube = null;
									try
									{
										cube = CubeQueryExecutorHelper.loadCube( cubeQuery.getName( ),
												documentManager,
												new StopSign( ) );
										// The user's ids and the ACL holder are passed in so the
										// metadata reflects only what the user may see.
										SecuredCubeMeta cubeMeta = new SecuredCubeMeta( cubeQuery.getName( ), cube, testACL, metaACLHolder );
										return new PreparedCubeMetaQuery( cubeQuery, cubeMeta );
									}
									finally
									{
										if ( cube != null )
											cube.close( );
									}

								}
								// Rule used throughout: an element with an empty ACL list is open
								// to all, otherwise the user must share at least one id with it.
								// Example: cube ACLs [1,2] with user ids [3] is denied; with [2]
								// it is allowed.
								if( !metaACLHolder.getACLs( ).isEmpty( ) && Collections.disjoint( metaACLHolder.getACLs( ), testACL ))
								{
									//in this case, due to access control, users are not supposed to access the
									//docuemnts objects.
									return new IPreparedCubeQuery() {
										
										@Override
										public ICubeQueryResults execute( Scriptable scope ) throws DataException
										{
											// The one-argument form delegates with no outer
											// results.
											return execute( null, scope );
										}
										
										@Override
										public IBaseCubeQueryDefinition getCubeQueryDefinition()
										{
											// Returns the query as renamed to its data object
											// name.
											return cubeQuery;
										}
										
										@Override
										public ICubeQueryResults execute( IBaseQueryResults outerResults, Scriptable scope )
												throws DataException
										{
											return new ICubeQueryResults() {
												
												@Override
												public String getID()
												{
													return null;
												}
												
												@Override
												public void close() throws BirtException
												{
													
												}
												
												@Override
												public void setName( String name )
												{
													
												}
												
												@Override
												public String getName()
												{
													return null;
												}
												
												@Override
												public ICubeCursor getCubeCursor() throws DataException
												{
													// Callers get a null cursor instead of cube data.
													return null;
												}
												
												@Override
												public void cancel()
												{
													
												}
											};
										}
									};
								}

								// Names of measures the user may not aggregate.
								List<String> notAvailableMeasures = new ArrayList<String>( );
								// Filled as a side effect of accessViolationDetected: each
								// dimension name maps to every level name the bindings reference,
								// duplicates kept.
								Map<String, List<String>> accessedDimensions = new HashMap<String, List<String>>( );
								// Must run before the binding loop, which reads both of the
								// collections it fills.
								populateAvailableElements( testACL, metaACLHolder, notAvailableMeasures, notAvailableDimLevel, cubeQuery );

								List<IBinding> bindings = cubeQuery.getBindings( );
								for ( IBinding binding : bindings )
								{
									List<IBaseExpression> arguments = binding.getArguments( );
									// Aggregate-on levels are checked first. A binding with an
									// inaccessible one has already been filtered to false and
									// skips the rest of the loop.
									boolean needFurtherProcessing = testAggregationOns( notAvailableDimLevel,
											accessedDimensions,
											binding );
									if ( !needFurtherProcessing )
										continue;

									//process expression
									if ( binding.getExpression( ) != null )
									{
										// The main expression is added to the list getArguments
										// returned, so that one loop checks the arguments and the
										// expression together.
										arguments.add( binding.getExpression( ) );
									}
									boolean accessViolation = false;
									for ( IBaseExpression expr : arguments )
									{
										if ( expr instanceof IScriptExpression )
										{
											String text = ( (IScriptExpression) expr ).getText( );
											// For an aggregation, referencing a denied measure is
											// a violation, and the loop breaks before the level
											// check could reset the flag.
											if ( binding.getAggrFunction( ) != null )
											{
												String measureName = ExpressionUtil.getReferencedMeasure( text );
												if ( measureName != null
														&& notAvailableMeasures.contains( measureName ) )
												{
													accessViolation = true;
													break;
												}
											}

											// Every script expression, aggregated or not, is
											// checked for denied levels, and the levels it
											// references are recorded in accessedDimensions.
											accessViolation = accessViolationDetected( notAvailableDimLevel, accessedDimensions, text );
											if ( accessViolation )
												break;
										}
									}
									// The violation flag is acted on only for aggregations, whose
									// filter becomes the script "false" so that no rows are
									// aggregated.
									if ( binding.getAggrFunction( ) != null )
									{
										if ( binding.getFilter( ) != null
												&& binding.getFilter( ) instanceof IScriptExpression )
										{
											String text = ( (IScriptExpression) binding.getFilter( ) ).getText( );
											// Because of the short-circuit, the filter text is
											// checked, and its levels recorded, only if no
											// violation was found yet.
											accessViolation = accessViolation
													|| accessViolationDetected( notAvailableDimLevel,
															accessedDimensions,
															text );
										}
										if ( accessViolation )
										{
											binding.setFilter( new ScriptExpression( "false" ) );
										}
									}
								}

								// Removes members the user may not see from the holder. It must
								// run first so the loop below builds filters from accessible
								// members only.
								removeNotAccessibleMembers( testACL, metaACLHolder, accessedDimensions );

								for ( DimensionACLHolder holder : metaACLHolder.getDimensions( ) )
								{
									String dimName = holder.getName( );
									for ( LevelACLHolder lvlHolder : holder.getLevels( ) )
									{
										// Levels without member ACLs need no filter.
										if ( !lvlHolder.hasMemberACL( ) )
											continue;
										Object[] lvlMembers = lvlHolder.getAccessibleMembers( ).toArray( );
										// An empty accessible set gives a selection that matches
										// no key, so the level shows no members instead of going
										// unfiltered.
										ISelection[] selections = createSelection( lvlMembers );

										//Construct a level filter from the selections
										SimpleLevelFilter filter = new SimpleLevelFilter( new DimLevel( dimName, lvlHolder.getName( ) ),
												selections );
										internalFilter.add( filter );
									}
								}

							}
						}

						// Reached when no restriction applied: security off, ALL_ACL, or a null
						// ACL list. Plain CubeMeta is then built through the combined reader.
						if ( cubeQuery instanceof CubeMetaQuery
								|| ( cubeQuery instanceof PreparedCubeQueryDefinition && ( (PreparedCubeQueryDefinition) cubeQuery ).getCubeQueryDefinition( ) instanceof CubeMetaQuery ) )
						{
							IDocumentManager documentManager = DocumentManagerFactory.createRADocumentManager( reader );
							// The cube is loaded before the try, so if loading throws there is
							// nothing to close. This load uses the session's stop sign.
							ICube cube = CubeQueryExecutorHelper.loadCube( cubeQuery.getName( ),
									documentManager,
									session.getStopSign( ) );
							try
							{
								CubeMeta cubeMeta = new CubeMeta( cubeQuery.getName( ), cube );
								return new PreparedCubeMetaQuery( cubeQuery, cubeMeta );
							}
							finally
							{
								if ( cube != null )
									cube.close( );
							}
						}
					}

				}
			}

			// A cube query that missed the data mart branch, such as a stand-alone query, a query
			// without a data context, or one without a repository, must not read through a
			// combined reader left by an earlier data mart query.
			if ( !isFromDataMart )
			{
				//We need to clear the combined reader.
				clear( session );
			}

			// After the data mart branch, context is the new one with the combined reader;
			// otherwise it is the caller's context.
			PreparedCubeQuery result = new PreparedCubeQuery( cubeQuery,
					session,
					context,
					appContext );
			result.setFromDataMart( isFromDataMart );
			if ( !notAvailableDimLevel.isEmpty( ) )
			{
				result.setInAccessibleDimLevels( notAvailableDimLevel );
			}
			result.getInternalFilters( ).addAll( internalFilter );
			return result;
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
		catch ( IOException e )
		{
			// I/O failures are rethrown as DataException, keeping their localized message and
			// cause.
			throw new DataException( e.getLocalizedMessage( ), e );
		}

	}

	/**
	 * Unwraps any combined readers so the session uses the innermost document reader.
	 * @param session
	 */
	public static void clear( DataEngineSession session )
	{
		// The loop handles nested wrapping: a combined reader inside another is unwrapped down to
		// the innermost plain reader. A null reader stays null.
		IDocArchiveReader reader = session.getEngineContext( ).getDocReader( );
		while ( reader != null && reader instanceof CombinedDocReader )
			reader = ( (CombinedDocReader) reader ).getDocReader( );
		session.getEngineContext( ).setDocReader( reader );
	}

	/**
	 * @param lvlMembers
	 * @return a multi-key selection of the members, or a selection matching nothing if there are none
	 */
	private static ISelection[] createSelection( Object[] lvlMembers )
	{
		ISelection[] selections = null;
		if ( lvlMembers.length > 0 )
		{
			// Each member becomes a one-element key. Example: members {"East","West"} give keys
			// [["East"],["West"]] in a single multi-key selection.
			Object[][] keyValues = new Object[lvlMembers.length][];
			for ( int i = 0; i < keyValues.length; i++ )
			{
				keyValues[i] = new Object[]{
					lvlMembers[i]
				};
			}
			selections = new ISelection[]{
				SelectionFactory.createMutiKeySelection( keyValues )
			};
		}
		else
		{
			// With no members, this selection rejects every key and reports no bounds.
			selections = new ISelection[]{
				new ISelection( ) {

					@Override
					public boolean isSelected( Object[] key )
					{
						return false;
					}

					@Override
					public Object[] getMax( )
					{
						return null;
					}

					@Override
					public Object[] getMin( )
					{
						return null;
					}
				}
			};
		}
		return selections;
	}

	/**
	 * @param notAvailableDimLevel
	 * @param accessedDimensions
	 * @param binding
	 * @return false if an aggregation level is not accessible and the binding was filtered out
	 * @throws DataException
	 * @throws CoreException
	 */
	private static boolean testAggregationOns( Map<String, Set<String>> notAvailableDimLevel,
			Map<String, List<String>> accessedDimensions,
			IBinding binding ) throws DataException, CoreException
	{
		// Stays true for non-aggregation bindings and for aggregations whose aggregate-on levels
		// are all accessible.
		boolean needFurtherProcessing = true;

		//Process aggregateOns;
		if ( binding.getAggrFunction( ) != null )
		{
			for ( Object dimLevel : binding.getAggregatOns( ) )
			{
				// Each aggregate-on entry is passed as text to the same reference check used for
				// expressions. The loop stops at the first violation, so later entries are not
				// recorded in accessedDimensions.
				String text = String.valueOf( dimLevel );
				if ( accessViolationDetected( notAvailableDimLevel,
						accessedDimensions,
						text ) )
				{
					binding.setFilter( new ScriptExpression( "false" ) );
					needFurtherProcessing = false;
					break;
				}
			}
		}
		return needFurtherProcessing;
	}

	/**
	 * @param notAvailableDimLevel
	 * @param accessedDimensions
	 * @param text
	 * @return true if the expression references a level that is not accessible
	 * @throws CoreException
	 */
	private static boolean accessViolationDetected( Map<String, Set<String>> notAvailableDimLevel,
			Map<String, List<String>> accessedDimensions, String text ) throws CoreException
	{
		// Each referenced level is recorded before it is tested, and the method returns at the
		// first denied one. Example: with {"Geo":{"City"}}, text referencing Geo/City records City
		// and returns true.
		for ( IDimLevel dimLvl : ExpressionUtil.getReferencedDimLevel( text ) )
		{
			if ( accessedDimensions.containsKey( dimLvl.getDimensionName( ) ) )
			{
				accessedDimensions.get( dimLvl.getDimensionName( ) ).add( dimLvl.getLevelName( ) );
			}
			else
			{
				List<String> list = new ArrayList<String>( );
				list.add( dimLvl.getLevelName( ) );
				accessedDimensions.put( dimLvl.getDimensionName( ), list );
			}
			// A dimension missing from the map has no denied levels.
			Set<String> notAvailableLevels = notAvailableDimLevel.get( dimLvl.getDimensionName( ) );
			if ( notAvailableLevels != null && notAvailableLevels.contains( dimLvl.getLevelName( ) ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @param cubeQuery
	 * @param context
	 * @return true if the query works on saved results in presentation mode without the fact table
	 */
	private static boolean isStandAloneQuery( ICubeQueryDefinition cubeQuery, DataEngineContext context )
	{
		// All three must hold: a saved results ID, presentation mode, and no need for the fact
		// table.
		if ( cubeQuery.getQueryResultsID( ) != null )
		{
			if ( context.getMode( ) == DataEngineContext.MODE_PRESENTATION )
			{
				if ( !cubeQuery.needAccessFactTable( ) )
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 
	 * @param testACL
	 * @param metaACLHolder
	 * @param accessedMeta
	 */
	private static void removeNotAccessibleMembers( List<Integer> testACL, CubeMetaACLHolder metaACLHolder, Map<String, List<String>> accessedMeta )
	{
		for ( DimensionACLHolder dim : metaACLHolder.getDimensions( ) )
		{
			List<LevelACLHolder> toberemovedLevel = new ArrayList<LevelACLHolder>( );
			for ( LevelACLHolder lvl : dim.getLevels( ) )
			{
				List<MemberACLHolder> toberemoved = new ArrayList<MemberACLHolder>( );
				for ( MemberACLHolder member : lvl.getMemberHolders( ) )
				{
					// A member is removed when its ACL list is non-empty and shares no id with the
					// user's. Members with empty lists stay.
					if ( !member.getACLs( ).isEmpty( )
							&& Collections.disjoint( member.getACLs( ), testACL ) )
					{
						toberemoved.add( member );
					}
				}
				// Removal happens after the scan so the member collection is not changed while it
				// is being iterated.
				for ( MemberACLHolder member : toberemoved )
				{
					lvl.removeMember( member );
				}
			}
			dim.getLevels( ).removeAll( toberemovedLevel );
		}

	}

	/**
	 * 
	 * @param testACL
	 * @param metaACLHolder
	 * @param notAvailableMeasures
	 * @param notAvailableDimLevel
	 * @param cubeQuery
	 */
	private static void populateAvailableElements( List<Integer> testACL, CubeMetaACLHolder metaACLHolder, List<String> notAvailableMeasures,
			Map<String, Set<String>> notAvailableDimLevel, ICubeQueryDefinition cubeQuery )
	{
		// The same ACL rule decides which measures are denied.
		for ( MeasureACLHolder holder : metaACLHolder.getMeasures( ) )
		{
			if ( !holder.getACLs( ).isEmpty( )
					&& Collections.disjoint( holder.getACLs( ), testACL ) )
			{
				notAvailableMeasures.add( holder.getName( ) );
			}
		}

		// Each dimension in the holder gets an entry, which may be an empty set.
		for ( DimensionACLHolder holder : metaACLHolder.getDimensions( ) )
		{
			boolean dimensionAvailable = true;
			//check dimension level ACL availability
			if ( !holder.getACLs( ).isEmpty( )
					&& Collections.disjoint( holder.getACLs( ), testACL ) )
			{
				dimensionAvailable = false;
			}
			Set<String> notAccessibleLevels = new HashSet<String>( );
			// For a denied dimension, every level the query lists for it on the column, row or
			// page edge is marked too, besides the holder's own levels.
			if( !dimensionAvailable )
			{
				//populate the levels that is in the not accessible dimension
				populateNotAccessibleLevelsInEdge(cubeQuery, holder, notAccessibleLevels, ICubeQueryDefinition.COLUMN_EDGE);
				populateNotAccessibleLevelsInEdge(cubeQuery, holder, notAccessibleLevels, ICubeQueryDefinition.ROW_EDGE);
				populateNotAccessibleLevelsInEdge(cubeQuery, holder, notAccessibleLevels, ICubeQueryDefinition.PAGE_EDGE);
			}

			for ( LevelACLHolder lvlHolder : holder.getLevels( ) )
			{
				if ( !dimensionAvailable )
				{
					notAccessibleLevels.add( lvlHolder.getName( ) );
					continue;
				}
				// In an accessible dimension, each level is checked on its own with the same ACL
				// rule.
				if ( !lvlHolder.getACLs( ).isEmpty( )
						&& Collections.disjoint( lvlHolder.getACLs( ), testACL ) )
				{
					notAccessibleLevels.add( lvlHolder.getName( ) );
				}
			}
			notAvailableDimLevel.put( holder.getName( ), notAccessibleLevels );
		}
	}

	/**
	 * @param cubeQuery
	 * @param holder
	 * @param notAccessibleLevels
	 * @param edge 
	 */
	private static void populateNotAccessibleLevelsInEdge( ICubeQueryDefinition cubeQuery, DimensionACLHolder holder,
			Set<String> notAccessibleLevels, int edge )
	{
		// An edge the query does not define adds nothing.
		IEdgeDefinition edgeDefn = cubeQuery.getEdge( edge );
		if(edgeDefn != null)
		{
			List<IDimensionDefinition> dims = edgeDefn.getDimensions();
			for(IDimensionDefinition dim: dims)
			{
				// Only a dimension with the holder's name and exactly one hierarchy contributes
				// its level names.
				if(dim.getName().equals(holder.getName())&& dim.getHierarchy().size( ) == 1 )
				{
					IHierarchyDefinition hier = dim.getHierarchy().get(0);
					List<ILevelDefinition> levels = hier.getLevels();
					for(ILevelDefinition level:levels)
					{
						notAccessibleLevels.add(level.getName());
					}
				}
			}
		}
	}
}
