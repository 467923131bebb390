package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;

/**
 * A stored data set as a linked data model uses it, under a name of its own; one stored data set
 * may stand in a model under several aliases.
 */
public interface IAliasDataSetDefinition extends IDataSet
{

	/**
	 * The stored data set the alias reads; QueryElementProvider loads from it by its name.
	 */
	public IDataSetDefinition getOriginal( );
}
