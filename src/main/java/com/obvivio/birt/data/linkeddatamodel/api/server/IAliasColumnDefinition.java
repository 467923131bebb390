package com.obvivio.birt.data.linkeddatamodel.api.server;

/**
 * A column of an alias data set.
 */
public interface IAliasColumnDefinition
{

	public String getName( );

	/**
	 * @return the alias data set of the column, or null
	 */
	public IAliasDataSetDefinition getDataSet( );

	/**
	 * The stored column this alias reads; QueryElementProvider loads values under its name.
	 */
	public IDataSetColumnDefinition getOriginal( );
}
