/*
 * Answers a BIRT data-engine query from a data mart's stored data set, using per-column indexes
 * kept in the data mart storage to narrow rows before they are loaded. Construction fixes the
 * result class from the given metadata, the computed columns, the result set hints and the
 * accessible-column list. execute resolves the storage, builds a map from column name to index,
 * and picks one of three row sources: a linked data set query, a distinct-value read from one
 * index, or a row-id-restricted load of the stored data. Filters that an index answers are removed
 * from the FilterByRow fetch event so they are not evaluated again per row, and the row source is
 * then wrapped in a cached or simple result set.
 */
package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.DataSetMetaQuery;
import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;
import com.obvivio.birt.data.engine.impl.index.BTreeIndex;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.query.PreparedLinkedDataSetQuery;
import com.ibm.icu.text.Collator;

import it.uniroma3.mat.concise.IntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.core.data.IColumnBinding;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.DataEngineContext;
import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.IComputedColumn;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.birt.data.engine.api.IGroupDefinition;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.api.ISortDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseQueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.api.querydefn.ComputedColumn;
import org.eclipse.birt.data.engine.api.querydefn.QueryDefinition;
import org.eclipse.birt.data.engine.api.querydefn.ScriptExpression;
import org.eclipse.birt.data.engine.api.querydefn.SubqueryDefinition;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.BaseQuery;
import org.eclipse.birt.data.engine.executor.CountLimitDataSetPopulator;
import org.eclipse.birt.data.engine.executor.QueryExecutionStrategyUtil;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.executor.dscache.DataSetToCache;
import org.eclipse.birt.data.engine.executor.transform.CachedResultSet;
import org.eclipse.birt.data.engine.executor.transform.SimpleResultSet;
import org.eclipse.birt.data.engine.expression.CompareHints;
import org.eclipse.birt.data.engine.expression.ExprEvaluateUtil;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.DataSetRuntime;
import org.eclipse.birt.data.engine.impl.FilterByRow;
import org.eclipse.birt.data.engine.impl.IQueryContextVisitor;
import org.eclipse.birt.data.engine.impl.document.QueryResultInfo;
import org.eclipse.birt.data.engine.impl.document.RDLoad;
import org.eclipse.birt.data.engine.impl.document.RDUtil;
import org.eclipse.birt.data.engine.impl.document.viewing.DataSetResultSet;
import org.eclipse.birt.data.engine.impl.document.viewing.DistinctValueDataSet;
import org.eclipse.birt.data.engine.impl.document.viewing.ExprMetaUtil;
import org.eclipse.birt.data.engine.impl.document.viewing.IDataSetResultSet;
import org.eclipse.birt.data.engine.impl.index.DataSetInMemoryStringIndex;
import org.eclipse.birt.data.engine.impl.index.IDataSetIndex;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IEventHandler;
import org.eclipse.birt.data.engine.odi.IPreparedDSQuery;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultIterator;
import org.eclipse.birt.data.engine.odi.IResultObject;
import org.eclipse.datatools.connectivity.oda.spec.QuerySpecification;

public class DataMartOdiQuery extends BaseQuery implements IPreparedDSQuery {
	private Map appContext;
	/**
	 * Result class built once at construction by populateResultClass; execute declares a local
	 * variable of the same name that shadows it.
	 */
	private IResultClass rclass;
	private DataEngineImpl dataEngine;
	private IBaseDataSetDesign dataSetDesign;
	private IDataMartRepository repository;
	private DataSetRuntime dataSet;

	/**
	 * Null means no column restriction; otherwise populateResultClass drops or flags any column
	 * whose name and alias are both absent from this list.
	 */
	private List<String> accessibleColumnNames;
	/**
	 * Set only by the list-based constructor. When non-null, execute loads the row ACL index, and
	 * the one-column selector shortcut is not taken.
	 */
	private List<Integer> acls;
	/**
	 * Set only by the deprecated constructor, which also registers it as a fetch event; like acls,
	 * a non-null value blocks the selector shortcut.
	 */
	private ACLFilter aclFilter;
	private IQueryDefinition query;
	private IQueryContextVisitor queryContextVisitor;

	/**
	 * Registers the ACL filter as a fetch event, so it runs on each fetched row. acls stays null
	 * here, so no ACL index lookup narrows the rows; handleFilters later gives this filter the
	 * surviving row ids.
	 */
	@Deprecated
	public DataMartOdiQuery(IResultClass rclass, ACLFilter aclFilter,
			DataEngineImpl dataEngine, IBaseDataSetDesign dataSetDesign,
			IDataMartRepository repository, DataSetRuntime dataSet,
			List<String> accessibleColumnNames, IQueryDefinition query,
			Map appContext, IQueryContextVisitor contextVisitor)
			throws DataException {
		this(rclass, dataEngine, dataSetDesign, repository, dataSet,
				accessibleColumnNames, query, appContext, contextVisitor);
		if (aclFilter != null) {
			addOnFetchEvent(aclFilter);
		}

		this.aclFilter = aclFilter;
	}
	

	/**
	 * Stores the ACL id list after the shared setup. execute and getACLQualifiedRowIndex use it to
	 * restrict rows through the row ACL index held in storage.
	 */
	public DataMartOdiQuery(IResultClass rclass, List<Integer> acls,
			DataEngineImpl dataEngine, IBaseDataSetDesign dataSetDesign,
			IDataMartRepository repository, DataSetRuntime dataSet,
			List<String> accessibleColumnNames, IQueryDefinition query,
			Map appContext, IQueryContextVisitor visitor) throws DataException {
		this(rclass, dataEngine, dataSetDesign, repository, dataSet,
				accessibleColumnNames, query, appContext, visitor);
		this.acls = acls;
	}
	/**
	 * dataEngine, dataSetDesign, dataSet, query and accessibleColumnNames must all be assigned
	 * before populateResultClass runs, because it reads each of them. appContext and the visitor
	 * are not used there, so they are assigned afterwards.
	 */
	private DataMartOdiQuery(IResultClass rclass, DataEngineImpl dataEngine,
			IBaseDataSetDesign dataSetDesign, IDataMartRepository repository,
			DataSetRuntime dataSet, List<String> accessibleColumnNames,
			IQueryDefinition query, Map appContext, IQueryContextVisitor visitor)
			throws DataException {
		this.dataEngine = dataEngine;
		this.dataSetDesign = dataSetDesign;
		this.repository = repository;
		this.dataSet = dataSet;
		this.accessibleColumnNames = accessibleColumnNames;
		this.query = query;
		this.rclass = populateResultClass(rclass);
		this.appContext = appContext;
		queryContextVisitor = visitor;
	}

	public IResultClass getResultClass() {
		return rclass;
	}

	/**
	 * Has an empty body. execute closes a DataSetResultSet row source itself on the
	 * complex-strategy path.
	 */
	public void close() {
	}
	

