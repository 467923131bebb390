/*
 * An IResultIterator with no rows that still hands back the metadata it was built with. It reports
 * an empty result that is never on a row: next is false, both row indexes are -1, both group
 * levels are 0 and group lookups fail. Every value getter and both subquery accessors throw the
 * "no current row" data exception, and moveTo rejects every index. Query results and scope are
 * null, and close and skipToEnd do nothing, so closing any number of times is harmless.
 */
package com.obvivio.birt.data.linkeddatamodel.service.tabular;

import java.math.BigDecimal;
import java.sql.Blob;
import java.util.Date;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.IQueryResults;
import org.eclipse.birt.data.engine.api.IResultIterator;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.i18n.ResourceConstants;
import org.mozilla.javascript.Scriptable;

/**
 * A result with no rows, given where ACL denies the query its data; it still reports the query's
 * metadata.
 */
public class EmptyLinkedDataResultIterator implements IResultIterator
{

	/**
	 * The only state this iterator holds; getResultMetaData returns it unchanged.
	 */
	private IResultMetaData metaData;

	public EmptyLinkedDataResultIterator( IResultMetaData metaData )
	{
		this.metaData = metaData;
	}

	public IResultMetaData getResultMetaData( )
	{
		return metaData;
	}

	public IQueryResults getQueryResults( )
	{
		return null;
	}

	public Scriptable getScope( )
	{
		return null;
	}

	public boolean next( )
	{
		return false;
	}

	public boolean isEmpty( )
	{
		return true;
	}

	public int getRowIndex( )
	{
		// -1 stands for "no row reached"; getRowId answers the same way.
		return -1;
	}

	public int getRowId( )
	{
		return -1;
	}

	public boolean isFirst( )
	{
		return false;
	}

	public boolean isBeforeFirst( )
	{
		return false;
	}

	public void moveTo( int rowIndex ) throws BirtException
	{
		// A result with zero rows has no valid index, so even 0 fails here.
		throw new DataException( ResourceConstants.INVALID_ROW_INDEX, Integer.valueOf( rowIndex ) );
	}

	/**
	 * There is never a current row.
	 */
	public Object getValue( String name ) throws BirtException
	{
		throw new DataException( ResourceConstants.NO_CURRENT_ROW );
	}

	public Boolean getBoolean( String name ) throws BirtException
	{
		// Each typed getter goes through getValue, which always throws, so the cast is never
		// reached and all getters fail with the same exception.
		return (Boolean) getValue( name );
	}

	public Integer getInteger( String name ) throws BirtException
	{
		return (Integer) getValue( name );
	}

	public Double getDouble( String name ) throws BirtException
	{
		return (Double) getValue( name );
	}

	public String getString( String name ) throws BirtException
	{
		return (String) getValue( name );
	}

	public BigDecimal getBigDecimal( String name ) throws BirtException
	{
		return (BigDecimal) getValue( name );
	}

	public Date getDate( String name ) throws BirtException
	{
		return (Date) getValue( name );
	}

	public Blob getBlob( String name ) throws BirtException
	{
		return (Blob) getValue( name );
	}

	public byte[] getBytes( String name ) throws BirtException
	{
		return (byte[]) getValue( name );
	}

	public void skipToEnd( int groupLevel )
	{
	}

	public int getStartingGroupLevel( )
	{
		// There is no row at which a group could start or end, so both levels are 0.
		return 0;
	}

	public int getEndingGroupLevel( )
	{
		return 0;
	}

	public boolean findGroup( Object[] groupKeyValues )
	{
		return false;
	}

	public IResultIterator getSecondaryIterator( String subQueryName, Scriptable scope )
			throws BirtException
	{
		// There is no current row to run a subquery for, so both overloads throw the same
		// exception as getValue.
		throw new DataException( ResourceConstants.NO_CURRENT_ROW );
	}

	public IResultIterator getSecondaryIterator( ScriptContext context, String subQueryName )
			throws BirtException
	{
		throw new DataException( ResourceConstants.NO_CURRENT_ROW );
	}

	/**
	 * Nothing to release; repeated calls do nothing.
	 */
	public void close( )
	{
	}
}
