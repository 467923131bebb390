package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.api.IScriptExpression;

/**
 * A script expression adapted from a BRE expression: getText( ) is the JavaScript the engine
 * runs, getOriginalText( ) the BRE source push-down parses.
 */
public interface IAdaptedBreScriptExpression extends IScriptExpression
{

	/**
	 * The BRE source the expression was adapted from.
	 */
	String getOriginalText( );
}
