package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IColumnDefinition;

/**
 * A data set stored in a data mart. Implementations extend BaseDataSetDesign.
 */
public interface IDataMartDataSetDesign extends IBaseDataSetDesign
{

	/**
	 * @return the name the data set is stored under, in "DataEngine/DataSets/&lt;name&gt;"
	 */
	public String getDataMartDataSetName( );

	/**
	 * @return the design the stored data set was built from
	 */
	public IBaseDataSetDesign getReferencedDataSet( );

	/**
	 * @return the columns to read; null or empty reads them all
	 */
	public IColumnDefinition[] getProjectedColumns( );
}
