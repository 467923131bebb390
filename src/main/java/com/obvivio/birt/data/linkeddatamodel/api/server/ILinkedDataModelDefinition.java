package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.List;

/**
 * Data sets of a data mart, and the links that join them.
 */
public interface ILinkedDataModelDefinition
{

	/**
	 * QueryElementProvider keys these by name, so a later alias with a duplicate name replaces an
	 * earlier one.
	 */
	public List<IAliasDataSetDefinition> getDataSets( ) throws LinkedDataModelException;

	public List<ILinkDefinition> getLinks( ) throws LinkedDataModelException;
}
