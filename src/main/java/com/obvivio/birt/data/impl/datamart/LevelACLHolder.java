/*
 * Holds a level's ACL ids and name, a flag kept apart from the member list telling whether members
 * carry ACLs, and member holders that callers may add or remove.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LevelACLHolder extends ACLHolder
{

	private boolean hasMemberACL;
	private List<MemberACLHolder> members = new ArrayList<MemberACLHolder>( );

	public LevelACLHolder( List<Integer> acls, String name )
	{
		super( acls, name );
	}

	public boolean hasMemberACL( )
	{
		return hasMemberACL;
	}

	public void setHasMemberACL( boolean hasMemberACL )
	{
		this.hasMemberACL = hasMemberACL;
	}

	public List<MemberACLHolder> getMemberHolders( )
	{
		return members;
	}

	public void addMemberACLHolder( MemberACLHolder member )
	{
		members.add( member );
	}

	public void removeMember( MemberACLHolder member )
	{
		// Removes the first equal entry; ACLHolder keeps Object's equals, so only that same holder
		// object is removed.
		members.remove( member );
	}

	/**
	 * @return the values of the members still held
	 */
	public Collection<String> getAccessibleMembers( )
	{
		List<String> names = new ArrayList<String>( );
		for ( MemberACLHolder member : members )
			names.add( member.getName( ) );
		return names;
	}
}