	/**
	 * Matches the name against either the name or the alias of each column, and keeps scanning
	 * after a hit, so the cost is linear in the list size either way.
	 */
	private boolean isExistedColumn(String name, List<ResultFieldMetadata> columns)
	{
		boolean exist = false;
		for (int i = 0; i < columns.size(); i++)
		{
			if (name.equals(columns.get(i).getName()) || name.equals(columns.get(i).getAlias()))
			{
				exist = true;
			}
		}
		
		return exist;
	}
	/**
	 * Pulls the column references written with the given indicator, such as "dataSetRow" or "row",
	 * out of the expression text, and appends each matching non-custom field of rclass once. An
	 * expression that fails to parse contributes no columns.
	 */
	private void populateResultField(String expr,
			List<ResultFieldMetadata> columns, String indicator) {
		try {
			
			List names = ExpressionUtil.extractColumnExpressions(expr,
					indicator);
			for (int i = 0; i < names.size(); i++) {
				IColumnBinding b = (IColumnBinding) names.get(i);
				String name = b.getResultSetColumnName();
				// A field index greater than 0 means getFieldIndex found the name; a missing name
				// gives -1 and is skipped.
				if (name != null && rclass.getFieldIndex(name) > 0)
				{
					if (!isExistedColumn(name, columns))
					{
						ResultFieldMetadata meta = rclass.getFieldMetaData(rclass.getFieldIndex(name));
						if (!meta.isCustom())
						{
							columns.add(meta);
						}
					}
				}
			}
		} catch (BirtException ignore) {

		}
	}

	/**
	 * A sort with an expression is parsed for column references. A sort on a bare column name adds
	 * that field directly, without the duplicate check populateResultField applies.
	 */
	private void populateInvolvedColumnsFromSorts(List<ISortDefinition> sorts,
			List<ResultFieldMetadata> involvedColumns, String indicator)
			throws DataException {
		for (int i = 0; i < sorts.size(); i++) {
			ISortDefinition sort = sorts.get(i);
			if (sort.getExpression() != null) {
				populateResultField(sort.getExpression().getText(),
						involvedColumns, indicator);
			} else {
				int fieldIndex = rclass.getFieldIndex(sort.getColumn());
				if (fieldIndex > -1) {
					ResultFieldMetadata m = rclass.getFieldMetaData(fieldIndex);
					if (m != null) {
						involvedColumns.add(m);
					}
				}
			}
		}
	}

	private void populateInvolvedColumnsFromFilters(
			List<IFilterDefinition> filters,
			List<ResultFieldMetadata> involvedColumns, String indicator) {
		for (int i = 0; i < filters.size(); i++) {
			IFilterDefinition filter = filters.get(i);
			populateInvolvedColumnsForExpression(filter.getExpression(),
					involvedColumns, indicator);
		}
	}

	/**
	 * A script expression is scanned whole. A conditional expression has its tested expression
	 * scanned, plus each operand that is a script expression. Any other expression kind adds
	 * nothing.
	 */
	private void populateInvolvedColumnsForExpression(IBaseExpression expr,
			List<ResultFieldMetadata> involvedColumns, String indicator) {
		if (expr instanceof IScriptExpression) {
			populateResultField(((IScriptExpression) expr).getText(),
					involvedColumns, indicator);
		} else if (expr instanceof IConditionalExpression) {
			IConditionalExpression expression = (IConditionalExpression) expr;
			populateResultField(expression.getExpression().getText(),
					involvedColumns, indicator);
			if (expression.getOperand1() != null
					&& expression.getOperand1() instanceof IScriptExpression) {
				populateResultField(
						((IScriptExpression) expression.getOperand1()).getText(),
						involvedColumns, indicator);
			}
			if (expression.getOperand2() != null
					&& expression.getOperand2() instanceof IScriptExpression) {
				populateResultField(
						((IScriptExpression) expression.getOperand2()).getText(),
						involvedColumns, indicator);

			}
		}
	}

	/**
	 * Computes the smallest set of stored columns the query touches, so that only those need
	 * loading. With bindings, it gathers columns from data set filters, binding expressions,
	 * aggregate arguments, query filters, sorts, group keys, group filters, group sorts and
	 * computed columns. Without bindings, it takes every original column with hints applied. A
	 * DataException anywhere falls back to the full rclass.
	 */
	public IResultClass getInvolvedColumns() throws DataException {
		List<ResultFieldMetadata> involvedColumns = new ArrayList<ResultFieldMetadata>();
		try {
			List dataSetFilter = null;
			List queryFilter = null;
			// If several FilterByRow events exist, the last one supplies both filter lists. Data
			// set filters are scanned under both indicators, because they may refer to a column
			// either way.
			if (getFetchEvents() != null) {
				for (int i = 0; i < getFetchEvents().size(); i++) {
					Object o = getFetchEvents().get(i);
					if (o instanceof FilterByRow) {
						FilterByRow fbr = (FilterByRow) o;
						dataSetFilter = fbr.getFilterList(FilterByRow.DATASET_FILTER);
						queryFilter = fbr
								.getFilterList(FilterByRow.QUERY_FILTER);
					}
				}
				if (dataSetFilter != null) {
					populateInvolvedColumnsFromFilters(dataSetFilter,
							involvedColumns, "dataSetRow");
					populateInvolvedColumnsFromFilters(dataSetFilter,
							involvedColumns, "row");
				}

			}
			if (getQueryDefinition().getBindings().size() > 0) {
				Iterator<IBinding> bindings = getQueryDefinition().getBindings()
						.values().iterator();
				// The iterator is advanced exactly once per binding, matching the map size read on
				// each pass.
				for (int i = 0; i < getQueryDefinition().getBindings().size(); i++) {
					IBinding binding = bindings.next();
					if (binding.getExpression() instanceof IScriptExpression) {
						populateInvolvedColumnsForExpression(binding.getExpression(), involvedColumns, "dataSetRow");
					}
					if (binding.getAggrFunction() != null) {
						for (IBaseExpression e : (List<IBaseExpression>) binding.getArguments()) {
							populateInvolvedColumnsForExpression(e,
									involvedColumns, "dataSetRow");
						}
					}
				}
				if (queryFilter != null) {
					populateInvolvedColumnsFromFilters(queryFilter,
							involvedColumns, "dataSetRow");
				}

				populateInvolvedColumnsFromSorts(getQueryDefinition()
						.getSorts(), involvedColumns, "dataSetRow");
				for (int i = 0; i < getQueryDefinition().getGroups().size(); i++) {
					IGroupDefinition group = (IGroupDefinition) getQueryDefinition()
							.getGroups().get(i);
					populateResultField(group.getKeyExpression(),
							involvedColumns, "dataSetRow");
					populateInvolvedColumnsFromFilters(group.getFilters(),
							involvedColumns, "dataSetRow");
					populateInvolvedColumnsFromSorts(group.getSorts(),
							involvedColumns, "dataSetRow");
				}

				// Computed column expressions are scanned under both indicators, for the same
				// reason as the data set filters.
				List computedColumns = dataSet.getComputedColumns();
				for (Object o : computedColumns) {
					ComputedColumn cc = (ComputedColumn) o;
					populateInvolvedColumnsForExpression(cc.getExpression(),
							involvedColumns, "row");
					populateInvolvedColumnsForExpression(cc.getExpression(),
							involvedColumns, "dataSetRow");
				}
			} else {
				// No bindings: every original column is involved, so the hint values are copied
				// onto all matching fields.
				addOriginalMetadata(rclass, involvedColumns);
				if (dataSet.getResultSetHints() != null) {
					List hintList = dataSet.getResultSetHints();
					for (int i = 0; i < hintList.size(); i++) {
						IColumnDefinition columnDefinition = (IColumnDefinition) hintList
								.get(i);
						for (int j = 0; j < involvedColumns.size(); j++) {
							ResultFieldMetadata resultFieldMetadata = involvedColumns
									.get(j);
							if (columnDefinition.getColumnName().equals(
									resultFieldMetadata.getName())) {
								resultFieldMetadata
										.setAlias(columnDefinition.getAlias());
								resultFieldMetadata
										.setAnalysisType(columnDefinition
												.getAnalysisType());
								resultFieldMetadata
										.setIndexColumn(columnDefinition
												.isIndexColumn());
								resultFieldMetadata
										.setCompressedColumn(columnDefinition
												.isCompressedColumn());
								break;
							}
						}
					}
				}
			}
		} catch (DataException e) {
			// fall back to the metadata of the whole data set
			return rclass;
		}

		// Keeps at least the first field of rclass, so the result class is never empty. For
		// example, bindings that reference only computed columns collect nothing and end here with
		// one column.
		if (involvedColumns.isEmpty()) {
			involvedColumns.add(rclass.getFieldMetaData(1));
		}
		setColumnsMetadataInfo(involvedColumns);
		return new ResultClass(involvedColumns);
	}

