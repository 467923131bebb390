package com.obvivio.birt.data.api.security;

/**
 * 
 * A class to configure access control information for a query result set.
 * 
 */

public class SecurityAssignment
{

	/**
	 * Scope is part of an assignment's lookup key, so the same category or column may carry one
	 * assignment per scope.
	 */
	public enum SecurityScope
	{
		META, ROW, COLUMN, VALUE
	}
	
	private SecurityScope scope;
	private String categoryName;
	private String columnName;												
	private ISecurityCondition condition;
	
	/**
	 * Defines access controls of columns in a query result set.
	 * 
	 * @param scope
	 *            assignment's scope
	 * @param categoryName
	 *            category name
	 * @param columnName
	 *            column name
	 * @param condition
	 *            condition detail for the assignment
	 */
	public SecurityAssignment( SecurityScope scope, String categoryName, String columnName,
			ISecurityCondition condition )
	{
		// Category and column may not both be null, or building this assignment's key in
		// SecurityModel throws.
		this.scope = scope;
		this.categoryName = categoryName;
		this.columnName = columnName;
		this.condition = condition;
	}

	/**
	 * Defines row access controls in a query result set.
	 * 
	 * @param categoryName
	 *            category name
	 * @param condition
	 *            condition detail for the assignment
	 */
	public SecurityAssignment( String categoryName, ISecurityCondition condition )
	{
		// Row scope with no column, so the key comes from the category alone, e.g. "Sales" gives
		// "Sales//ROW".
		this( SecurityScope.ROW, categoryName, null, condition );
	}
	
	/**
	 * Get category name.
	 */
	public String getCategoryName( )
	{
		return categoryName;
	}
	
	/**
	 * Get column name. 
	 */
	public String getColumnName( )
	{
		return columnName;
	}
	
	/**
	 * Get assignment's scope.
	 */
	public SecurityScope getScope( )
	{
		return scope;
	}
	
	/**
	 * Get assignment's condition
	 */
	public ISecurityCondition getSecurityCondition( )
	{
		return condition;
	}
}
