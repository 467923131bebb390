/*
 * Runs a BIRT data set query against a data mart's stored result streams and applies access
 * control lists to it. The constructor clears old streams in update mode. In presentation mode
 * with a saved result ID, produceQueryResults replays saved results through a DummyPreparedQuery.
 * Otherwise it prepares the query with the inner DataMartQueryExecutor and tags the results with
 * realBasedQueryID, which initializeExecution sets. The executor's createOdiQuery loads the stored
 * result class, and populateACLInfo sets the executor fields that decide whether executeOdiQuery
 * returns real rows or an empty iterator.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.IDataContext;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.util.IOUtil;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBaseQueryResults;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.ISubqueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.cache.ResultSetCache;
import org.eclipse.birt.data.engine.executor.dscache.DataSourceQuery;
import org.eclipse.birt.data.engine.impl.ColumnBindingMetaData;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DummyPreparedQuery;
import org.eclipse.birt.data.engine.impl.IExecutorHelper;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.PreparedDataSourceQuery;
import org.eclipse.birt.data.engine.impl.QueryExecutor;
import org.eclipse.birt.data.engine.impl.QueryResults;
import org.eclipse.birt.data.engine.impl.document.QueryResultIDUtil;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDLoad;
import org.eclipse.birt.data.engine.impl.document.RDUtil;
import org.eclipse.birt.data.engine.impl.document.StreamWrapper;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.stream.VersionManager;
import org.eclipse.birt.data.engine.impl.document.viewing.NewInstanceHelper;
import org.eclipse.birt.data.engine.odi.IDataSource;
import org.eclipse.birt.data.engine.odi.IEventHandler;
import org.eclipse.birt.data.engine.odi.IPreparedDSQuery;
import org.eclipse.birt.data.engine.odi.IQuery;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultIterator;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.mozilla.javascript.Scriptable;

public class PreparedDataMartDataSourceQuery extends PreparedDataSourceQuery {

	/**
	 * ID given to the produced results: the 1-part form of the query's result ID when one exists,
	 * otherwise the full result ID; set in initializeExecution and read in produceQueryResults.
	 */
	private String realBasedQueryID;

	public PreparedDataMartDataSourceQuery(DataEngineImpl dataEngine, IQueryDefinition queryDefn,
			IBaseDataSetDesign dataSetDesign, Map appContext, IQueryContextVisitor contextVisitor)
			throws DataException {
		super(dataEngine, queryDefn, dataSetDesign, appContext, contextVisitor);
		// Presentation mode stops right after the super constructor, and modes other than update
		// also do nothing further here, so only update mode removes earlier streams.
		if (dataEngine.getContext().getMode() == DataEngineContext.MODE_PRESENTATION) {
			return;
		} else if (dataEngine.getContext().getMode() == DataEngineContext.MODE_UPDATE) {
			// clean up the old streams before updating
			cleanUpOldRD();
		}
	}

	protected void initializeExecution(IBaseQueryResults outerResults, Scriptable scope) throws DataException {
		String basedID = queryDefn.getQueryResultsID();
		// get1PartID returns null when the ID has no 1-part form, and in that case the full ID is
		// kept unchanged.
		String _1partID = QueryResultIDUtil.get1PartID(basedID);
		if (_1partID == null) {
			realBasedQueryID = basedID;
		} else
			realBasedQueryID = _1partID;
	}

	/**
	 * Builds a StreamManager for this query's result ID, with no parent ID and index 0, and calls
	 * clearOldStreamsForIV on it.
	 */
	private void cleanUpOldRD() throws DataException {
		StreamManager streamManager = new StreamManager(dataEngine.getContext(),
				new QueryResultInfo(queryDefn.getQueryResultsID(), null, 0));
		streamManager.clearOldStreamsForIV();
	}

	protected IQueryResults produceQueryResults(IBaseQueryResults outerResults, Scriptable scope) throws DataException {
		// Saved results are replayed only when the query names a result ID and the engine is in
		// presentation mode; all other cases prepare and run the query afresh below.
		if (queryDefn.getQueryResultsID() != null && dataEngine.getContext()
				.getMode() == DataEngineContext.MODE_PRESENTATION) {
			DataEngineContext fakeContext = null;
			// A failure while building the data mart context is swallowed, and so is a null
			// return; either way the engine's own context is used for the replay.
			try {
				fakeContext = getContext();
			} catch (BirtException e) {
			}
			// Target group instances are passed only when the query has execution hints; otherwise
			// null is passed.
			DummyPreparedQuery dummyQuery = new DummyPreparedQuery(queryDefn, dataEngine.getSession(),
					fakeContext == null ? dataEngine.getContext() : fakeContext,
					queryDefn.getQueryExecutionHints() != null
							? queryDefn.getQueryExecutionHints().getTargetGroupInstances() : null);
			return dummyQuery.execute(outerResults, scope);
		}
		// The new DataMartQueryExecutor does the reading, and setting the ID makes the results
		// carry realBasedQueryID rather than the ID on the definition.
		QueryResults queryResults = preparedQuery.doPrepare(outerResults, scope, newExecutor(), this);
		queryResults.setID(realBasedQueryID);
		return queryResults;
	}

	/**
	 * Returns null unless the app context holds an IDataContext with a repository and the data
	 * set's data source is a data mart design. In that case it copies the engine context's mode,
	 * script context, writer and class loader, and swaps in a reader that combines the engine's
	 * document reader with the storage archive reader. Unlike createOdiQuery, it uses the combined
	 * reader even in dashboard mode.
	 */
	private DataEngineContext getContext() throws BirtException {
		if (appContext.containsKey(IDataContext.class.getName())) {
			IDataContext context = (IDataContext) appContext.get(IDataContext.class
					.getName());
			if (context != null) {
				IDataMartRepository repository = context.getDataMartRepository();
				if (repository != null && dataEngine.getDataSourceDesign(dataSetDesign.getDataSourceName()) != null) {
					IBaseDataSourceDesign dsource = dataEngine.getDataSourceDesign(
							dataSetDesign.getDataSourceName());
					if (dsource instanceof IDataMartDataSourceDesign) {
						IDataMartDataSourceDesign dsDesign = (IDataMartDataSourceDesign) dsource;
						SecuredDataMartStorage storage = DataMartStorageFetcher.getDataMartStorage(repository, dsDesign, dataEngine);
						DataEngineContext fakeContext = DataEngineContext.newInstance(
								dataEngine.getContext().getMode(), dataEngine.getContext().getScriptContext(),
								new CombinedDocReader(dataEngine.getContext().getDocReader(), storage.getArchiveReader()), 
								dataEngine.getContext().getDocWriter(), dataEngine.getContext().getClassLoader());										
						fakeContext.enableDashboardMode(dataEngine.getContext().isDashBoardEnabled());
						return fakeContext;
					}
				}
			}
		}		
		return null;
	}


	/**
	 * Gathers every expression the query uses and returns the names they read as dataSetRow
	 * columns. For example, a binding dataSetRow["price"] * 2 and a sort on dataSetRow["price"]
	 * both yield the single entry "price", because the result is a set.
	 */
	private Set<String> getAccessedDataSetColumnNames(IBaseQueryDefinition queryDefn) throws BirtException {
		Set<String> result = new HashSet<>();
		List<IBaseExpression> referExpr = new ArrayList<IBaseExpression>();
		populateBaseQuery(queryDefn, referExpr);
		for (IBaseExpression expr : referExpr) {
			populateExpr(result, expr);
		}
		return result;
	}

	private void populateExpr(Set<String> result,
			IBaseExpression expr) throws BirtException {
		// Only script and conditional expressions add names. For a conditional expression, its
		// main expression and both operands are scanned, and a null operand matches neither
		// branch, so it adds nothing.
		if (expr instanceof IScriptExpression) {
			populateScriptExpr(result, (IScriptExpression) expr);
		} else if (expr instanceof IConditionalExpression) {
			IConditionalExpression condExpr = (IConditionalExpression) expr;
			populateScriptExpr(result, condExpr.getExpression());
			populateExpr(result, condExpr.getOperand1());
			populateExpr(result, condExpr.getOperand2());
		}
	}

	private void populateScriptExpr(Set<String> result, IScriptExpression expr) throws BirtException {
		String text = expr.getText();
		// Pulls out the column references that use the dataSetRow prefix; references in other
		// forms are not collected.
		List<IColumnBinding> referedColumnNames = ExpressionUtil.extractColumnExpressions(text, "dataSetRow");
		for (IColumnBinding binding : referedColumnNames) {
			result.add(binding.getResultSetColumnName());
		}
	}

	/**
	 * Walks the query-level bindings, sorts and filters. Then, for each group, it takes the key
	 * expression, wrapped as a script expression, and the group's filters, sorts and subqueries.
	 * The query's own subqueries come last. Subqueries recurse back into this method, so the walk
	 * goes as deep as the subqueries nest.
	 */
	private void populateBaseQuery(IBaseQueryDefinition queryDefn, List<IBaseExpression> referExpr)
			throws DataException {
		Map<String, IBinding> bindings = queryDefn.getBindings();
		populateBindings(referExpr, bindings);
		populateSorts(referExpr, queryDefn.getSorts());
		populateFilters(referExpr, queryDefn.getFilters());
		List<IGroupDefinition> groups = queryDefn.getGroups();		
		for (IGroupDefinition group : groups) {
			if(group.getKeyExpression() != null) {
				referExpr.add(new ScriptExpression(group.getKeyExpression()));				
			}
			populateFilters(referExpr, group.getFilters());
			populateSorts(referExpr, group.getSorts());
			Collection<ISubqueryDefinition> subs =  group.getSubqueries();
			populateSubQueries(referExpr, subs);
		}
		Collection<ISubqueryDefinition> subs = queryDefn.getSubqueries();
		populateSubQueries(referExpr, subs);
	}

	private void populateSubQueries(List<IBaseExpression> referExpr, Collection<ISubqueryDefinition> subs)
			throws DataException {
		for (ISubqueryDefinition sub : subs) {
			populateBaseQuery(sub, referExpr);
		}
	}

	private void populateBindings(List<IBaseExpression> referExpr, Map<String, IBinding> bindings)
			throws DataException {
		// Adds each binding's arguments, its expression and its filter; a null expression or
		// filter is skipped.
		for (IBinding binding : bindings.values()) {
			referExpr.addAll(binding.getArguments());
			if (binding.getExpression() != null)
				referExpr.add(binding.getExpression());
			if (binding.getFilter() != null)
				referExpr.add(binding.getFilter());
		}
	}

	private void populateSorts(List<IBaseExpression> referExpr, List<ISortDefinition> sorts) {
		for (ISortDefinition sort : sorts) {
			if (sort.getExpression() != null)
				referExpr.add(sort.getExpression());
		}
	}

	private void populateFilters(List<IBaseExpression> referExpr, List<IFilterDefinition> filters) {
		for (IFilterDefinition filter : filters) {
			if (filter.getExpression() != null)
				referExpr.add(filter.getExpression());
		}
	}

	/**
	 * Every entry except DATASET_KEY is a column. A column is accessible when its ACL list is
	 * empty, which means unrestricted, or when it shares an index with the caller. For example,
	 * with "salary" at [3, 5], a caller at [5] gets it and a caller at [1] does not, while "name"
	 * at [] is open to both.
	 */
	private List<String> getAccessibleDataSetColumnNames(Map<String, List<Integer>> dataSetMetaACLs, List<Integer> callerIndexes) {
		List<String> columnNames = new ArrayList<>();
		for (Map.Entry<String, List<Integer>> entry : dataSetMetaACLs.entrySet()) {
			if (!entry.getKey().equals(ACLUtil.DATASET_KEY)) {
				if (entry.getValue().isEmpty() || !Collections.disjoint(entry.getValue(), callerIndexes)) {
					columnNames.add(entry.getKey());
				}
			}
		}
		return columnNames;
	}

	protected QueryExecutor newExecutor() throws DataException {
		return new DataMartQueryExecutor();
	}

	/**
	 * No parameter metadata is exposed for data mart queries; callers receive null.
	 */
	public Collection getParameterMetaData() throws BirtException {
		return null;
	}
	
	/**
	 * Executor whose ACL fields are filled by populateACLInfo during createOdiQuery and read when
	 * the query object is built and when executeOdiQuery runs.
	 */
	class DataMartQueryExecutor extends DSQueryExecutor {

		/**
		 * Row filter, used only for security streams older than VERSION_2_6_2_1 that carry row
		 * ACLs.
		 */
		private ACLFilter aclFilter = null;
		/**
		 * Caller's ACL indexes, passed to the query for newer streams; stays null when the
		 * caller's ACL list is null.
		 */
		private List<Integer> aclIndex = null;
		/**
		 * Column names the caller may read; null unless the security stream was read.
		 */
		private List<String> accessibleColumnNames;
		/**
		 * Starts true; becomes false when the caller is denied the data set or reads a denied
		 * column, and then executeOdiQuery returns an empty iterator.
		 */
		private boolean allowAccessDataSet = true;
		
		DataMartQueryExecutor() {}

		protected IDataSource createOdiDataSource() throws DataException {
			return NewInstanceHelper.newDataSource();
		}

		/**
		 * Repeats the checks in getContext. If the app context, repository or data mart data
		 * source is missing, control falls through to the exception after the try.
		 */
		protected IQuery createOdiQuery() throws DataException {
			try {
				IResultClass rclass = null;
				if (appContext.containsKey(IDataContext.class.getName())) {
					IDataContext context = (IDataContext) appContext.get(IDataContext.class
							.getName());
					if (context != null) {
						IDataMartRepository repository = context.getDataMartRepository();
						if (repository != null && dataEngine.getDataSourceDesign(dataSetDesign.getDataSourceName()) != null) {
							IBaseDataSourceDesign dsource = dataEngine.getDataSourceDesign(
									dataSetDesign.getDataSourceName());
							if (dsource instanceof IDataMartDataSourceDesign) {
								// When the session loads data sets from its cache, a plain
								// DataSourceQuery is returned. Result class loading and ACL setup
								// are skipped, so the ACL fields keep their defaults of full
								// access with no filter.
								if (dataEngine.getSession().getDataSetCacheManager().doesLoadFromCache()) {
									return new DataSourceQuery(dataEngine.getSession());
								}	
								
								IDataMartDataSourceDesign dsDesign = (IDataMartDataSourceDesign) dsource;
								SecuredDataMartStorage storage = DataMartStorageFetcher.getDataMartStorage(repository, dsDesign, dataEngine);
								// In dashboard mode only the storage archive reader is used;
								// otherwise it is combined with the engine's document reader.
								DataEngineContext fakeContext = DataEngineContext.newInstance(
										dataEngine.getContext().getMode(), dataEngine.getContext().getScriptContext(),
										dataEngine.getContext().isDashBoardEnabled() ? storage.getArchiveReader() : new CombinedDocReader(
												dataEngine.getContext().getDocReader(), storage.getArchiveReader()), 
										dataEngine.getContext().getDocWriter(), dataEngine.getContext().getClassLoader());										
								fakeContext.enableDashboardMode(dataEngine.getContext().isDashBoardEnabled());
								// Result streams are read from "DataEngine/DataSets/" plus the
								// data mart data set name; the cast requires the data set design
								// to be an IDataMartDataSetDesign.
								RDLoad rdLoad = RDUtil.newLoad(dataEngine.getContext().getTmpdir(), fakeContext, new QueryResultInfo("DataEngine/DataSets/" + ((IDataMartDataSetDesign) dataSetDesign).getDataMartDataSetName(), null, 0) );
										
								// Data engine option 5 loads the result class with the argument
								// false; every other option uses the no-argument load.
								if(dataEngine.getContext().getDataEngineOption() == 5)
									rclass = rdLoad.loadResultClass(false);
								else
									rclass = rdLoad.loadResultClass();
								// A missing result class is an error, except when the referenced
								// data set is a linked data set design, in which case a null
								// result class is passed on.
								if (rclass == null && !(dataSetDesign instanceof IDataMartDataSetDesign && ((IDataMartDataSetDesign) dataSetDesign).getReferencedDataSet() instanceof ILinkedDataSetDesign)){
									throw new DataException("data.datamart.failLoadDataSet", ((IDataMartDataSetDesign) dataSetDesign).getDataMartDataSetName());
								}
								
								// Has to run before the query object is built, because the
								// constructor arguments below come from the fields it sets.
								populateACLInfo(dataEngine, queryDefn, dataSetDesign, appContext);
												
								// A null aclIndex selects the filter constructor, and that
								// filter may still be null when no row ACLs apply.
								return aclIndex == null ? new DataMartOdiQuery(rclass, aclFilter, dataEngine,
										dataSetDesign, repository, dataSet, accessibleColumnNames, queryDefn, appContext, contextVisitor) 
										: new DataMartOdiQuery(rclass, aclIndex, dataEngine,
												dataSetDesign, repository, dataSet, accessibleColumnNames, queryDefn, appContext, contextVisitor);
							}
						}
					}
				}
			} catch (BirtException e) {
				// Any BirtException raised while loading or checking ACLs reaches the caller
				// wrapped as a DataException.
				throw DataException.wrap(e);
			}

			throw new DataException("Failed to create datamart query");
		}

		/**
		 * Reads the caller's ACL names from the document and maps them to the indexes saved in the
		 * storage. It then loads the per-column ACLs from the META_SECURITY_STREAM and sets the
		 * executor fields. The security stream is closed in finally, even on error.
		 */
		private void populateACLInfo(DataEngineImpl dataEngine,
				IQueryDefinition queryDefn,
				IBaseDataSetDesign dataSetDesign, Map appContext)
				throws DataException {
			DataInputStream metaSecurity = null;
			try {
				IDataContext dataContext = (IDataContext) appContext.get(IDataContext.class.getName());

				// Each early return below leaves full access in place, but those that deny the data set.
				if (dataContext == null) {
					return;
				}
				IDataMartRepository repository = dataContext.getDataMartRepository();
				// A null list and an empty list differ later: null leaves aclIndex null, while an
				// empty list gives newer streams an empty index list.
				List<String> acls = ACLUtil.populateInDocumentACL(dataEngine.getContext(), dataContext.getSecurity());

				if (repository == null)
					return;

				// A caller holding ALL_ACL bypasses every check.
				if (acls != null && acls.contains(ACLUtil.ALL_ACL))
					return;
				
				if (dataEngine.getDataSourceDesign(dataSetDesign.getDataSourceName()) == null) {
					return;
				}
				
				IBaseDataSourceDesign dsource = dataEngine.getDataSourceDesign(dataSetDesign.getDataSourceName());
				if (!(dsource instanceof IDataMartDataSourceDesign)) {
					return;
				}

				IDataMartDataSourceDesign dsDesign = (IDataMartDataSourceDesign) dsource;
				SecuredDataMartStorage storage = DataMartStorageFetcher.getDataMartStorage(repository, dsDesign, dataEngine);
				IDataMartDesign dataMart = repository.getDatamartDesign(dsDesign.getDataMartName());
				// With storage security or the data mart's ACL switched off, checking goes on only
				// when acls is null, or when acls is non-empty in update mode and data object
				// security was enabled in generation for this data set; otherwise access stays
				// full.
				if(!storage.enableSecurity() || !dataMart.isEnableACL()) {
					if(acls == null || (acls.size() > 0 && dataEngine.getContext().getMode() == DataEngineContext.MODE_UPDATE
							&& ACLUtil.isDataObjectSecurityEnabledInGeneration(dataEngine.getContext(), dataSetDesign.getName(), false)) ) {
						// go on as normal
					} else {
						return;
					}
				} else if(storage.enableSecurity() && dataEngine.getContext().getMode() == DataEngineContext.MODE_GENERATION) {
					ACLUtil.saveDataSetSecurityStatusInGeneration(dataEngine.getContext(), dataSetDesign.getName(), false);
				}
				
				// Unlike the query context, this context reads only the storage archive, because
				// the security and row ACL streams live there.
				DataEngineContext fakeContext = DataEngineContext.newInstance(dataEngine.getContext().getMode(), dataEngine.getContext().getScriptContext(),
						storage.getArchiveReader(),
						dataEngine.getContext().getDocWriter(), dataEngine.getContext().getClassLoader());
				fakeContext.enableDashboardMode(dataEngine.getContext().isDashBoardEnabled());
				StreamManager manager = new StreamManager(fakeContext, new QueryResultInfo("DataEngine/DataSets/" + ((IDataMartDataSetDesign) dataSetDesign).getDataMartDataSetName(), null, 0));				
				// A data set with a compare locale needs a stream version of at least 200, or a
				// collation error is raised.
				if(dataSetDesign.getCompareLocale() != null && manager.getVersion() < 200) {
					throw new DataException("data.datamart.collation");
				}
				boolean securityStreamExist = manager.hasInStream(DataEngineContext.META_SECURITY_STREAM,
						StreamManager.ROOT_STREAM, StreamManager.SELF_SCOPE);
				// Without a security stream there is nothing to enforce, so the defaults of full
				// access remain.
				if (!securityStreamExist) {
					return;
				}

				metaSecurity = new DataInputStream(
						manager.getInStream(DataEngineContext.META_SECURITY_STREAM, StreamManager.ROOT_STREAM,
								StreamManager.SELF_SCOPE));
				Map<String, Integer> savedACLs = ACLUtil.getACLMap(storage);
				Map<String, List<Integer>> dataSetMetaACLs = ACLUtil.loadTableDataSetColumnACLs(metaSecurity);
				List<Integer> callerIndexes = new ArrayList<Integer>();
				if (acls != null) {
					// Each ACL name is looked up in the saved map, and a name that is missing adds
					// null to callerIndexes.
					for (String aclValue : acls) {
						callerIndexes.add(savedACLs.get(aclValue));
					}
				}
				
				// The DATASET_KEY entry controls the whole data set. An empty list opens it to
				// all; otherwise the caller must share an index. For example, [2] admits a caller
				// at [2, 7] and denies one at [7].
				List<Integer> dataSetAccessACLs = dataSetMetaACLs.get(ACLUtil.DATASET_KEY);
				accessibleColumnNames = getAccessibleDataSetColumnNames(dataSetMetaACLs, callerIndexes);
				if (!dataSetAccessACLs.isEmpty() && Collections.disjoint(dataSetAccessACLs, callerIndexes)) {
					allowAccessDataSet = false;
					return;
				}
				// Meta queries skip the column and row checks, keeping the computed column list
				// and full row access.
				if (!(queryDefn instanceof DataSetMetaQuery)) {
					// A query reading a column the user may not see gets no rows, as on linked data
					// sets.
					Set<String> readColumns = getAccessedDataSetColumnNames(queryDefn);
					// Keeps only the columns that have ACL entries, so names read by the query but
					// absent from the ACL map never cause denial.
					readColumns.retainAll(dataSetMetaACLs.keySet());
					if (!accessibleColumnNames.containsAll(readColumns)) {
						allowAccessDataSet = false;
						return;
					}
					// Streams below VERSION_2_6_2_1 carry row ACL tables that are applied through an
					// ACLFilter. Newer streams pass the caller's indexes to the query instead, an
					// empty list when the caller holds no ACL, so at most one of aclFilter and
					// aclIndex gets set.
					if( manager.getVersion() < VersionManager.VERSION_2_6_2_1) {
						IRowACL rowACLs = ACLUtil.loadTableRowACLs(manager);
						
						// No filter is set when the stream holds no row ACLs, and then aclFilter
						// stays null.
						if (rowACLs.size() > 0) {
							aclFilter = new ACLFilter(rowACLs, callerIndexes);
						}
					} else {
						aclIndex = acls == null ? null : callerIndexes;
					}
				}
			} catch (BirtException e) {
				throw DataException.wrap(e);
			} catch (IOException e) {
				// IO errors while reading the streams become a DataException carrying only the
				// message; errors while closing in finally are ignored.
				throw new DataException(e.getLocalizedMessage());
			} finally {
				try {
					if (metaSecurity != null)
						metaSecurity.close();
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Calls dataSetAfterOpen before anything else, returns null when no query object exists,
		 * and when access is denied returns an iterator with no rows instead of running the query.
		 */
		protected IResultIterator executeOdiQuery(IEventHandler eventHandler) throws DataException {
			dataSetAfterOpen();
			if (odiQuery == null)
				return null;
			final IEventHandler handler = eventHandler;
			if (!allowAccessDataSet) {
				// the data set is not accessible: expose an empty result
				return new IResultIterator() {

					@Override
					public IResultClass getResultClass() throws DataException {
						// The result class is still exposed so that metadata and saving work on
						// the empty result.
						return getRClass();
					}

					@Override
					public boolean next() throws DataException {
						return false;
					}

					@Override
					public void first(int groupingLevel) throws DataException {
					}

					@Override
					public void last(int groupingLevel) throws DataException {
					}

					@Override
					public IResultObject getCurrentResult() throws DataException {
						return null;
					}

					@Override
					public int getCurrentResultIndex() throws DataException {
						return 0;
					}

					@Override
					public int getCurrentGroupIndex(int groupLevel) throws DataException {
						return 0;
					}

					@Override
					public int getStartingGroupLevel() throws DataException {
						return 0;
					}

					@Override
					public int getEndingGroupLevel() throws DataException {
						return 0;
					}

					@Override
					public void close() throws DataException {
					}

					@Override
					public int[] getGroupStartAndEndIndex(int groupLevel) throws DataException {
						return null;
					}

					@Override
					public ResultSetCache getResultSetCache() {
						return null;
					}

					@Override
					public int getRowCount() throws DataException {
						return 0;
					}

					@Override
					public IExecutorHelper getExecutorHelper() {
						return null;
					}

					@Override
					public void doSave(StreamWrapper streamsWrapper, boolean isSubQuery) throws DataException {
						// Writes a group count of 0 to the group info stream and closes it; an
						// IOException is only printed.
						if (streamsWrapper.getStreamForGroupInfo() != null) {
							try {
								IOUtil.writeInt(streamsWrapper.getStreamForGroupInfo(), 0);
								streamsWrapper.getStreamForGroupInfo().close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						((ResultClass) getResultClass()).doSave(streamsWrapper.getStreamForResultClass(),
								handler.getAllColumnBindings(),
								streamsWrapper.getStreamManager().getVersion());
						try {
							streamsWrapper.getStreamForResultClass().close();
						} catch (IOException e) {
						}
					}

					@Override
					public void incrementalUpdate(StreamWrapper streamsWrapper, int rowCount, boolean isSubQuery)
							throws DataException {
					}
					
					@Override
					public Object getAggrValue(String aggrName) throws DataException {
						return null;
					}
				};
			}

			// Otherwise the prepared query runs with the caller's event handler.
			return ((IPreparedDSQuery) odiQuery).execute(eventHandler);
		}

		@Override
		public IResultMetaData getResultMetaData() throws DataException {
			// Metadata combines the query's column bindings with the result class from getRClass,
			// which may be null.
			return new ColumnBindingMetaData(queryDefn, getRClass());
		}

		/**
		 * Reads the result class from either query type this executor creates; any other query
		 * object yields null.
		 */
		private IResultClass getRClass() throws DataException {
			IResultClass resultClass = null;
			if (odiQuery instanceof DataMartOdiQuery) {
				resultClass = ((DataMartOdiQuery) odiQuery).getResultClass();
			} else if (odiQuery instanceof DataSourceQuery) {
				resultClass = ((DataSourceQuery) odiQuery).getResultClass();
			}
			return resultClass;
		}
	}
}
