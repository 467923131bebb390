/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * Tells a lone column reference from any other expression, and reads escaped column tokens.
 */
package com.obvivio.common.breparser.impl;

import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.ColumnReferenceExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;

public class BirtExpressionParser
{

	/**
	 * The root of the expression's tree: a "leaf" holding the escaped token [name] when the
	 * whole expression is one column reference, else an "expression" holding the text.
	 */
	public IExpressionTreeNode getBrdTree( String text ) throws BirtExpressionParseException
	{
		IBreExpression expr = BreParser.parse( text );
		if ( expr instanceof ColumnReferenceExpr )
			return new Node( "leaf", "["
					+ ( (ColumnReferenceExpr) expr ).getName( )
							.replace( "\\", "\\\\" )
							.replace( "]", "\\]" ) + "]" );
		return new Node( "expression", text );
	}

	/**
	 * The plain name in an escaped column token, or null if the value is not one.
	 */
	public static String getBRDEscapedColumnName( String nodeValue )
	{
		try
		{
			IBreExpression expr = BreParser.parse( nodeValue );
			return expr instanceof ColumnReferenceExpr ? ( (ColumnReferenceExpr) expr ).getName( ) : null;
		}
		catch ( BirtExpressionParseException e )
		{
			return null;
		}
	}

	private static class Node implements IExpressionTreeNode
	{

		private String type;
		private String value;

		Node( String type, String value )
		{
			this.type = type;
			this.value = value;
		}

		public String getNodeType( )
		{
			return type;
		}

		public String getNodeValue( )
		{
			return value;
		}
	}
}
