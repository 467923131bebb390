package com.obvivio.birt.data.impl.datamart;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseResultIterator;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.executor.ResultObject;
import org.eclipse.birt.data.engine.impl.document.viewing.ExprMetaUtil;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * Adapts a result iterator to IDataSetPopulator and builds one row object per call.
 */
public class TransientDataMartPopulator implements IDataSetPopulator
{
	private IBaseResultIterator rs;
	private IResultClass resultClass;
	
	public TransientDataMartPopulator( IBaseResultIterator rs, IResultClass resultClass )
	{
		this.rs = rs;
		this.resultClass = resultClass;
	}

	/**
	 * Null is returned at the end of the data. An iterator error is thrown on, so it does not end
	 * the rows silently.
	 */
	public IResultObject next( ) throws DataException
	{
		try
		{
			if ( !rs.next( ) )
				return null;
		}
		catch ( BirtException e )
		{
			throw DataException.wrap( e );
		}
		
		Object[] value = new Object[ resultClass.getFieldCount( ) ];
		// Fields are 1-based. A field whose value cannot be read fails the row.
		for ( int i = 1; i <= resultClass.getFieldCount( ); i++ )
		{
			try
			{
				// the inner row id field is filled with the row index
				if(ExprMetaUtil.POS_NAME.equals(resultClass.getFieldName( i )))
				{
					value[i-1] = rs.getRowIndex();
				}
				else
				{
					value[i - 1] = rs.getValue( resultClass.getFieldName( i ) );
				}
			}
			catch ( BirtException e )
			{
				throw DataException.wrap( e );
			}
		}
		return new ResultObject( resultClass, value );
	}

}
