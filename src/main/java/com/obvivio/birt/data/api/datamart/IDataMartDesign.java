package com.obvivio.birt.data.api.datamart;

/**
 * The design of a data mart.
 */
public interface IDataMartDesign
{

	/**
	 * When true, the data mart's ACLs apply to what a user sees.
	 */
	public boolean isEnableACL( );
}
