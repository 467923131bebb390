package com.obvivio.birt.data.api;

import java.util.List;

/**
 * The access control lists a user holds.
 */
public interface ISecurity
{

	/**
	 * The access control lists of the user, one string each.
	 */
	public List<String> getACLs( );
}
