/*
 * Lists the five units in which a time period's count is measured.
 */
package com.obvivio.birt.data.linkeddatamodel.api.timefunction;

public enum TimePeriodType
{
	DAY, MONTH, QUARTER, WEEK, YEAR
}
