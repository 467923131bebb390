/*
 * Wraps one date; TimeFunction rejects a ReferenceDate whose date is null.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

import java.util.Date;

public class ReferenceDate
{

	private Date date;

	public ReferenceDate( Date date )
	{
		this.date = date;
	}

	public Date getDate( )
	{
		return date;
	}
}
