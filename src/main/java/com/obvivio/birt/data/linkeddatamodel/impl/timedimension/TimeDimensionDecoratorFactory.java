/*
 * Builds a decorator that converts each value to a date and returns one calendar field of it as an
 * Integer, using a new calendar in the given locale on every call. A null decorator or an
 * unsupported kind yields no decorator.
 */
package com.obvivio.birt.data.linkeddatamodel.impl.timedimension;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;

public class TimeDimensionDecoratorFactory
{

	/**
	 * @return the decorator of a time part, as a number counted in the locale's calendar (months
	 *         and quarters from 1); null where the decorator is no time part
	 */
	public static ITimeDimensionDecorator getDecorator( ColumnDecorator decorator, final ULocale locale )
	{
		if ( decorator == null )
			return null;
		final int field;
		switch ( decorator )
		{
			case YEAR :
				field = Calendar.YEAR;
				break;
			// Quarter reads the month field and is derived from it below.
			case QUARTER :
			case MONTH :
				field = Calendar.MONTH;
				break;
			case WEEKOFYEAR :
				field = Calendar.WEEK_OF_YEAR;
				break;
			case DAYOFMONTH :
				field = Calendar.DAY_OF_MONTH;
				break;
			case HOUR :
				field = Calendar.HOUR_OF_DAY;
				break;
			case MINUTE :
				field = Calendar.MINUTE;
				break;
			case SECOND :
				field = Calendar.SECOND;
				break;
			default :
				return null;
		}
		final boolean quarter = decorator == ColumnDecorator.QUARTER;
		return new ITimeDimensionDecorator( ) {

			public Object decorate( Object value )
			{
				if ( value == null )
					return null;
				Calendar calendar = Calendar.getInstance( locale );
				try
				{
					calendar.setTime( DataTypeUtil.toDate( value ) );
				}
				catch ( BirtException e )
				{
					// The interface declares no checked exception, so a failed date conversion is
					// rethrown unchecked.
					throw new IllegalArgumentException( e.getLocalizedMessage( ), e );
				}
				int part = calendar.get( field );
				// The calendar month is zero-based: for August it is 7, which gives month 8 and
				// quarter 7 / 3 + 1 = 3.
				if ( field == Calendar.MONTH )
					return Integer.valueOf( quarter ? part / 3 + 1 : part + 1 );
				return Integer.valueOf( part );
			}
		};
	}
}
