package org.eclipse.birt.data.engine.storage;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory;
import com.obvivio.birt.data.storage.column.impl.DataSetReader;
import com.obvivio.birt.data.storage.column.impl.DataSetUpdater;
import com.obvivio.birt.data.storage.column.impl.DataSetWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultClass;
import org.eclipse.birt.data.engine.executor.ResultFieldMetadata;
import org.eclipse.birt.data.engine.impl.DataEngineSession;
import org.eclipse.birt.data.engine.impl.document.stream.StreamManager;
import org.eclipse.birt.data.engine.impl.document.viewing.ExprMetaUtil;
import org.eclipse.birt.data.engine.impl.index.IAuxiliaryIndexCreator;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The data engine's hook for data set storage: data sets saved for a data mart go to the
 * column store, and data sets found in a column store are read from it. Elsewhere the engine
 * keeps its own row format.
 */
public class DataSetStore
{

	public static IDataSetReader createReader( StreamManager manager, IResultClass resultClass,
			boolean includeInnerID, Map<?, ?> appContext ) throws DataException
	{
		// Reading depends on what the manager's streams hold, not on the app context.
		if ( !ColumnStoreFactory.exists( manager ) )
			return null;
		// the reader adds the inner row id itself
		if ( resultClass.getFieldIndex( ExprMetaUtil.POS_NAME ) > 0 )
		{
			List<ResultFieldMetadata> fields = new ArrayList<ResultFieldMetadata>( );
			// Field indexes count from 1; every field except POS_NAME is copied in its order.
			for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
			{
				if ( !ExprMetaUtil.POS_NAME.equals( resultClass.getFieldName( i ) ) )
					fields.add( resultClass.getFieldMetaData( i ) );
			}
			// The new class has one field fewer: id, POS_NAME, city becomes id, city.
			resultClass = new ResultClass( fields );
		}
		return new DataSetReader( manager, resultClass, includeInnerID );
	}

	public static IDataSetWriter createWriter( StreamManager manager, IResultClass resultClass,
			Map<?, ?> appContext, DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexes ) throws DataException
	{
		// Writing depends on the app context alone; without the data context key, the engine keeps
		// its own row format.
		if ( !isDataMartStore( appContext, session ) )
			return null;
		return new DataSetWriter( ColumnStoreFactory.createWriters( manager, resultClass ),
				manager,
				resultClass,
				appContext,
				session,
				auxIndexes );
	}

	public static IDataSetUpdater createUpdater( StreamManager manager, IResultClass resultClass,
			Map<?, ?> appContext, DataEngineSession session,
			List<IAuxiliaryIndexCreator> auxIndexes ) throws DataException
	{
		// Updating, like reading, needs an existing column store.
		if ( !ColumnStoreFactory.exists( manager ) )
			return null;
		return new DataSetUpdater( manager, resultClass, appContext, session, auxIndexes );
	}

	/**
	 * A data mart store is asked for by the data context's key in the app context; the value is
	 * not looked at.
	 */
	public static boolean isDataMartStore( Map<?, ?> appContext, DataEngineSession session )
			throws DataException
	{
		return appContext != null
				&& appContext.containsKey( "com.obvivio.birt.data.api.IDataContext" );
	}
}
