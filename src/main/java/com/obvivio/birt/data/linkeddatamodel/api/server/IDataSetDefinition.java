package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A data set stored in a data mart, under "DataEngine/DataSets/&lt;name&gt;".
 */
public interface IDataSetDefinition
{

	/**
	 * The name under which column values are loaded.
	 */
	public String getName( );
}
