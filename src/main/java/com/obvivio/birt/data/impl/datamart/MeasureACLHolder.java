/*
 * Holds a measure's ACL ids and name; it adds nothing to ACLHolder.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.List;

public class MeasureACLHolder extends ACLHolder
{

	public MeasureACLHolder( List<Integer> acls, String name )
	{
		super( acls, name );
	}
}
