/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * Hands out parsers; the stand-in's grammar is the same in every locale.
 */
package com.obvivio.common.breparser.api;

import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.Locale;

public class BirtExpressionParserFactory
{

	private static final BirtExpressionParserFactory INSTANCE = new BirtExpressionParserFactory( );

	public static BirtExpressionParserFactory getFactoryInstance( Locale locale )
	{
		return INSTANCE;
	}

	/**
	 * A parser; the stand-in reads no options, so null is fine.
	 */
	public BirtExpressionParser getParserInstance( Object options )
	{
		return new BirtExpressionParser( );
	}
}
