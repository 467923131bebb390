package com.obvivio.birt.data.impl.datamart;

import java.util.List;

/**
 * A level member, named by its value as a string.
 */
public class MemberACLHolder extends ACLHolder
{

	public MemberACLHolder( List<Integer> acls, String memberValue )
	{
		// The member value becomes the holder's name, so getName returns it.
		super( acls, memberValue );
	}
}
