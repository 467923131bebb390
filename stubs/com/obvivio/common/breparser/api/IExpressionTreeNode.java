/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A node of the tree BirtExpressionParser gives.
 */
package com.obvivio.common.breparser.api;

/**
 * The root of a parsed expression: a "leaf" holding an escaped column token, or an
 * "expression" holding the text.
 */
public interface IExpressionTreeNode
{

	String getNodeType( );

	String getNodeValue( );
}
