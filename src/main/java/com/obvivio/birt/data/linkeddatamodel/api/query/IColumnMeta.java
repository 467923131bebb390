package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.IDataSet;

/**
 * A column a query reads: a column of a data set, one of its time parts, a column reached
 * through a link, or a formula over other columns and aggregations.
 */
public interface IColumnMeta
{

	/**
	 * QueryElementProvider treats every decorator from YEAR on, by ordinal, as an integer time
	 * part. New non-time decorators must go before YEAR, time parts after it.
	 */
	public enum ColumnDecorator
	{
		NONE( "none" ), FORMULA( "formula" ), PERSIST_FORMULA( "persist-formula" ), JOINED( "joined" ),
		YEAR( "year" ), QUARTER( "quarter" ), MONTH( "month" ), WEEKOFYEAR( "week-of-year" ),
		DAYOFMONTH( "day-of-month" ), HOUR( "hour" ), MINUTE( "minute" ), SECOND( "second" );

		private String value;

		private ColumnDecorator( String value )
		{
			this.value = value;
		}

		/**
		 * @return the name of the part in dataSetRow["Date"]["year"] and in "Date/year"
		 */
		public String getValue( )
		{
			return value;
		}
	}

	public String getName( ) throws LinkedDataModelException;

	/**
	 * @return the data set of the column; null for a formula
	 */
	public IDataSet getDataSet( ) throws LinkedDataModelException;

	public ColumnDecorator getDecorateType( ) throws LinkedDataModelException;

	/**
	 * @return the BIRT data type
	 */
	public int getDataType( );
}
