/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A column reference of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A column written [name] or row["name"]: a binding in a binding's expression, a data set
 * column in a computed column's.
 */
public class ColumnReferenceExpr implements IBreExpression
{

	private String name;

	public ColumnReferenceExpr( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}
}
