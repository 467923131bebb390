/*
 * Checks how ExpressionCreator turns parsed BRE text into ODA value expressions for the
 * dynamicResultSet driver of the push-down test source, and what the BRE parser accepts or
 * rejects. The constructor starts the platform and registers the three columns of the orders
 * design under their own names. push parses the source with BreParser and hands it, with these
 * column maps, to ExpressionCreator; name and operator read the result. A null result marks an
 * expression the driver cannot compute. The bindings map starts empty and is filled only by the
 * test that resolves binding names.
 */
package org.eclipse.birt.data.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.DataEngineFixture;
import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.api.IExpressionTreeNode;
import com.obvivio.common.breparser.engine.BreParser;
import com.obvivio.common.breparser.engine.expr.BinaryExpr;
import com.obvivio.common.breparser.impl.BirtExpressionParseException;
import com.obvivio.common.breparser.impl.BirtExpressionParser;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.birt.data.engine.api.IColumnDefinition;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionVariable;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.junit.Test;

/**
 * What the parser reads and what ExpressionCreator hands to the test driver (plugin.xml).
 */
public class ExpressionCreatorTest
{

	/**
	 * Built from the same source id as the push-down tests, so both test classes address one
	 * driver.
	 */
	private static final String DRIVER = OdaQueryOptimizationUtilTest.SOURCE + ".dynamicResultSet";

	private Map<String, ColumnOrExpressionVariable> dataSetColumns = new HashMap<String, ColumnOrExpressionVariable>( );
	private Map<String, ColumnOrExpressionVariable> bindings = new HashMap<String, ColumnOrExpressionVariable>( );

	public ExpressionCreatorTest( ) throws Exception
	{
		DataEngineFixture.startPlatform( );
		for ( Object column : OdaQueryOptimizationUtilTest.orders( ).getResultSetHints( ) )
			dataSetColumns.put( ( (IColumnDefinition) column ).getColumnName( ),
					new ColumnOrExpressionVariable( (IColumnDefinition) column ) );
	}

	/**
	 * rowMode is passed straight through. The tests show that with it true, binding names such as
	 * [total] and row["net"] resolve, while with it false [total] gives null.
	 */
	private ValueExpression push( String source, boolean rowMode ) throws Exception
	{
		return ExpressionCreator.createValueExpression( OdaQueryOptimizationUtilTest.SOURCE,
				BreParser.parse( source ),
				dataSetColumns,
				bindings,
				DRIVER,
				null,
				rowMode );
	}

	private String name( String source ) throws Exception
	{
		ValueExpression expr = push( source, false );
		return expr == null ? null : expr.getName( );
	}

	private String operator( String source ) throws Exception
	{
		return ( (CombinedValueExpression) push( source, false ) ).getCombinedOperator( ).getId( );
	}

	@Test
	public void computableExpressionsKeepTheirShape( ) throws Exception
	{
		// Unary minus on a column is named as 0 minus the operand with a NESTED_ prefix, and the
		// parenthesised sum keeps its own NESTED_ name, so the tree shape survives in the names.
		CombinedValueExpression product = (CombinedValueExpression) push( "-[amount] * ([id] + 2)", false );
		assertEquals( "NESTED_0_-_amount", product.getLeftExpression( ).getName( ) );
		assertEquals( "NESTED_id_+_2", product.getRightExpression( ).getName( ) );
		// A minus directly before a number is expected to fold into the literal, giving -3.5
		// rather than a nested 0 minus 3.5.
		assertEquals( "-3.5_+_id", name( "-3.5 + [id]" ) );
		// Plus becomes Add only when both sides are numeric. A string column or string literal on
		// either side gives Concatenate, and so does & even between two numeric columns.
		assertEquals( "Add", operator( "[amount] + 1" ) );
		assertEquals( "Concatenate", operator( "[city] + 1" ) );
		assertEquals( "Concatenate", operator( "'n' + [id]" ) );
		assertEquals( "Concatenate", operator( "[id] & [id]" ) );
	}

	@Test
	public void whatTheDriverCannotComputeIsNull( ) throws Exception
	{
		// Each source has a part the driver is expected not to compute: a comparison, AND, NOT, an
		// aggregate, division, LOWER, UPPER with two arguments, or region, which is not one of the
		// three orders columns.
		String[] sources = {"[amount] > 2", "[id] = 1 AND [amount] > 2", "NOT [id]", "MAX([amount])",
				"[amount] / 2", "LOWER([city])", "UPPER([city], 1)", "[region]", "UPPER([region])"};
		for ( String source : sources )
			assertNull( source, push( source, false ) );
	}

	@Test
	public void namesResolveByMode( ) throws Exception
	{
		// total copies the amount column, and net wraps the expression for [amount] - 1 under the
		// alias internal_1. In row mode each binding expands into what it stands for, giving
		// amount_*_NESTED_amount_-_1.
		bindings.put( "total", dataSetColumns.get( "amount" ).copy( ) );
		ExpressionVariable net = new ExpressionVariable( push( "[amount] - 1", false ) );
		bindings.put( "net", new ColumnOrExpressionVariable( net, "internal_1" ) );
		assertEquals( "amount_*_NESTED_amount_-_1", push( "[total] * row[\"net\"]", true ).getName( ) );
		// Outside row mode the binding name total does not resolve, so the result is null.
		assertNull( push( "[total]", false ) );
		// dataSetRow["id"] reaches the data set column directly, even in row mode.
		assertEquals( "id", push( "dataSetRow[\"id\"]", true ).getName( ) );
	}

	@Test
	public void parserReadsColumnTokensAndRejectsBadText( ) throws Exception
	{
		BirtExpressionParser parser = new BirtExpressionParser( );
		// The text is [a\]b]: the backslash escapes the closing bracket inside the column token,
		// so the unescaped name is a]b.
		IExpressionTreeNode node = parser.getBrdTree( "[a\\]b]" );
		assertEquals( "leaf", node.getNodeType( ) );
		assertEquals( "a]b", BirtExpressionParser.getBRDEscapedColumnName( node.getNodeValue( ) ) );
		// A row[...] reference written with spaces and single quotes comes back as the bracketed
		// token [x].
		assertEquals( "[x]", parser.getBrdTree( " row[ 'x' ] " ).getNodeValue( ) );
		assertEquals( "expression", parser.getBrdTree( "[a] + 1" ).getNodeType( ) );
		// A numeric token is not a column token, so no escaped name is found.
		assertNull( BirtExpressionParser.getBRDEscapedColumnName( "5" ) );

		// Precedence check: * binds tighter than +, and + tighter than &, so the root is & and its
		// left side is 1 + (2 * 3).
		BinaryExpr concat = (BinaryExpr) BreParser.parse( "1 + 2 * 3 & 'x'" );
		assertEquals( "&", concat.getOperator( ) );
		assertEquals( "*", ( (BinaryExpr) ( (BinaryExpr) concat.getLeft( ) ).getRight( ) ).getOperator( ) );

		// Each text breaks the grammar in a different way: a dangling operator, an unquoted row
		// key, an unclosed parenthesis or string, two operands with no operator, a number with two
		// dots, or an empty argument. Each must throw BirtExpressionParseException; any other
		// exception propagates and fails the test.
		for ( String bad : new String[]{"[amount] +", "row[amount]", "(1", "'open", "1 2", "1.2.3", "f(1,)"} )
		{
			try
			{
				BreParser.parse( bad );
				fail( bad );
			}
			catch ( BirtExpressionParseException e )
			{
			}
		}
	}
}
