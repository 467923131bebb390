/*
 * Holds the aggregation function names used by aggregation definitions; the enum constants carry
 * no data or behaviour of their own.
 */
package com.obvivio.birt.data.linkeddatamodel.api.query;

public class AggregationConstants
{

	/**
	 * BIRT's built-in aggregations, by their names.
	 */
	public enum AggregationFunction
	{
		COUNT, SUM, MAX, MIN, AVE, WEIGHTEDAVE, MOVINGAVE, MEDIAN, MODE, STDDEV, VARIANCE, FIRST,
		LAST, RUNNINGSUM, IRR, MIRR, NPV, RUNNINGNPV, COUNTDISTINCT, RANK, ISTOPN, ISTOPNPERCENT,
		ISBOTTOMN, ISBOTTOMNPERCENT, PERCENTRANK, PERCENTILE, QUARTILE, PERCENTSUM, RUNNINGCOUNT,
		CONCATENATE
	}
}
