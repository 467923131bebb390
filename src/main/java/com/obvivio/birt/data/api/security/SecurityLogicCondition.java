package com.obvivio.birt.data.api.security;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A class to express access control conditions with logical operations (&,|).
 * 
 */

public class SecurityLogicCondition implements ISecurityCondition
{
	
	private List<ISecurityCondition> conditions;
	
	/**
	 * Creates a new instance with given security conditions.
	 * 
	 * @param cs
	 *            a list of security conditions which will be combination by
	 *            AND, OR operations.
	 */
	public SecurityLogicCondition( List<ISecurityCondition> cs )
	{
		// The list is copied, so later changes to the caller's list do not show here. A null list
		// yields no conditions. The getter returns this copy itself.
		conditions = new ArrayList<ISecurityCondition>( );
		if ( cs != null )
			conditions.addAll( cs );
	}
	
	/**
	 * Gets configured security conditions
	 * 
	 * @return a list of security conditions
	 */
	public List<ISecurityCondition> getConditions( )
	{
		return conditions;
	}	
}
