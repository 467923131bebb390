package com.obvivio.birt.data.linkeddatamodel.api;

/**
 * A data set of a linked data model, known by its alias name.
 */
public interface IDataSet
{

	/**
	 * The alias name; IN_INDEX row selections are keyed by it.
	 */
	public String getName( );
}
