package com.obvivio.birt.data;

import com.obvivio.birt.data.api.datamart.IDataMartDataSetDesign;

import org.eclipse.birt.data.engine.api.IBaseDataSetDesign;
import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 * A data mart data set, as the program running the engine designs one.
 */
public class DataMartDataSetDesign extends BaseDataSetDesign implements IDataMartDataSetDesign
{

	private String dataMartDataSetName;
	private IBaseDataSetDesign referencedDataSet;
	private IColumnDefinition[] projectedColumns;

	public DataMartDataSetDesign( String name, String dataSource, String dataMartDataSetName,
			IBaseDataSetDesign referencedDataSet )
	{
		super( name );
		setDataSource( dataSource );
		this.dataMartDataSetName = dataMartDataSetName;
		this.referencedDataSet = referencedDataSet;
	}

	public String getDataMartDataSetName( )
	{
		return dataMartDataSetName;
	}

	public IBaseDataSetDesign getReferencedDataSet( )
	{
		return referencedDataSet;
	}

	public IColumnDefinition[] getProjectedColumns( )
	{
		return projectedColumns;
	}

	public void setProjectedColumns( IColumnDefinition... projectedColumns )
	{
		this.projectedColumns = projectedColumns;
	}
}
