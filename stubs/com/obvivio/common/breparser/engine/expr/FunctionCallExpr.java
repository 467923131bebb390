/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A function call of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

import java.util.List;

/**
 * A call of a named function with its arguments.
 */
public class FunctionCallExpr implements IBreExpression
{

	private String name;
	private List<IBreExpression> arguments;

	public FunctionCallExpr( String name, List<IBreExpression> arguments )
	{
		this.name = name;
		this.arguments = arguments;
	}

	public String getName( )
	{
		return name;
	}

	public List<IBreExpression> getArguments( )
	{
		return arguments;
	}
}
