package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.data.engine.api.IBaseDataSourceDesign;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * A data source over a data mart. Implementations extend BaseDataSourceDesign.
 */
public interface IDataMartDataSourceDesign extends IBaseDataSourceDesign
{

	/**
	 * @return "transient" for a data mart built at run time, else how the stored one is read
	 */
	public String getAccessType( ) throws DataException;

	/**
	 * The data mart the source reads; DataMartSource gives its own name here.
	 */
	public String getDataMartName( );
}
