/*
 * Stand-in for the BRE expression parser, outside code no registry serves.
 * A recursive-descent parser from BRE source to the typed tree of engine.expr.
 */
package com.obvivio.common.breparser.engine;

import com.obvivio.common.breparser.engine.expr.BinaryExpr;
import com.obvivio.common.breparser.engine.expr.ColumnReferenceExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionCallExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.LiteralExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesizedExpr;
import com.obvivio.common.breparser.engine.expr.UnaryExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Grammar, loosest first:
 * <pre>
 * or         := and ( ( OR | || ) and )*
 * and        := comparison ( ( AND | && ) comparison )*
 * comparison := concat ( ( == | != | &lt;&gt; | &lt;= | &gt;= | = | &lt; | &gt; ) concat )?
 * concat     := sum ( &amp; sum )*
 * sum        := product ( ( + | - ) product )*
 * product    := unary ( ( * | / ) unary )*
 * unary      := ( - | ! | NOT ) unary | primary
 * primary    := number | "string" | 'string' | true | false | null | [column]
 *             | row["column"] | dataSetRow["column"] | name( arguments ) | ( or )
 * </pre>
 * Keywords are case-insensitive; in strings and [column] a backslash escapes the next character.
 */
public class BreParser
{

	private static final String[] COMPARISONS = {"==", "!=", "<>", "<=", ">=", "=", "<", ">"};

	private String text;
	private int pos;

	private BreParser( String text )
	{
		this.text = text;
	}

	public static IBreExpression parse( String text ) throws BirtExpressionParseException
	{
		BreParser parser = new BreParser( text );
		IBreExpression expr = parser.or( );
		parser.skipSpaces( );
		if ( parser.pos < text.length( ) )
			throw parser.error( );
		return expr;
	}

	private IBreExpression or( ) throws BirtExpressionParseException
	{
		IBreExpression expr = and( );
		while ( accept( "||" ) || acceptWord( "OR" ) )
			expr = new BinaryExpr( "OR", expr, and( ) );
		return expr;
	}

	private IBreExpression and( ) throws BirtExpressionParseException
	{
		IBreExpression expr = comparison( );
		while ( accept( "&&" ) || acceptWord( "AND" ) )
			expr = new BinaryExpr( "AND", expr, comparison( ) );
		return expr;
	}

	private IBreExpression comparison( ) throws BirtExpressionParseException
	{
		IBreExpression expr = concat( );
		for ( String operator : COMPARISONS )
			if ( accept( operator ) )
				return new BinaryExpr( operator, expr, concat( ) );
		return expr;
	}

	private IBreExpression concat( ) throws BirtExpressionParseException
	{
		IBreExpression expr = sum( );
		while ( !text.startsWith( "&&", pos ) && accept( "&" ) )
			expr = new BinaryExpr( "&", expr, sum( ) );
		return expr;
	}

	private IBreExpression sum( ) throws BirtExpressionParseException
	{
		IBreExpression expr = product( );
		while ( true )
		{
			if ( accept( "+" ) )
				expr = new BinaryExpr( "+", expr, product( ) );
			else if ( accept( "-" ) )
				expr = new BinaryExpr( "-", expr, product( ) );
			else
				return expr;
		}
	}

	private IBreExpression product( ) throws BirtExpressionParseException
	{
		IBreExpression expr = unary( );
		while ( true )
		{
			if ( accept( "*" ) )
				expr = new BinaryExpr( "*", expr, unary( ) );
			else if ( accept( "/" ) )
				expr = new BinaryExpr( "/", expr, unary( ) );
			else
				return expr;
		}
	}

	private IBreExpression unary( ) throws BirtExpressionParseException
	{
		if ( accept( "-" ) )
			return new UnaryExpr( "-", unary( ) );
		if ( accept( "!" ) || acceptWord( "NOT" ) )
			return new UnaryExpr( "NOT", unary( ) );
		return primary( );
	}

