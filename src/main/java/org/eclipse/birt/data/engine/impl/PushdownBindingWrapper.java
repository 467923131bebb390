package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IBinding;

/**
 * A binding whose expression or aggregation was pushed to the ODA driver, as told to the query
 * context visitor.
 */
public class PushdownBindingWrapper implements IQueryContextVisitable
{

	private IBinding binding;

	/**
	 * Holds the binding itself, so later changes to it show through the getter.
	 */
	public PushdownBindingWrapper( IBinding binding )
	{
		this.binding = binding;
	}

	public IBinding getBinding( )
	{
		return binding;
	}
}
