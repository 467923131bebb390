/*
 * Adapts value lookup to BIRT's cube Accessor: a subclass supplies only getObject by name and by
 * index, and every typed getter converts that object through DataTypeUtil.convert. Any
 * BirtException from conversion is rethrown as an OLAPException, the exception the accessor
 * methods declare. The primitive getters turn a null conversion result into zero, and getBoolean
 * turns it into false, while getString and getBigDecimal pass null through.
 */
package com.obvivio.birt.data.linkeddatamodel.service.cube.cursor;

import java.math.BigDecimal;

import javax.olap.OLAPException;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.data.DataTypeUtil;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.olap.cursor.Accessor;

/**
 * Reads values by name or index, and gives the typed getters the values converted.
 */
public abstract class CursorAccessor extends Accessor
{

	public abstract Object getObject( String name ) throws OLAPException;

	public abstract Object getObject( int index ) throws OLAPException;

	public static OLAPException wrap( BirtException e )
	{
		// The localized message and the original exception are both kept, so the BIRT cause stays
		// on the stack trace.
		return new OLAPException( e.getLocalizedMessage( ), e );
	}

	/**
	 * @return the value as the BIRT type, or null
	 */
	protected static Object convert( Object value, int dataType ) throws OLAPException
	{
		try
		{
			return DataTypeUtil.convert( value, dataType );
		}
		catch ( BirtException e )
		{
			throw wrap( e );
		}
	}

	private static Number number( Object value, int dataType ) throws OLAPException
	{
		Number number = (Number) convert( value, dataType );
		// Zero stands in for a null result so that the primitive getters never unbox null: a value
		// that converts to null makes getInt return 0.
		return number == null ? 0 : number;
	}

	public String getString( String name ) throws OLAPException
	{
		return (String) convert( getObject( name ), DataType.STRING_TYPE );
	}

	public String getString( int index ) throws OLAPException
	{
		return (String) convert( getObject( index ), DataType.STRING_TYPE );
	}

	public int getInt( String name ) throws OLAPException
	{
		return number( getObject( name ), DataType.INTEGER_TYPE ).intValue( );
	}

	public int getInt( int index ) throws OLAPException
	{
		return number( getObject( index ), DataType.INTEGER_TYPE ).intValue( );
	}

	public long getLong( String name ) throws OLAPException
	{
		// The long is taken from a decimal conversion and longValue() drops any fraction, so 12.9
		// gives 12.
		return number( getObject( name ), DataType.DECIMAL_TYPE ).longValue( );
	}

	public long getLong( int index ) throws OLAPException
	{
		return number( getObject( index ), DataType.DECIMAL_TYPE ).longValue( );
	}

	public double getDouble( String name ) throws OLAPException
	{
		return number( getObject( name ), DataType.DOUBLE_TYPE ).doubleValue( );
	}

	public double getDouble( int index ) throws OLAPException
	{
		return number( getObject( index ), DataType.DOUBLE_TYPE ).doubleValue( );
	}

	public BigDecimal getBigDecimal( String name ) throws OLAPException
	{
		return (BigDecimal) convert( getObject( name ), DataType.DECIMAL_TYPE );
	}

	public BigDecimal getBigDecimal( int index ) throws OLAPException
	{
		return (BigDecimal) convert( getObject( index ), DataType.DECIMAL_TYPE );
	}

	public boolean getBoolean( String name ) throws OLAPException
	{
		// Comparing against Boolean.TRUE yields false for a null result as well as for false.
		return Boolean.TRUE.equals( convert( getObject( name ), DataType.BOOLEAN_TYPE ) );
	}

	public boolean getBoolean( int index ) throws OLAPException
	{
		return Boolean.TRUE.equals( convert( getObject( index ), DataType.BOOLEAN_TYPE ) );
	}
}
