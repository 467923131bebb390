/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A binary operation of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * Two operands and the operator between them as written: + - * / & (concatenation),
 * comparisons, and AND / OR (also written && / ||).
 */
public class BinaryExpr implements IBreExpression
{

	private String operator;
	private IBreExpression left;
	private IBreExpression right;

	public BinaryExpr( String operator, IBreExpression left, IBreExpression right )
	{
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	public String getOperator( )
	{
		return operator;
	}

	public IBreExpression getLeft( )
	{
		return left;
	}

	public IBreExpression getRight( )
	{
		return right;
	}
}
