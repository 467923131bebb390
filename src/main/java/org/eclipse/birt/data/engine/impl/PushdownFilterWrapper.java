package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IFilterDefinition;
import org.eclipse.datatools.connectivity.oda.spec.result.FilterExpression;

/**
 * A filter pushed to the ODA driver and the ODA filter expression it became, as told to the
 * query context visitor.
 */
public class PushdownFilterWrapper implements IQueryContextVisitable
{

	private IFilterDefinition filter;
	private FilterExpression filterExpression;

	/**
	 * Keeps the design filter and its ODA form together so a visitor can relate one to the other.
	 * Both are held as given.
	 */
	public PushdownFilterWrapper( IFilterDefinition filter, FilterExpression filterExpression )
	{
		this.filter = filter;
		this.filterExpression = filterExpression;
	}

	public IFilterDefinition getFilter( )
	{
		return filter;
	}

	public FilterExpression getFilterExpression( )
	{
		return filterExpression;
	}
}
