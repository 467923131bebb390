/*
 * Holds a dimension's ACL ids and name, and its level holders in the order added; getLevels
 * returns the live list, not a copy.
 */
package com.obvivio.birt.data.impl.datamart;

import java.util.ArrayList;
import java.util.List;

public class DimensionACLHolder extends ACLHolder
{

	private List<LevelACLHolder> levels = new ArrayList<LevelACLHolder>( );

	public DimensionACLHolder( List<Integer> acls, String name )
	{
		super( acls, name );
	}

	public List<LevelACLHolder> getLevels( )
	{
		return levels;
	}

	public void addLevel( LevelACLHolder level )
	{
		levels.add( level );
	}
}
