package org.eclipse.birt.data.engine.executor;

import com.obvivio.birt.data.impl.datamart.DataMartDataSetPopulator;

import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.odi.IDataSetPopulator;
import org.eclipse.birt.data.engine.odi.IResultClass;
import org.eclipse.birt.data.engine.odi.IResultObject;

/**
 * Passes on the rows of another populator, in the shape of a result class, until a count of
 * them has been given; a count of 0 or less gives them all.
 */
public class CountLimitDataSetPopulator implements IDataSetPopulator
{

	private IDataSetPopulator populator;
	private int countLimit;
	private int count;

	public CountLimitDataSetPopulator( IDataSetPopulator populator, int countLimit, IResultClass resultClass )
	{
		// Rows are reshaped to the result class by the wrapped populator before they are counted.
		this.populator = new DataMartDataSetPopulator( populator, resultClass );
		this.countLimit = countLimit;
	}

	public IResultObject next( ) throws DataException
	{
		// With a limit of 2, the first two calls reach the source and the third returns null
		// without asking it.
		if ( countLimit > 0 && count >= countLimit )
			return null;
		count++;
		return populator.next( );
	}
}
