/*
 * Answers the data engine's per-design questions for data set kinds outside its own. Joint and
 * linked designs skip the data source check, and only data mart designs get a DataSetRuntime.
 * Linked and data mart designs serve as their own adapter. Names are gathered recursively through
 * joint designs. The prepared-query, metadata and result-class hooks return null for every input.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;
import com.obvivio.birt.data.linkeddatamodel.service.tabular.ILinkedDataSetDesign;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IJointDataSetDesign;
import org.eclipse.birt.data.engine.api.IPreparedQuery;
import org.eclipse.birt.data.engine.api.IQueryDefinition;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.i18n.ResourceConstants;
import org.eclipse.birt.data.engine.odi.IQuery;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The data engine's hook for data set designs of other kinds than its own: linked and data mart
 * data sets are taken as they are, and linked ones need no data source of the engine's.
 */
public class DataSetDesignHelper
{

	protected static Logger logger = Logger.getLogger( DataSetDesignHelper.class.getName( ) );

	/**
	 * If the design's data source name has no entry in dataSources, this throws
	 * UNDEFINED_DATA_SOURCE after logging a warning. Joint and linked designs return at once and
	 * are never checked.
	 */
	public static void vailidateDataSetDesign( IBaseDataSetDesign dataSetDesign, Map dataSources )
			throws DataException
	{
		if ( dataSetDesign instanceof IJointDataSetDesign || dataSetDesign instanceof ILinkedDataSetDesign )
			return;
		if ( (BaseDataSourceDesign) dataSources.get( dataSetDesign.getDataSourceName( ) ) == null )
		{
			DataException e = new DataException( ResourceConstants.UNDEFINED_DATA_SOURCE,
					dataSetDesign.getDataSourceName( ) );
			// The warning is logged under DataEngineImpl's class name and the method name
			// defineDataSet, not under this helper's.
			logger.logp( Level.WARNING,
					DataEngineImpl.class.getName( ),
					"defineDataSet",
					"Data source {" + dataSetDesign.getDataSourceName( ) + "} is not defined",
					e );
			throw e;
		}
	}

	/**
	 * Only an IDataMartDataSetDesign gets a runtime here; any other design yields null.
	 */
	public static DataSetRuntime createExtenalInstance( IBaseDataSetDesign dataSetDesign,
			IQueryExecutor queryExecutor, DataEngineSession session )
	{
		return dataSetDesign instanceof IDataMartDataSetDesign ? new DataSetRuntime( dataSetDesign, queryExecutor, session )
				: null;
	}

	/**
	 * Always null, whatever the design, engine, query or context.
	 */
	public static IPreparedQuery createPreparedQueryInstance( IBaseDataSetDesign dataSetDesign,
			DataEngineImpl dataEngine, IQueryDefinition queryDefn, Map appContext ) throws DataException
	{
		return null;
	}

	/**
	 * A linked or data mart data set is its own adapter; designs of other kinds have none.
	 */
	public static IBaseDataSetDesign createAdapter( IBaseDataSetDesign dataSetDesign )
	{
		return dataSetDesign instanceof ILinkedDataSetDesign || dataSetDesign instanceof IDataMartDataSetDesign
				? dataSetDesign : null;
	}

	public static IResultMetaData getResultMetaData( IBaseQueryDefinition queryDefn, IQuery odiQuery )
			throws DataException
	{
		return null;
	}

	public static IResultClass getResultClass( IQuery odiQuery )
	{
		return null;
	}

	/**
	 * Adds the design's name and then, through the engine's lookup, the names of both sides of
	 * each joint design, depth first with left before right. A joint J over A and B gives [J, A,
	 * B]. A null design, whether passed in or returned by the lookup, adds nothing. Duplicates are
	 * kept.
	 */
	public static void populateDataSetNames( IBaseDataSetDesign dataSetDesign, DataEngineImpl dataEngine,
			List names ) throws DataException
	{
		if ( dataSetDesign == null )
			return;
		// The name is added before recursing, so a joint design always precedes the data sets it
		// joins.
		names.add( dataSetDesign.getName( ) );
		if ( dataSetDesign instanceof IJointDataSetDesign )
		{
			IJointDataSetDesign joint = (IJointDataSetDesign) dataSetDesign;
			populateDataSetNames( dataEngine.getDataSetDesign( joint.getLeftDataSetDesignQulifiedName( ) ), dataEngine, names );
			populateDataSetNames( dataEngine.getDataSetDesign( joint.getRightDataSetDesignQulifiedName( ) ), dataEngine, names );
		}
	}
}
