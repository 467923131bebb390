package com.obvivio.birt.data.api.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.birt.core.exception.BirtException;

/**
 * 
 * Security data model used to represent a collection of security assignments
 * 
 */

public class SecurityModel
{
	Map<String, SecurityAssignment> assignmentsMap;
	
	/*
	 * Creates a new instance for a given list of security assignments
	 */
	public SecurityModel( List<SecurityAssignment> assignments ) throws BirtException
	{
		this.assignmentsMap = new HashMap<String, SecurityAssignment>();
		if ( assignments != null )
		{
			for ( SecurityAssignment assignment : assignments )
			{
				// Assignments with equal keys overwrite one another, so the later one in the list
				// wins. One with both names null makes the constructor throw.
				assignmentsMap.put( SecurityAssignmentUtil.getKey( assignment ), assignment );
			}
		}
	}
	
	/*
	 * Gets the assignment for a given category or column name and scope
	 */
	public SecurityAssignment getAssignment( String category, String column, SecurityAssignment.SecurityScope scope )
			throws BirtException
	{
		String key = SecurityAssignmentUtil.getKey( category, column, scope );
		// Lookups follow the same key rules, so a column lookup ignores any category passed in.
		return assignmentsMap.get( key );
	}
	
	/*
	 * Returns whether this security model has any assignments or not
	 */
	public boolean hasAssignment( )
	{
		return assignmentsMap.size( ) > 0;
	}
}
