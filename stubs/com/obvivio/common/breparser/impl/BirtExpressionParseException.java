/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * The error a parser raises on text it cannot read.
 */
package com.obvivio.common.breparser.impl;

/**
 * Raised when a BRE expression cannot be parsed.
 */
public class BirtExpressionParseException extends Exception
{

	private static final long serialVersionUID = 1L;

	public BirtExpressionParseException( String message )
	{
		super( message );
	}
}
