package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

/**
 * Takes one time part of a date.
 */
public interface ITimeDimensionDecorator
{

	/**
	 * Returns null for a null value.
	 */
	public Object decorate( Object value );
}
