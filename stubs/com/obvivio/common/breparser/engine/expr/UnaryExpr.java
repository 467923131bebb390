/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A unary operation of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A negation: "-" (minus) or "NOT" (also written !).
 */
public class UnaryExpr implements IBreExpression
{

	private String operator;
	private IBreExpression operand;

	public UnaryExpr( String operator, IBreExpression operand )
	{
		this.operator = operator;
		this.operand = operand;
	}

	public String getOperator( )
	{
		return operator;
	}

	public IBreExpression getOperand( )
	{
		return operand;
	}
}
