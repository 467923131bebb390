package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A column of a stored data set.
 */
public interface IDataSetColumnDefinition
{

	public String getName( );

	/**
	 * @return the BIRT data type
	 */
	public int getDataType( );
}