	/**
	 * For each hint, copies alias, analysis type, index flag and compressed flag onto the first
	 * column whose name equals the hint's column name. Columns without a hint keep their values,
	 * and hints naming no column are ignored.
	 */
	private void setColumnsMetadataInfo(List<ResultFieldMetadata> columns) {
		if (dataSet.getResultSetHints() != null) {
			List hintList = dataSet.getResultSetHints();
			for (int i = 0; i < hintList.size(); i++) {
				IColumnDefinition columnDefinition = (IColumnDefinition) hintList
						.get(i);
				for (int j = 0; j < columns.size(); j++) {
					ResultFieldMetadata resultFieldMetadata = columns.get(j);
					if (columnDefinition.getColumnName().equals(
							resultFieldMetadata.getName())) {
						resultFieldMetadata.setAlias(columnDefinition
								.getAlias());
						resultFieldMetadata
								.setAnalysisType(columnDefinition
										.getAnalysisType());
						resultFieldMetadata.setIndexColumn(columnDefinition
								.isIndexColumn());
						resultFieldMetadata
								.setCompressedColumn(columnDefinition
										.isCompressedColumn());
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns null, rather than throwing, when the data set's data source design is missing or is
	 * not a data mart design.
	 */
	public IResultIterator execute(IEventHandler eventHandler)
			throws DataException {

		if (dataEngine.getDataSourceDesign(dataSetDesign
				.getDataSourceName()) == null) {
			return null;
		}
		
		IBaseDataSourceDesign dsource = dataEngine
				.getDataSourceDesign(dataSetDesign
			.getDataSourceName());
		if (!(dsource instanceof IDataMartDataSourceDesign)) {
			return null;
		}

		IDataMartDataSourceDesign dsDesign = (IDataMartDataSourceDesign) dsource;

		SecuredDataMartStorage storage = DataMartStorageFetcher
				.getDataMartStorage(repository, dsDesign, dataEngine);

		// Built from the engine context's mode, script context, writer and class loader, but
		// reading documents from the data mart archive. In dashboard mode it reads only the
		// archive; otherwise it reads a CombinedDocReader over the engine's document reader and
		// the archive.
		DataEngineContext fakeContext = null;
		try {
			fakeContext = DataEngineContext.newInstance(dataEngine.getContext()
					.getMode(), dataEngine.getContext().getScriptContext(),
					dataEngine.getContext().isDashBoardEnabled() ? storage
							.getArchiveReader()
							: new CombinedDocReader(dataEngine.getContext()
									.getDocReader(), storage
									.getArchiveReader()), dataEngine
							.getContext().getDocWriter(), dataEngine
							.getContext().getClassLoader());
			fakeContext.enableDashboardMode(dataEngine.getContext()
					.isDashBoardEnabled());
		} catch (BirtException e) {
			throw DataException.wrap(e);
		}

		String dataMartDataSetName = ((IDataMartDataSetDesign) dataSetDesign)
				.getDataMartDataSetName();
		// Each stored index is keyed in storage as the data mart data set name, then "|$|", then
		// the column name, and is loaded with the field's value class. Fields with no stored
		// object get no map entry.
		Map<String, IDataSetIndex> index = new HashMap<String, IDataSetIndex>();
		for (int i = 1; i <= rclass.getFieldCount(); i++) {
			String colName = rclass.getFieldName(i);
			String storageKey = dataMartDataSetName + "|$|"
					+ colName;
			Class fieldValueClass = rclass.getFieldValueClass(i);
			Object o = storage.getDataObject(storageKey, fieldValueClass, dataEngine.getSession().getCurrentClassLoader() );
			if (o != null) {
				// A BTreeIndex compares keys using the referenced data set's null ordering and a
				// collator for its compare locale; with no locale the collator is null.
				if (o instanceof BTreeIndex)
				{
					IBaseDataSetDesign referDataSetDesign = ((IDataMartDataSetDesign)dataSetDesign).getReferencedDataSet();
		        	String nullOrdering = referDataSetDesign.getNullsOrdering();
		        	Collator collator =referDataSetDesign.getCompareLocale( )==null? null:Collator.getInstance(referDataSetDesign.getCompareLocale( ));
		        	((BTreeIndex)o).setCompareHints(new CompareHints( collator, nullOrdering ));
				}
					
				index.put(colName, (IDataSetIndex) o);
				// The index is registered under the alias too when it differs from the name, so
				// filter and selector lookups by either name find it.
				if (!colName.equals(rclass.getFieldAlias(i)))
				{
					index.put(rclass.getFieldAlias(i), (IDataSetIndex) o);
				}
			}
		}
		// The row ACL index is loaded only when an ACL id list was given, and is stored in the
		// same map under its reserved name.
		if (acls != null) {
			String storageKey = dataMartDataSetName + "|$|"
					+ ACLUtil.ROW_ACL_INDEX_NAME;
			Object o = storage.getDataObject(storageKey, Integer.class, dataEngine.getSession().getCurrentClassLoader());
			if (o != null) {
				index.put(ACLUtil.ROW_ACL_INDEX_NAME,
						(IDataSetIndex) o);
			}
		}

		// Stays null on the cache path, so that executeDataSetQuery falls back to the result class
		// stored with the data.
		IResultClass rclass = null;
		IDataSetPopulator dataSetResult = null;
		boolean saveToCache = dataEngine.getSession().getDataSetCacheManager()
				.doesSaveToCache();
		String[] dataSetColName = getSelectorColumnName();

		IBaseDataSetDesign baseDesign = ((IDataMartDataSetDesign) dataSetDesign)
				.getReferencedDataSet();
		// Linked data set branch: the referenced design is run as its own query, with one binding
		// per projected column that reads the data set row column of the same name. The indexes
		// and filters prepared above are not used in this branch.
		if (baseDesign instanceof ILinkedDataSetDesign) {
			try {
				IColumnDefinition[] selectedColumns = null;
				if (((IDataMartDataSetDesign) dataSetDesign)
						.getProjectedColumns() != null
						&& ((IDataMartDataSetDesign) dataSetDesign)
								.getProjectedColumns().length > 0) {
					selectedColumns = ((IDataMartDataSetDesign) dataSetDesign)
							.getProjectedColumns();
				}
				List<ResultFieldMetadata> projectedColumns = new ArrayList<ResultFieldMetadata>();
				List<String> bindingNames = new ArrayList<String>();
				final QueryDefinition qd = new QueryDefinition();
				qd.setName(query.getName());
				if (selectedColumns != null) {
					for (IColumnDefinition defn : selectedColumns) {
						Binding binding = new Binding(defn.getColumnName());
						binding
								.setExpression(new ScriptExpression(
										ExpressionUtil
												.createDataSetRowExpression(defn
														.getColumnName())));
						binding.setDataType(defn.getDataType());
						qd.addBinding(binding);
						bindingNames.add(binding.getBindingName());
					}
					populateSelectedColumnsToProjectedColumns(projectedColumns,
							selectedColumns);
				}

				// With no projected columns this result class is empty, so each row produced below
				// is an empty array.
				final IResultClass resultClass = new ResultClass(
						projectedColumns);

				IQueryResults qr = new PreparedLinkedDataSetQuery(dataEngine,
						qd, baseDesign, appContext, queryContextVisitor)
						.execute(null);
				final org.eclipse.birt.data.engine.api.IResultIterator resultIt = qr
						.getResultIterator();
				// Copies each row of the linked result into a ResultObject in projected-column
				// order, and returns null once the linked iterator is exhausted, which ends the
				// row stream.
				dataSetResult = new IDataSetPopulator() {
					public IResultObject next() throws DataException {
						try {
							if (!resultIt.next()) {
								return null;
							}
						} catch (BirtException e) {
							throw DataException.wrap(e);
						}
						Object[] values = new Object[resultClass.getFieldCount()];
						for (int i = 0; i < values.length; i++) {
							try {
								values[i] = resultIt.getValue(resultClass
										.getFieldName(i + 1));
							} catch (BirtException e) {
								throw DataException.wrap(e);
							}
						}
						return new ResultObject(resultClass, values);
					}
				};
			} catch (BirtException ex) {
				throw DataException.wrap(ex);
			}

		} else {

			// Distinct-value shortcut. It requires exactly one binding, no query filters or
			// groups, distinct values switched on, an index for the selected column, and no ACL
			// restriction of either kind. The result class is then narrowed to that single field.
			if (isOneColumnSelector() && index.containsKey(dataSetColName[0]) && acls == null && aclFilter == null) {
				List fieldList = new ArrayList();
				fieldList
						.add(this.rclass.getFieldMetaData(this.rclass.getFieldIndex(dataSetColName[0])));
				rclass = new ResultClass(fieldList);
				dataSetResult = executeSelectorQuery(rclass, index);
			} else {
				// General path: row ids are narrowed by the ACL index and by any filters an index
				// can answer; a null set means every stored row.
				IntSet validRowIds = handleFilter(fakeContext, index,
						saveToCache);
				// Without caching, only the involved columns are loaded. With caching, rclass
				// stays null so that the whole stored row is read, and handleFilter also leaves
				// query filters alone.
				if (!saveToCache) {
					rclass = getInvolvedColumns();
				}
				dataSetResult = executeDataSetQuery(storage, fakeContext,
						dataMartDataSetName, index, rclass, validRowIds);
				// The result class actually loaded is read back from the row source, so the
				// wrapping below matches it.
				rclass = ((IDataSetResultSet) dataSetResult).getResultClass();
			}
		}

		IResultIterator resultIterator = null;

		// Cache path: CountLimitDataSetPopulator caps the rows at the cache manager's capability
		// before DataSetToCache receives them.
		if (saveToCache) {
			IResultClass resultClass = populateResultClass(rclass);
			int countLimit = dataEngine.getSession()
					.getDataSetCacheManager().getCacheCapability();

			resultIterator = new CachedResultSet(this, resultClass,
					new DataSetToCache(new CountLimitDataSetPopulator(
							dataSetResult, countLimit, resultClass),
							resultClass, dataEngine.getSession()),
					eventHandler, dataEngine.getSession());
		} else {
			IResultClass resultClass = populateResultClass(rclass);
			QueryExecutionStrategyUtil.Strategy strategy = QueryExecutionStrategyUtil
					.getQueryExecutionStrategy(dataEngine.getSession(),
							(IQueryDefinition) getQueryDefinition(),
							dataSetDesign);
			// The complex strategy buffers rows in a CachedResultSet. The DataSetResultSet row
			// source is closed only after that result set has been constructed from it.
			if (strategy == QueryExecutionStrategyUtil.Strategy.Complex) {
				resultIterator = new CachedResultSet(this, resultClass,
						new DataMartDataSetPopulator(dataSetResult,
								resultClass), eventHandler, dataEngine
								.getSession());
				if (dataSetResult instanceof DataSetResultSet) {
					((DataSetResultSet) dataSetResult).close();
				}

			} else {
				// Otherwise rows stream through a SimpleResultSet with the query's grouping;
				// look-ahead is passed as true only for the SimpleLookingFoward strategy.
				SimpleResultSet simple = new SimpleResultSet(
						this,
						new DataMartDataSetPopulator(dataSetResult, resultClass),
						resultClass, eventHandler, getGrouping(), dataEngine
								.getSession(),
						strategy == QueryExecutionStrategyUtil.Strategy.SimpleLookingFoward);
				resultIterator = simple.getResultSetIterator();
			}
		}
		return resultIterator;
	}

	/**
	 * False for a null name or a name absent from rclass; otherwise the index flag of that field.
	 */
	private boolean isIndexColumn(String columnName) throws DataException {
		if (columnName == null)
			return false;
		if (rclass.getFieldIndex(columnName) == -1)
			return false;
		return rclass.isIndexColumn(rclass.getFieldIndex(columnName));
	}

	/**
	 * Sorts are not checked, so a sorted single-binding distinct query still qualifies.
	 */
	private boolean isOneColumnSelector() {
		if (getQueryDefinition().getBindings().size() != 1)
			return false;
		if (getQueryDefinition().getFilters().size() > 0) {
			return false;
		}
		if (getQueryDefinition().getGroups().size() > 0) {
			return false;
		}
		if (!getQueryDefinition().getDistinctValue()) {
			return false;
		}
		return true;

	}

	/**
	 * Every key in the column index becomes a one-column row, so distinct values are produced
	 * without reading the stored rows. execute guarantees the map holds this column.
	 */
	private IDataSetPopulator executeSelectorQuery(IResultClass rClass,
			Map<String, IDataSetIndex> index) throws DataException {
		try {
			String dataSetColName = getSelectorColumnName()[0];
			IDataSetIndex colIndex = index.get(dataSetColName);

			return new DistinctValueDataSet(rClass, colIndex
					.getAllKeyValues());
		} catch (BirtException e) {
			throw DataException.wrap(e);
		}
	}

	/**
	 * One slot per binding, in the bindings map's iteration order. A slot holds the data set
	 * column name extracted from the binding's script expression. It is null when the expression
	 * is not a script expression, when no name is extracted, or when extraction throws.
	 */
	private String[] getSelectorColumnName() throws DataException {
		String[] dataSetColName = new String[getQueryDefinition().getBindings()
				.size()];
		Iterator bindings = getQueryDefinition().getBindings().values()
				.iterator();
		for (int i = 0; i < getQueryDefinition().getBindings().size(); i++) {
			IBinding binding = (IBinding) bindings.next();
			if (binding.getExpression() instanceof IScriptExpression) {
				try {
					dataSetColName[i] = ExpressionUtil
							.getColumnName(((IScriptExpression) binding
									.getExpression()).getText());
				} catch (BirtException e) {
				}
			}
		}
		return dataSetColName;
	}

	/**
	 * Loads the stored data set saved under "DataEngine/DataSets/" plus the data mart data set
	 * name, reading only the rows in validRowIds when that set is non-null, along with the
	 * storage's string table for the data set.
	 */
	private IDataSetResultSet executeDataSetQuery(
			SecuredDataMartStorage storage, DataEngineContext fakeContext,
			String dataMartDataSetName, Map<String, IDataSetIndex> index,
			IResultClass rclass, IntSet validRowIds) throws DataException {

		RDLoad rdLoad = RDUtil.newLoad(
				dataEngine.getContext().getTmpdir(), fakeContext,
				new QueryResultInfo("DataEngine/DataSets/"
						+ ((IDataMartDataSetDesign) dataSetDesign)
								.getDataMartDataSetName(), null, 0));
			// Only in-memory string indexes are handed to the loader, under the same keys as in
			// index, including the alias keys.
			Map<String, DataSetInMemoryStringIndex> readingIndex = new HashMap<String, DataSetInMemoryStringIndex>();
		for (Map.Entry<String, IDataSetIndex> entry:index.entrySet())
			{
				if (entry.getValue() instanceof DataSetInMemoryStringIndex)
					readingIndex.put(entry.getKey(), (DataSetInMemoryStringIndex)entry.getValue());
			}
			// A new map, not the query's appContext, is passed to the loader; its single entry has
			// the IDataContext interface name as both key and value.
			HashMap<String, Object>  fakeAppContext =  new HashMap<String, Object>();
			fakeAppContext.put("com.obvivio.birt.data.api.IDataContext","com.obvivio.birt.data.api.IDataContext");
			// A null rclass, as on the cache path, loads the full stored result class.
			IResultClass targetResultClass = rclass == null? rdLoad.loadResultClass(): rclass;
			IDataSetResultSet dataSetResult;
			// The two calls differ only in the final boolean: false when the engine option equals
			// 5 or the mode is generation, true otherwise. The string table is always fetched with
			// the stored result class, not the target one.
			if (dataEngine.getContext().getDataEngineOption( ) == 5 || dataEngine.getContext( ).getMode( ) == DataEngineContext.MODE_GENERATION )
			{
				dataSetResult =  rdLoad.loadDataSetData(targetResultClass, validRowIds,
						storage.getStringTable(dataMartDataSetName, rdLoad.loadResultClass( )), readingIndex, false, fakeAppContext);
			}
			else
			{
				dataSetResult =
						rdLoad.loadDataSetData(targetResultClass, validRowIds,
						storage.getStringTable(dataMartDataSetName, rdLoad.loadResultClass( )), readingIndex, true, fakeAppContext);
			}
		return dataSetResult;
	}

	/**
	 * Row ids are narrowed in order: ACL rows first, then data set filters, then query filters
	 * (only when not caching), or else the dimension shortcut. A null result leaves rows
	 * unrestricted.
	 */
	private IntSet handleFilter(DataEngineContext fakeContext,
			Map<String, IDataSetIndex> index, boolean saveToCache)
			throws DataException {
		IntSet validRowIds = getACLQualifiedRowIndex(index);
		if (dataSetDesign.getFilters() != null
				&& !dataSetDesign.getFilters().isEmpty()) {
			validRowIds = handleFilters(fakeContext, index, validRowIds,
					dataSetDesign.getFilters(), true);
		}
		if (!getQueryDefinition().getFilters().isEmpty() && !saveToCache) {
			validRowIds = handleFilters(fakeContext, index, validRowIds,
					getQueryDefinition().getFilters(), false);
		} else if (isDistinctQueryForDimensionWithIndex())
		// restrict the rows to those having a key in the dimension column index
		{
			// For example, ACL rows {1,4,7} and index key rows {4,7,9} leave {4,7}; with no ACL
			// rows the key rows {4,7,9} are used as they are.
			String dimensionColumn = getDimensionColumn().get(0);
			if (index.containsKey(dimensionColumn)) {
				IDataSetIndex colIndex = index.get(dimensionColumn);
				validRowIds = validRowIds == null ? (IntSet) colIndex.getAllKeyRows()
						: validRowIds.intersection((IntSet) colIndex.getAllKeyRows());
			}
		}
		return validRowIds;
	}

	/**
	 * Null when there is no ACL list or no ACL index. Otherwise, the rows the ACL index returns
	 * for the list under OP_IN, the operator used for value lists in handleFilters.
	 */
	private IntSet getACLQualifiedRowIndex(Map<String, IDataSetIndex> index)
			throws DataException {
		IntSet aclRows = null;
		if (acls != null) {
			if (index.containsKey(ACLUtil.ROW_ACL_INDEX_NAME)) {
				IDataSetIndex aclIndex = index
						.get(ACLUtil.ROW_ACL_INDEX_NAME);

				aclRows = (IntSet) aclIndex.getKeyIndex(acls, IConditionalExpression.OP_IN);
			}
		}
		return aclRows;
	}

	/**
	 * True only for a distinct query with no data set or query filters, whose bindings all name
	 * columns, with exactly one dimension column, no measure column, and every attribute column
	 * tied to that one column.
	 */
	private boolean isDistinctQueryForDimensionWithIndex()
			throws DataException {
		if (dataSetDesign.getFilters() != null
				&& !dataSetDesign.getFilters().isEmpty()) {
			return false;
		}
		if (!getQueryDefinition().getFilters().isEmpty()) {
			return false;
		}

		if (!getQueryDefinition().getDistinctValue()) {
			return false;
		}
		// A null slot means some binding is not a plain column reference, which disqualifies the
		// query.
		String[] dataSetColName = getSelectorColumnName();

		for (int i = 0; i < dataSetColName.length; i++) {
			if (dataSetColName[i] == null)
				return false;
		}

		List<String> dimensionColumn = getDimensionColumn();
		if (dimensionColumn.size() != 1)
			return false;

		// Dimension columns and columns of other analysis types pass. For example, REGION as the
		// dimension with REGION_NAME as its attribute gives true, while adding a SALES measure
		// gives false.
		for (int i = 0; i < dataSetColName.length; i++) {
			ResultFieldMetadata meta = rclass.getFieldMetaData(rclass
					.getFieldIndex(dataSetColName[i]));
			if (IColumnDefinition.ANALYSIS_MEASURE == meta.getAnalysisType()) {
				return false;
			} else if (IColumnDefinition.ANALYSIS_ATTRIBUTE == meta.getAnalysisType()) {
				if (!dimensionColumn.get(0).equals(meta.getAnalysisColumn()))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * Selector columns of dimension analysis type, in binding order.
	 */
	private List<String> getDimensionColumn() throws DataException {
		// Looks up each selector name in rclass directly, so callers check the names for null
		// first, as isDistinctQueryForDimensionWithIndex does.
		String[] dataSetColName = getSelectorColumnName();
		List<String> dimensionColumn = new ArrayList<String>();
		for (int i = 0; i < dataSetColName.length; i++) {
			ResultFieldMetadata meta = rclass.getFieldMetaData(rclass
					.getFieldIndex(dataSetColName[i]));
			if (IColumnDefinition.ANALYSIS_DIMENSION == meta.getAnalysisType()) {
				dimensionColumn.add(dataSetColName[i]);
			}
		}
		return dimensionColumn;
	}

	/**
	 * Tries to answer each considered filter with its column's index, intersecting each result
	 * into validRowIds and marking the filter removable. A filter that is skipped stays in the
	 * fetch-event lists for per-row evaluation. Returns the narrowed set, or null when nothing
	 * narrowed it.
	 */
	private IntSet handleFilters(DataEngineContext fakeContext,
			Map<String, IDataSetIndex> index, IntSet validRowIds, List filters,
			boolean dSetFilter) throws DataException {
		List removableFilters = new ArrayList();
		boolean onlyContainTopBottomFilters = true;
		// In the query filters' call the data set filters count as well: one an index answered
		// has made validRowIds non-null, and any other stays for row evaluation.
		int consideredFilters = dSetFilter || dataSetDesign.getFilters() == null ? 0
				: dataSetDesign.getFilters().size();

		IntSet topBottomResult = null;
		IFilterDefinition topBottomFilter = null;

		for (int i = 0; i < filters.size(); i++) {
			IFilterDefinition filter = (IFilterDefinition) filters.get(i);
			// Every data set filter is considered. A query filter is considered only when
			// updateAggregation returns true; the others are neither counted nor removed.
			if (dSetFilter || filter.updateAggregation()) {
				consideredFilters++;
				if (filter.getExpression() instanceof IConditionalExpression) {
					IConditionalExpression expr = (IConditionalExpression) filter
							.getExpression();
					String columnName;
					try {
						if (expr.getOperator() == IConditionalExpression.OP_BOTTOM_PERCENT
								|| expr.getOperator() == IConditionalExpression.OP_TOP_PERCENT) {
							// Top/bottom percent filters end the index step at once, keeping the rows
							// narrowed so far, before any filter is removed from the fetch events.
							return validRowIds;
						}
						// A data set filter must name a column binding, or it is skipped. A query
						// filter's binding name is resolved to the data set column its binding
						// reads; for example, a filter on row["Total"] with Total bound to
						// dataSetRow["AMOUNT"] looks up the index for "AMOUNT".
						columnName = ExpressionUtil.getColumnBindingName(expr
								.getExpression().getText());
						if (columnName == null && dSetFilter) {
							continue;
						}
						if (!dSetFilter) {
							if (columnName != null) {
								IBinding binding = (IBinding) getQueryDefinition().getBindings().get(columnName);

								if (binding == null)
								{
									// A query filter naming an unknown binding raises an error
									// instead of being left for row evaluation. Filters on
									// aggregate bindings are skipped, since the index holds stored
									// values only.
									throw new DataException("data.engine.ColumnBindingNotExist", columnName);
								}
								if (binding.getAggrFunction() != null)
								{
									continue;
								}
								IScriptExpression bindingExpr = (IScriptExpression) binding.getExpression();

								columnName = ExpressionUtil
										.getColumnName(bindingExpr
												.getText());
							} else {
								columnName = ExpressionUtil
										.getColumnName(expr.getExpression()
												.getText());
							}
							if (columnName == null) {
								continue;
							}
						}

						// With no index for the column, or an index that does not support the
						// operator, the filter is skipped and kept for row evaluation.
						if (!index.containsKey(columnName)) {
							continue;
						}

						IDataSetIndex columnIndex = index.get(columnName);

						if (!columnIndex.supportFilter(expr.getOperator())) {
							continue;
						}
						// Top/bottom N filters count only while no row set was passed in and no
						// other index filter has applied, because their result later replaces
						// validRowIds instead of being intersected with it. Once any other filter
						// applies, later ones are skipped here, and an earlier one is left for
						// row-by-row evaluation too.
						if (expr.getOperator() != IConditionalExpression.OP_TOP_N
								&& expr.getOperator() != IConditionalExpression.OP_BOTTOM_N
								|| validRowIds != null) {
							onlyContainTopBottomFilters = false;
						} else if (!onlyContainTopBottomFilters) {
							continue;
						}
						Object value = null;
						// OP_IN takes a list of values: one value from a script operand, or
						// the flattened values of every expression in a collection. If any
						// evaluation fails, the filter is skipped and evaluated per row.
						if (expr.getOperator() == IConditionalExpression.OP_IN) {
							value = new ArrayList();
							try {
								if (expr.getOperand1() instanceof IScriptExpression) {
									((List) value)
											.add(evaluate(
													fakeContext,
													(IScriptExpression) expr
															.getOperand1()));
								} else if (expr.getOperand1() instanceof IExpressionCollection) {
									IExpressionCollection exprCollection = (IExpressionCollection) expr
											.getOperand1();
									
									for (IBaseExpression subExpr:(Collection<IBaseExpression>) exprCollection.getExpressions()) {
										// a sub expression may yield multiple values, flatten them
										Object[] o = new Object[] { evaluate(
												fakeContext,
												(IScriptExpression) subExpr )	};
										o = ExprEvaluateUtil
												.flatternMultipleValues(o);
										((List) value).addAll(Arrays.asList(o));
									}
								}

							} catch (Exception e) {
								continue;
							}
						} else if (expr.getOperator() == IConditionalExpression.OP_BETWEEN) {
							value = new ArrayList();
							try {
								if (expr.getOperand1() instanceof IScriptExpression) {
									((List) value)
											.add(evaluate(
													fakeContext,
													(IScriptExpression) expr
															.getOperand1()));
								}

								if (expr.getOperand2() instanceof IScriptExpression) {
									((List) value)
											.add(evaluate(
													fakeContext,
													(IScriptExpression) expr
															.getOperand2()));
								}
							} catch (Exception e) {
								continue;
							}
						} else {
							// Every other operator takes the single value of operand1. An
							// evaluation failure skips the filter, leaving it for row evaluation.
							try {
								value = evaluate(fakeContext,
										(IScriptExpression) expr.getOperand1());
							} catch (Exception e) {
								continue;
							}
						}

						// The top/bottom N result is held aside rather than merged, and is used
						// only by the check after the loop.
						if (expr.getOperator() == IConditionalExpression.OP_TOP_N
								|| expr.getOperator() == IConditionalExpression.OP_BOTTOM_N) {
							if (onlyContainTopBottomFilters) {
								topBottomFilter = filter;
								topBottomResult = (IntSet) columnIndex
										.getKeyIndex(value, expr.getOperator());
							}
						} else {
							// The first index result seeds the set and later ones intersect it;
							// for example {2,5,8} followed by {5,8,9} gives {5,8}.
							if (validRowIds == null) {
								validRowIds = (IntSet) columnIndex
										.getKeyIndex(value, expr.getOperator());
							} else {
								IntSet candidateSet = (IntSet) columnIndex
										.getKeyIndex(value, expr.getOperator());
								validRowIds = validRowIds
										.intersection(candidateSet);
							}
							removableFilters.add(filter);
						}

					} catch (Exception e) {
						throw new DataException(e.getLocalizedMessage(), e);
					}

				}
			}
		}

		// The top/bottom rows come from the whole index, not from rows narrowed by other filters,
		// so they are used only when nothing else narrowed the set: no other filter, of the query
		// or of the data set, was answered by an index or stays for row evaluation.
		if (onlyContainTopBottomFilters && topBottomFilter != null && consideredFilters == 1) {
			validRowIds = topBottomResult;
			removableFilters.add(topBottomFilter);
		}

		// Removed filters are dropped from the data set filter list or the query filter list,
		// and always from the all-row filter list.
		for (int i = 0; i < getFetchEvents().size(); i++) {
			Object o = getFetchEvents().get(i);
			if (o instanceof FilterByRow) {
				FilterByRow fbr = (FilterByRow) o;
				fbr.getFilterList(
						dSetFilter ? FilterByRow.DATASET_FILTER
								: FilterByRow.QUERY_FILTER).removeAll(
						removableFilters);
				fbr.getFilterList(FilterByRow.ALL_ROW_FILTER).removeAll(
						removableFilters);
				// do this to make the filter that is not be removed work
				// properly
				fbr.restoreWorkingFilterSet();
			} else if (o instanceof ACLFilter) {
				if (validRowIds != null) {
					ACLFilter filter = (ACLFilter) o;
					List<Integer> indexMap = new ArrayList<Integer>();
					IntSet.IntIterator it = validRowIds.iterator();
					while (it.hasNext()) {
						indexMap.add(it.next());
					}
					filter.setOriginalIndex(indexMap);
				}
			}
		}
		
		return validRowIds;
	}

	/**
	 * An expression with the "constant" script id yields its text as the value, cached on its
	 * handle so later calls return the handle. Every other expression is compiled as JavaScript
	 * and run in the context's script context on each call.
	 */
	private static Object evaluate(DataEngineContext fakeContext,
			IScriptExpression expr) throws BirtException {
		Object result = null;

		if ("constant".equals(expr.getScriptId())) {
			result = expr.getHandle();
			if (result == null) {
				result = expr.getText();
				expr.setHandle(result);
			}
			return result;
		}
		return fakeContext.getScriptContext().evaluate(
				fakeContext.getScriptContext().compile("javascript", null, 0,
						expr.getText()));
	}

	/**
	 * This query has no output parameters, so both lookups return null whatever index or name is
	 * given.
	 */
	public Object getOutputParameterValue(int index) throws DataException {
		return null;
	}

	public Object getOutputParameterValue(String name) throws DataException {
		return null;
	}

	/**
	 * Returns null rather than an empty collection.
	 */
	public Collection getParameterMetaData() throws DataException {
		return null;
	}

	/**
	 * The query specification is ignored.
	 */
	public void setQuerySpecification(QuerySpecification spec) {
	}

	/**
	 * Builds the result class from the given metadata, the computed columns
	 * and the result set hints.
	 */
	private IResultClass populateResultClass(IResultClass meta)
			throws DataException {
		List<ResultFieldMetadata> projectedColumns = new ArrayList<ResultFieldMetadata>();

		// Original columns come first and computed columns after them, so the computed columns'
		// custom positions continue the count.
		addOriginalMetadata(meta, projectedColumns);
		addComputedColumn(projectedColumns);
		if (dataSet.getResultSetHints() != null) {
			List hintList = dataSet.getResultSetHints();
			for (int i = 0; i < hintList.size(); i++) {
				IColumnDefinition columnDefinition = (IColumnDefinition) hintList
						.get(i);
				for (int j = 0; j < projectedColumns.size(); j++) {
					ResultFieldMetadata resultFieldMetadata = projectedColumns
							.get(j);
					if (columnDefinition.getColumnName().equals(
							resultFieldMetadata.getName())) {
						resultFieldMetadata.setAlias(columnDefinition
								.getAlias());
						resultFieldMetadata
								.setAnalysisType(columnDefinition
										.getAnalysisType());
						resultFieldMetadata.setIndexColumn(columnDefinition
								.isIndexColumn());
						resultFieldMetadata
								.setCompressedColumn(columnDefinition
										.isCompressedColumn());
						break;
					}
				}
			}
		}

		// This second pass applies the same hint values as the first and also copies the hint's
		// display name into the label.
		if (dataSet.getResultSetHints() != null) {
			List hintList = dataSet.getResultSetHints();
			for (int i = 0; i < hintList.size(); i++) {
				IColumnDefinition columnDefinition = (IColumnDefinition) hintList
						.get(i);
				for (int j = 0; j < projectedColumns.size(); j++) {
					ResultFieldMetadata resultFieldMetadata = projectedColumns
							.get(j);
					if (columnDefinition.getColumnName().equals(
							resultFieldMetadata.getName())) {
						resultFieldMetadata.setLabel(columnDefinition
								.getDisplayName());
						resultFieldMetadata.setAlias(columnDefinition
								.getAlias());
						resultFieldMetadata
								.setAnalysisType(columnDefinition
										.getAnalysisType());
						resultFieldMetadata.setIndexColumn(columnDefinition
								.isIndexColumn());
						resultFieldMetadata
								.setCompressedColumn(columnDefinition
										.isCompressedColumn());
						break;
					}
				}
			}
		}

		setColumnsMetadataInfo(projectedColumns);

		// A column is inaccessible when neither its name nor its alias is listed. A
		// DataSetMetaQuery drops such columns; any other query keeps them but flags them
		// inaccessible. For example, with only "ID" listed, a meta query gets [ID], while another
		// query gets ID and SALARY with SALARY flagged.
		if (accessibleColumnNames == null)
			return new ResultClass(projectedColumns);

		Set<ResultFieldMetadata> removable = new HashSet<ResultFieldMetadata>();
		for (ResultFieldMetadata fmeta : projectedColumns) {
			if (!accessibleColumnNames.contains(fmeta.getName())
					&& !accessibleColumnNames.contains(fmeta.getAlias())) {
				if (query instanceof DataSetMetaQuery) {
					removable.add(fmeta);
				} else {
					fmeta.setAccessibility(false);
				}
			}
		}
		projectedColumns.removeAll(removable);
		return new ResultClass(projectedColumns);
	}

	/**
	 * Appends each computed column as a custom field with index -1, its name used as the label,
	 * and a Java class taken from its data type. Its custom position is its 1-based place in the
	 * list, so with three original columns the first computed column gets 4.
	 */
	private void addComputedColumn(List projectedColumns) {
		if (dataSet.getComputedColumns() != null) {
			for (int i = 0; i < dataSet.getComputedColumns().size(); i++) {
				IComputedColumn cc = (IComputedColumn) dataSet
						.getComputedColumns().get(i);
				ResultFieldMetadata meta = new ResultFieldMetadata(-1, cc
						.getName(), cc.getName(), DataType.getClass(cc
						.getDataType()), null, true, -1);
				meta.setCustomPosition(projectedColumns.size() + 1);
				projectedColumns.add(meta);
			}
		}
	}

	/**
	 * With projected columns and a null meta, the fields come from the projections alone.
	 * Otherwise each projected column takes the first meta field that matches it, in meta order,
	 * numbered by projection order starting at 1. Without projections every meta field is copied,
	 * so meta must then be non-null.
	 */
	private void addOriginalMetadata(IResultClass meta, List projectedColumns)
			throws DataException {
		IColumnDefinition[] selectedColumns = null;
		if (((IDataMartDataSetDesign) dataSetDesign).getProjectedColumns() != null
				&& ((IDataMartDataSetDesign) dataSetDesign)
						.getProjectedColumns().length > 0) {
			selectedColumns = ((IDataMartDataSetDesign) dataSetDesign)
					.getProjectedColumns();
		}

		if (selectedColumns != null && selectedColumns.length > 0) {

			if (meta == null) {
				populateSelectedColumnsToProjectedColumns(projectedColumns,
						selectedColumns);
			} else if (dataEngine.getContext().getMode() == DataEngineContext.MODE_GENERATION) {
				// Generation mode matches by name or alias, names the new field after the
				// projection, and takes the label from meta.
				for (int index = 0; index < selectedColumns.length; index++) {
					for (int i = 1; i <= meta.getFieldCount(); i++) {
						if (selectedColumns[index].getColumnName().equals(
								meta.getFieldName(i))
								|| selectedColumns[index].getColumnName()
										.equals(meta.getFieldAlias(i))) {
							ResultFieldMetadata rfm = new ResultFieldMetadata(
									index + 1,
									selectedColumns[index].getColumnName(),
									meta.getFieldLabel(i),
									meta.getFieldValueClass(i),
									meta.getFieldNativeTypeName(i), false, meta
											.getAnalysisType(i), meta
											.getAnalysisColumn(i), meta
											.isIndexColumn(i), meta
											.isCompressedColumn(i));
							rfm.setAlias(meta.getFieldAlias(i));
							projectedColumns.add(rfm);
							break;
						}
					}
				}
			} else {
				// Outside generation mode, the inner row id field also counts as a match and
				// keeps its own name.
				for (int index = 0; index < selectedColumns.length; index++) {
					for (int i = 1; i <= meta.getFieldCount(); i++) {
						if (meta.getFieldName(i).equals(
								ExprMetaUtil.POS_NAME)
								|| selectedColumns[index].getColumnName()
										.equals(meta.getFieldName(i))
								|| selectedColumns[index].getColumnName()
										.equals(meta.getFieldAlias(i))) {
							ResultFieldMetadata rfm = new ResultFieldMetadata(
									index + 1,
									meta.getFieldName(i).equals(
											ExprMetaUtil.POS_NAME) ? meta
											.getFieldName(i)
											: selectedColumns[index]
													.getColumnName(), meta
											.getFieldName(i), meta
											.getFieldValueClass(i), meta
											.getFieldNativeTypeName(i), false,
									meta.getAnalysisType(i), meta
											.getAnalysisColumn(i), meta
											.isIndexColumn(i), meta
											.isCompressedColumn(i));
							rfm.setAlias(meta.getFieldAlias(i));
							projectedColumns.add(rfm);
							break;
						}
					}
				}
			}
		} else {
			for (int i = 1; i <= meta.getFieldCount(); i++) {
				ResultFieldMetadata rfm = new ResultFieldMetadata(
						i,
						meta.getFieldName(i),
						meta.getFieldName(i),
						meta.getFieldValueClass(i),
						meta.getFieldNativeTypeName(i),
						false,
						meta.getAnalysisType(i),
						meta.getAnalysisColumn(i),
						meta.isIndexColumn(i),
						meta.isCompressedColumn(i));
				rfm.setAlias(meta.getFieldAlias(i));
				projectedColumns.add(rfm);
			}
		}
	}

	/**
	 * Builds each field only from its projection definition: 1-based index, alias as label, Java
	 * class from the data type, and no native type.
	 */
	private void populateSelectedColumnsToProjectedColumns(
			List projectedColumns, IColumnDefinition[] selectedColumns) {
		for (int index = 0; index < selectedColumns.length; index++) {
			ResultFieldMetadata rfm = new ResultFieldMetadata(index + 1,
					selectedColumns[index].getColumnName(),
					selectedColumns[index].getAlias(),
					DataType.getClass(selectedColumns[index].getDataType()),
					null, false,
					selectedColumns[index].getAnalysisType(),
					selectedColumns[index].getAnalysisColumn(),
					selectedColumns[index].isIndexColumn(),
					selectedColumns[index].isCompressedColumn());
			rfm.setAlias(selectedColumns[index].getAlias());
			projectedColumns.add(rfm);
		}
	}

	/**
	 * Sets the query definition, keeping a copy of plain query definitions.
	 * 
	 * @param queryDefn
	 */
	@Override
	public void setQueryDefinition(IBaseQueryDefinition queryDefn) {
		// Only QueryDefinition instances are copied; any other kind of definition is stored as
		// given.
		if (queryDefn instanceof QueryDefinition)
			super.setQueryDefinition(cloneQuery((QueryDefinition) queryDefn));
		else
			super.setQueryDefinition(queryDefn);
	}
	/**
	 * The bindings, sorts, filters, groups and subqueries put into the new definition are the
	 * original's own objects, not copies of them, and the scalar settings are copied one by one.
	 */
	private static QueryDefinition cloneQuery(QueryDefinition query) {
		QueryDefinition newQuery = new QueryDefinition(
				(BaseQueryDefinition) query.getParentQuery(), query
						.needAutoBinding());
		newQuery.getBindings().putAll(query.getBindings());
		newQuery.getSorts().addAll(query.getSorts());
		newQuery.getFilters().addAll(query.getFilters());
		newQuery.getGroups().addAll(query.getGroups());
		newQuery.setUsesDetails(query.usesDetails());
		newQuery.setMaxRows(query.getMaxRows());
		newQuery.setDataSetName(query.getDataSetName());
		newQuery.setColumnProjection(query.getColumnProjection());
		newQuery.setName(query.getName());
		newQuery.setIsSummaryQuery(query.isSummaryQuery());
		newQuery.setCacheQueryResults(query.cacheQueryResults());
		newQuery.setDistinctValue(query.getDistinctValue());
		if (query.isTempQuery()) {
			newQuery.setAsTempQuery();
		}
		newQuery.setStartingRow(query.getStartingRow());
		newQuery.setSourceQuery(query.getSourceQuery());
		newQuery.setQueryResultsID(query.getQueryResultsID());
		newQuery.setQueryExecutionHints(query.getQueryExecutionHints());
		newQuery.setColumnProjection(query.getColumnProjection());
		
		Iterator iter = query.getSubqueries().iterator();
		while (iter.hasNext()) {
			newQuery.addSubquery((SubqueryDefinition) iter.next());
		}
		return newQuery;
	}
	

}
