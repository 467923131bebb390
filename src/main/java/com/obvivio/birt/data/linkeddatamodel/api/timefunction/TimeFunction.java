package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

/**
 * The time window of an aggregation: a base period, a relative period, and the date they are
 * counted from.
 */
public class TimeFunction
{

	private TimePeriod basePeriod;
	private TimePeriod relativePeriod;
	private ReferenceDate referenceDate;

	public TimePeriod getBaseTimePeriod( )
	{
		return basePeriod;
	}

	/**
	 * Base and relative periods are stored unchecked, so null is accepted here.
	 */
	public void setBaseTimePeriod( TimePeriod basePeriod ) throws LinkedDataModelException
	{
		this.basePeriod = basePeriod;
	}

	public TimePeriod getRelativeTimePeriod( )
	{
		return relativePeriod;
	}

	public void setRelativeTimePeriod( TimePeriod relativePeriod ) throws LinkedDataModelException
	{
		this.relativePeriod = relativePeriod;
	}

	public ReferenceDate getReferenceDate( )
	{
		return referenceDate;
	}

	/**
	 * A reference date needs its date.
	 */
	public void setReferenceDate( ReferenceDate referenceDate ) throws LinkedDataModelException
	{
		// A null argument throws NullPointerException here rather than the model exception.
		if ( referenceDate.getDate( ) == null )
			throw new LinkedDataModelException( "A reference date needs a date." );
		// The field is set only after the check, so a rejected call keeps the previous reference
		// date.
		this.referenceDate = referenceDate;
	}
}
