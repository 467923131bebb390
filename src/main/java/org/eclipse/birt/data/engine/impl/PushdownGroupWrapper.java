package org.eclipse.birt.data.engine.impl;

import org.eclipse.birt.data.engine.api.IGroupDefinition;

/**
 * A group whose key sort was pushed to the ODA driver, as told to the query context visitor.
 */
public class PushdownGroupWrapper implements IQueryContextVisitable
{

	private IGroupDefinition group;

	/**
	 * Holds the group itself, so later changes to it show through the getter.
	 */
	public PushdownGroupWrapper( IGroupDefinition group )
	{
		this.group = group;
	}

	public IGroupDefinition getGroup( )
	{
		return group;
	}
}
