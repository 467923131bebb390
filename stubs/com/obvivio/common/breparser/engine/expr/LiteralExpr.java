/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A literal of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A number (a BigDecimal), string, boolean or null literal.
 */
public class LiteralExpr implements IBreExpression
{

	private Object value;

	public LiteralExpr( Object value )
	{
		this.value = value;
	}

	public Object getValue( )
	{
		return value;
	}
}
