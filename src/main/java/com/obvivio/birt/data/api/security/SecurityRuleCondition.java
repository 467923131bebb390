package com.obvivio.birt.data.api.security;

import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * 
 * A class to express an access control condition as a script expression.
 * 
 */

public class SecurityRuleCondition implements ISecurityCondition
{
	
	private IScriptExpression expression;
	
	/**
	 * Creates a new instance for a given script expression representing an access control condition.	
	 * 
	 * @param expr
	 *            script expression
	 */
	public SecurityRuleCondition( IScriptExpression expr )
	{
		// The expression is kept as given, with no null check, and getExpression returns that same
		// object.
		this.expression = expr;
	}	
	
	/**
	 * Gets associated expression
	 * 
	 * @return an expression which represents an access control condition.
	 */
	public IScriptExpression getExpression( )
	{
		return expression;
	}

}
