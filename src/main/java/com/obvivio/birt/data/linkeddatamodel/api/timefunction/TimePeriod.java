package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

/**
 * A number of time units, counted back from the reference date or covering the current unit.
 */
public class TimePeriod
{

	private int countOfUnit;
	private TimePeriodType type;
	private boolean isCurrent;

	/**
	 * Nothing is checked: a zero or negative count, or a null type, is kept as given.
	 */
	public TimePeriod( int countOfUnit, TimePeriodType type, boolean isCurrent )
	{
		this.countOfUnit = countOfUnit;
		this.type = type;
		this.isCurrent = isCurrent;
	}

	public int countOfUnit( )
	{
		return countOfUnit;
	}

	public TimePeriodType getType( )
	{
		return type;
	}

	public boolean isCurrent( )
	{
		return isCurrent;
	}
}
