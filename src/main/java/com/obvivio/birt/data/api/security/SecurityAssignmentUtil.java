/*
 * Builds the string key under which SecurityModel stores and looks up assignments.
 */
package com.obvivio.birt.data.api.security;

import org.eclipse.birt.core.exception.BirtException;

public class SecurityAssignmentUtil
{

	/*
	 * Utility method to get a unique key for a security assignment
	 */
	public static String getKey( String category, String column, SecurityAssignment.SecurityScope scope )
			throws BirtException
	{
		if ( category == null && column == null )
			throw new BirtException( "Category and column cannot both be null." );
		
		// A non-null column wins and blanks the category, so ("Sales", "Price", ROW) gives
		// "/Price/ROW", while ("Sales", null, ROW) gives "Sales//ROW".
		if ( column != null )
			category = "";
		else
			column = "";
		
		return category + "/" + column + "/" + scope.toString( );
	}
	
	public static String getKey( SecurityAssignment assignment ) throws BirtException
	{
		return getKey( assignment.getCategoryName( ), assignment.getColumnName( ), assignment
				.getScope( ) );
	}
}