	private IBreExpression primary( ) throws BirtExpressionParseException
	{
		skipSpaces( );
		char c = pos < text.length( ) ? text.charAt( pos ) : 0;
		if ( accept( "(" ) )
		{
			IBreExpression expr = or( );
			expect( ")" );
			return new ParenthesizedExpr( expr );
		}
		if ( c == '[' )
			return new ColumnReferenceExpr( quoted( ']' ) );
		if ( c == '"' || c == '\'' )
			return new LiteralExpr( quoted( c ) );
		if ( Character.isDigit( c ) || c == '.' )
		{
			int start = pos;
			while ( pos < text.length( )
					&& ( Character.isDigit( text.charAt( pos ) ) || text.charAt( pos ) == '.' ) )
				pos++;
			try
			{
				return new LiteralExpr( new BigDecimal( text.substring( start, pos ) ) );
			}
			catch ( NumberFormatException e )
			{
				pos = start;
				throw error( );
			}
		}
		if ( !Character.isJavaIdentifierStart( c ) )
			throw error( );
		int start = pos;
		while ( pos < text.length( )
				&& ( Character.isJavaIdentifierPart( text.charAt( pos ) ) || text.charAt( pos ) == '.' ) )
			pos++;
		String name = text.substring( start, pos );
		if ( name.equalsIgnoreCase( "true" ) || name.equalsIgnoreCase( "false" ) )
			return new LiteralExpr( Boolean.valueOf( name ) );
		if ( name.equalsIgnoreCase( "null" ) )
			return new LiteralExpr( null );
		if ( ( name.equals( "row" ) || name.equals( "dataSetRow" ) ) && accept( "[" ) )
		{
			skipSpaces( );
			if ( pos >= text.length( ) || ( text.charAt( pos ) != '"' && text.charAt( pos ) != '\'' ) )
				throw error( );
			String column = quoted( text.charAt( pos ) );
			expect( "]" );
			return name.equals( "row" ) ? new ColumnReferenceExpr( column )
					: new DataSetRowBindingExpr( column );
		}
		if ( !accept( "(" ) )
			throw error( );
		List<IBreExpression> arguments = new ArrayList<IBreExpression>( );
		if ( !accept( ")" ) )
		{
			do
				arguments.add( or( ) );
			while ( accept( "," ) );
			expect( ")" );
		}
		return new FunctionCallExpr( name, arguments );
	}

	/**
	 * Reads from the opening character at pos up to the closing one, unescaping.
	 */
	private String quoted( char close ) throws BirtExpressionParseException
	{
		StringBuilder value = new StringBuilder( );
		for ( pos++; pos < text.length( ) && text.charAt( pos ) != close; pos++ )
		{
			if ( text.charAt( pos ) == '\\' && pos + 1 < text.length( ) )
				pos++;
			value.append( text.charAt( pos ) );
		}
		expect( String.valueOf( close ) );
		return value.toString( );
	}

	private boolean accept( String token )
	{
		skipSpaces( );
		if ( !text.startsWith( token, pos ) )
			return false;
		pos += token.length( );
		return true;
	}

	private boolean acceptWord( String word )
	{
		skipSpaces( );
		int end = pos + word.length( );
		if ( !text.regionMatches( true, pos, word, 0, word.length( ) )
				|| ( end < text.length( ) && Character.isJavaIdentifierPart( text.charAt( end ) ) ) )
			return false;
		pos = end;
		return true;
	}

	private void expect( String token ) throws BirtExpressionParseException
	{
		if ( !accept( token ) )
			throw error( );
	}

	private void skipSpaces( )
	{
		while ( pos < text.length( ) && Character.isWhitespace( text.charAt( pos ) ) )
			pos++;
	}

	private BirtExpressionParseException error( )
	{
		return new BirtExpressionParseException( ( pos < text.length( ) ? "Unexpected '"
				+ text.charAt( pos ) + "'" : "Unexpected end" ) + " at " + pos + " in: " + text );
	}
}
