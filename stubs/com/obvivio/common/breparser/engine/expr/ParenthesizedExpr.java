/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A parenthesized part of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * An expression written in parentheses.
 */
public class ParenthesizedExpr implements IBreExpression
{

	private IBreExpression expression;

	public ParenthesizedExpr( IBreExpression expression )
	{
		this.expression = expression;
	}

	public IBreExpression getExpression( )
	{
		return expression;
	}
}
