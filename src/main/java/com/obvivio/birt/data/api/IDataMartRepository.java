package com.obvivio.birt.data.api;

import com.obvivio.birt.data.api.datamart.IDataMartDesign;
import com.obvivio.birt.data.api.datamart.IDataMartStorage;

import org.eclipse.birt.core.exception.BirtException;

/**
 * Gives the data marts by name: their storage and their design.
 */
public interface IDataMartRepository
{

	/**
	 * @return a SecuredDataMartStorage
	 */
	public IDataMartStorage getDatamartStorage( String dataSourceName ) throws BirtException;

	/**
	 * The design of the named data mart, which says whether its ACLs apply.
	 */
	public IDataMartDesign getDatamartDesign( String name ) throws BirtException;
}
