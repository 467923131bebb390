package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * Gives a formula the current value of a column or an aggregation it refers to.
 */
public interface IValueGetter
{

	/**
	 * Read while the formula evaluates, so it gives the current row's or cell's value.
	 */
	public Object get( ) throws LinkedDataModelException;
}
