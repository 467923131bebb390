package com.obvivio.birt.data.impl.datamart;

import com.obvivio.birt.data.api.IDataMartRepository;
import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.DataEngineImpl;
import org.eclipse.birt.data.engine.impl.QueryPrepareUtil;

public class DataMartStorageFetcher
{

	/**
	 * The storage of a data mart data source is found under the data source's name; that of a
	 * transient data mart is kept by the engine, in its report document.
	 */
	public static SecuredDataMartStorage getDataMartStorage( IDataMartRepository repository,
			IDataMartDataSourceDesign dataSource, DataEngineImpl dataEngine ) throws DataException
	{
		// A transient data mart is kept by the engine. Any other data mart is fetched from the
		// repository by data source name.
		if ( QueryPrepareUtil.ACCESS_TYPE_TRANSIENT.equals( dataSource.getAccessType( ) ) )
			return PreparedTransientDataMartQuery.getStorage( dataSource.getName( ), dataEngine );
		try
		{
			// The repository must hand back a SecuredDataMartStorage; any other storage fails this
			// cast.
			return (SecuredDataMartStorage) repository.getDatamartStorage( dataSource.getName( ) );
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
	}
}
