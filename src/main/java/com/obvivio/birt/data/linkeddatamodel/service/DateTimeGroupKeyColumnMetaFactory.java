/*
 * Builds an integer computed column that puts each row's date into a numbered interval bucket.
 * getGroupColumnMeta turns the interval start into a Date once and wraps a GroupKeyFormula in a
 * ColumnMeta that carries the formula's name. On evaluation the formula reads the key column's
 * value, converts it to a Date, counts whole units from the start with DateTimeUtil, and
 * floor-divides that count by the range.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.ColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IAggregationDefinition;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.ibm.icu.util.Calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.data.DateTimeUtil;
import org.eclipse.birt.core.exception.BirtException;

/**
 * Group keys of date interval groups: the number of whole intervals between the interval start
 * and the key column's date.
 */
public class DateTimeGroupKeyColumnMetaFactory
{

	/**
	 * @param parentGroupColumns
	 *            the keys of the enclosing groups; a bucket counts from the interval start
	 *            whatever they are
	 * @param unit
	 *            the unit of the interval, YEAR to SECOND
	 * @param range
	 *            the units in one interval
	 * @param intervalStart
	 *            the date intervals count from; null for 1970-01-01
	 */
	public static IColumnMeta getGroupColumnMeta( List<IColumnMeta> parentGroupColumns,
			ColumnMeta key, ColumnDecorator unit, int range, Object intervalStart )
			throws LinkedDataModelException
	{
		// The start is converted here, once, so every evaluation of this column counts from the
		// same Date.
		GroupKeyFormula formula = new GroupKeyFormula( key, unit, range, toDate( intervalStart ) );
		// The name is the key's name, the unit's value and the range joined by slashes, so two
		// group keys on the same key, unit and range get the same column name.
		return new ColumnMeta( formula.getName( ), DataType.INTEGER_TYPE, formula );
	}

	private static Date toDate( Object value ) throws LinkedDataModelException
	{
		try
		{
			if ( value != null )
				return DataTypeUtil.toDate( value );
			// Without a start, a calendar in the default time zone is cleared and then set to
			// midnight 1970-01-01; clear() also zeroes the milliseconds, which this set call does
			// not touch.
			Calendar start = Calendar.getInstance( );
			start.clear( );
			start.set( 1970, Calendar.JANUARY, 1, 0, 0, 0 );
			return start.getTime( );
		}
		catch ( BirtException e )
		{
			// A non-null start that cannot be read as a date fails the whole column here, before
			// any formula exists.
			throw LinkedDataModelException.wrap( e );
		}
	}

	private static class GroupKeyFormula extends BaseFormula
	{

		private ColumnMeta key;
		private ColumnDecorator unit;
		private int range;
		private Date start;
		private DateTimeUtil util = new DateTimeUtil( null, null );

		GroupKeyFormula( ColumnMeta key, ColumnDecorator unit, int range, Date start )
		{
			// The key column is the formula's only input column, and the formula has no
			// aggregations.
			super( key.getName( ) + "/" + unit.getValue( ) + "/" + range,
					DataType.INTEGER_TYPE,
					new ArrayList<IColumnMeta>( Collections.singletonList( (IColumnMeta) key ) ),
					new ArrayList<IAggregationDefinition>( ) );
			this.key = key;
			this.unit = unit;
			this.range = range;
			this.start = start;
		}

		public Object evaluate( ) throws LinkedDataModelException
		{
			Object value = valueOf( key );
			// A null key gives a null group key rather than a bucket.
			if ( value == null )
				return null;
			Date date;
			try
			{
				date = DataTypeUtil.toDate( value );
			}
			catch ( BirtException e )
			{
				throw LinkedDataModelException.wrap( e );
			}
			// Floor, unlike integer division, puts dates before the start into negative buckets:
			// with range 3, a count of -1 gives floor(-0.33) = -1, where -1 / 3 would give 0; a
			// count of 7 gives bucket 2.
			return Integer.valueOf( (int) Math.floor( (double) units( date ) / range ) );
		}

		private long units( Date date )
		{
			switch ( unit )
			{
				case YEAR :
					return util.diffYear( start, date );
				case QUARTER :
					return util.diffQuarter( start, date );
				case MONTH :
					return util.diffMonth( start, date );
				case WEEKOFYEAR :
					return util.diffWeek( start, date );
				case DAYOFMONTH :
					return util.diffDay( start, date );
				case HOUR :
					return util.diffHour( start, date );
				case MINUTE :
					return util.diffMinute( start, date );
				// DAYOFMONTH counts days and WEEKOFYEAR counts weeks; every other unit, SECOND
				// included, falls through to seconds.
				default :
					return util.diffSecond( start, date );
			}
		}
	}
}
