/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A data set row reference of a parsed expression.
 */
package com.obvivio.common.breparser.engine.expr;

/**
 * A data set column written dataSetRow["name"].
 */
public class DataSetRowBindingExpr implements IBreExpression
{

	private String name;

	public DataSetRowBindingExpr( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}
}
