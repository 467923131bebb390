package com.obvivio.birt.data;

import com.obvivio.birt.data.api.datamart.IDataMartDataSourceDesign;

import org.eclipse.birt.data.engine.api.querydefn.BaseDataSourceDesign;

/**
 * A data mart data source, as the program running the engine designs one.
 */
public class DataMartDataSourceDesign extends BaseDataSourceDesign implements IDataMartDataSourceDesign
{

	private String accessType;

	public DataMartDataSourceDesign( String name, String accessType )
	{
		super( name );
		this.accessType = accessType;
	}

	public String getAccessType( )
	{
		return accessType;
	}

	public String getDataMartName( )
	{
		return getName( );
	}
}
