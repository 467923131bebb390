/*
 * Translates a parsed BRE expression tree into an ODA value expression by recursive descent. It
 * returns null as soon as any node cannot be expressed, so one unsupported node leaves the whole
 * expression unpushed. Names resolve through two maps of ColumnOrExpressionVariable: the one that
 * row mode picks for plain references, and the data set's own map for dataSetRow references. Each
 * operator and function is accepted only if ResultExtensionExplorer reports a definition for it
 * under the declaring extension id.
 */
package org.eclipse.birt.data.engine.impl;

import com.obvivio.birt.data.util.ColumnOrExpressionVariable;
import com.obvivio.common.breparser.engine.expr.BinaryExpr;
import com.obvivio.common.breparser.engine.expr.ColumnReferenceExpr;
import com.obvivio.common.breparser.engine.expr.DataSetRowBindingExpr;
import com.obvivio.common.breparser.engine.expr.FunctionCallExpr;
import com.obvivio.common.breparser.engine.expr.IBreExpression;
import com.obvivio.common.breparser.engine.expr.LiteralExpr;
import com.obvivio.common.breparser.engine.expr.ParenthesizedExpr;
import com.obvivio.common.breparser.engine.expr.UnaryExpr;

import java.math.BigDecimal;
import java.util.Map;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.script.ScriptContext;
import org.eclipse.birt.data.engine.api.aggregation.AggregationManager;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.ExpressionArguments;
import org.eclipse.datatools.connectivity.oda.spec.ValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.manifest.CombinedExpressionOperatorDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.FunctionExpressionDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;
import org.eclipse.datatools.connectivity.oda.spec.result.ColumnIdentifier;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.ColumnValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CombinedValueExpressionOperator;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.CustomFunction;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.NestedValueExpression;
import org.eclipse.datatools.connectivity.oda.spec.valueexpr.SimpleValueExpression;

/**
 * Turns a parsed BRE expression into an ODA value expression for the driver to compute.
 */
class ExpressionCreator
{

	/**
	 * The expression as an ODA value expression, or null if the driver cannot compute it:
	 * comparisons, logic, aggregations, unknown columns, and operators or functions the driver
	 * does not declare. In row mode (bindings) [name] and row["name"] name bindings, otherwise
	 * (computed columns) data set columns; dataSetRow["name"] always names a data set column.
	 */
	static ValueExpression createValueExpression( String dataSourceId, IBreExpression expr,
			Map<String, ColumnOrExpressionVariable> dataSetColumns,
			Map<String, ColumnOrExpressionVariable> bindingColumns,
			String declaringExtensionId, ScriptContext scriptContext, boolean isRowMode )
			throws DataException, OdaException
	{
		// Plain references use the binding map in row mode and the data set map otherwise. The
		// data set map is always passed as well, for dataSetRow references.
		return create( expr,
				isRowMode ? bindingColumns : dataSetColumns,
				dataSetColumns,
				declaringExtensionId );
	}

	private static ValueExpression create( IBreExpression expr,
			Map<String, ColumnOrExpressionVariable> columns,
			Map<String, ColumnOrExpressionVariable> dataSetColumns, String extensionId )
			throws DataException, OdaException
	{
		// A literal's value is wrapped as it is, whatever its type.
		if ( expr instanceof LiteralExpr )
			return new SimpleValueExpression( ( (LiteralExpr) expr ).getValue( ) );
		if ( expr instanceof ColumnReferenceExpr || expr instanceof DataSetRowBindingExpr )
		{
			// A name missing from the chosen map gives null, and every caller passes that null
			// upward.
			ColumnOrExpressionVariable column = resolve( expr, columns, dataSetColumns );
			if ( column == null )
				return null;
			if ( !column.isColumnIdentifier( ) )
			{
				// a pushed expression is repeated, nested so that it keeps its own grouping
				ValueExpression value = column.getExpressionVariable( ).getValueExpression( );
				return value instanceof CombinedValueExpression ? new NestedValueExpression( value ) : value;
			}
			// A positive position gives an identifier with both position and name. A position of
			// 0, or the -1 of an unknown position, falls back to the name alone.
			return new ColumnValueExpression( column.getPosition( ) > 0
					? new ColumnIdentifier( column.getPosition( ), column.getColumnQualifiedName( ) )
					: new ColumnIdentifier( column.getColumnQualifiedName( ) ) );
		}
		if ( expr instanceof ParenthesizedExpr )
		{
			ValueExpression nested = create( ( (ParenthesizedExpr) expr ).getExpression( ),
					columns,
					dataSetColumns,
					extensionId );
			// The parentheses survive as a NestedValueExpression so that the driver keeps the
			// grouping.
			return nested == null ? null : new NestedValueExpression( nested );
		}
		if ( expr instanceof UnaryExpr )
		{
			IBreExpression operand = ( (UnaryExpr) expr ).getOperand( );
			// Only unary minus is pushed; any other unary operator makes the result null.
			if ( !"-".equals( ( (UnaryExpr) expr ).getOperator( ) ) )
				return null;
			// A numeric literal is negated in place, so -5 becomes the literal -5 rather than 0 -
			// 5.
			if ( operand instanceof LiteralExpr
					&& ( (LiteralExpr) operand ).getValue( ) instanceof BigDecimal )
				return new SimpleValueExpression( ( (BigDecimal) ( (LiteralExpr) operand ).getValue( ) ).negate( ) );
			// 0 - operand, nested so that it binds as tightly as the minus did
			ValueExpression difference = combine( new SimpleValueExpression( BigDecimal.ZERO ),
					CombinedValueExpressionOperator.SUBTRACT,
					create( operand, columns, dataSetColumns, extensionId ),
					extensionId );
			return difference == null ? null : new NestedValueExpression( difference );
		}
		if ( expr instanceof BinaryExpr )
		{
			BinaryExpr binary = (BinaryExpr) expr;
			// A null operator means a non-arithmetic operator, so the node is dropped before
			// either operand is translated.
			String operator = operatorId( binary, columns, dataSetColumns );
			if ( operator == null )
				return null;
			// Both operands are translated first, and combine then returns null if either side
			// failed or the driver does not declare the operator.
			return combine( create( binary.getLeft( ), columns, dataSetColumns, extensionId ),
					operator,
					create( binary.getRight( ), columns, dataSetColumns, extensionId ),
					extensionId );
		}
		if ( expr instanceof FunctionCallExpr )
		{
			FunctionCallExpr call = (FunctionCallExpr) expr;
			// A name the AggregationManager knows is never pushed from here, even if the driver
			// also declares a function of that name.
			if ( AggregationManager.getInstance( ).getAggregation( call.getName( ) ) != null )
				return null;
			// The driver's declaration fixes the allowed argument count. With a minimum of 1 and a
			// maximum of 2, three arguments yield null unless the maximum is unbounded.
			FunctionExpressionDefinition definition = ResultExtensionExplorer.getInstance( )
					.getExtensionFunctionDefinition( extensionId, call.getName( ) );
			int count = call.getArguments( ).size( );
			if ( definition == null
					|| count < definition.getMinArguments( )
					|| ( !definition.supportsUnboundedMaxArguments( ) && count > definition.getMaxArguments( ) ) )
				return null;
			ExpressionArguments arguments = new ExpressionArguments( );
			for ( IBreExpression argument : call.getArguments( ) )
			{
				// One argument that cannot be translated abandons the whole call.
				ValueExpression value = create( argument, columns, dataSetColumns, extensionId );
				if ( value == null )
					return null;
				arguments.addValue( value );
			}
			// Each call gets its own function object from the definition, and its arguments are
			// set afterwards.
			CustomFunction function = definition.createExpression( );
			function.setArguments( arguments );
			return function;
		}
		return null;
	}

	/**
	 * A ColumnReferenceExpr looks in the map that row mode chose, and a DataSetRowBindingExpr
	 * always looks in the data set map. Any other node has no column.
	 */
	private static ColumnOrExpressionVariable resolve( IBreExpression expr,
			Map<String, ColumnOrExpressionVariable> columns,
			Map<String, ColumnOrExpressionVariable> dataSetColumns )
	{
		if ( expr instanceof ColumnReferenceExpr )
			return columns.get( ( (ColumnReferenceExpr) expr ).getName( ) );
		if ( expr instanceof DataSetRowBindingExpr )
			return dataSetColumns.get( ( (DataSetRowBindingExpr) expr ).getName( ) );
		return null;
	}

	/**
	 * The ODA operator of an arithmetic or concatenation; + of a string is a concatenation, as
	 * in JavaScript.
	 */
	private static String operatorId( BinaryExpr binary,
			Map<String, ColumnOrExpressionVariable> columns,
			Map<String, ColumnOrExpressionVariable> dataSetColumns )
	{
		// A + becomes CONCATENATE when either side is a string literal or resolves to a
		// STRING_TYPE entry. For example, [city] + 'x' concatenates while [amount] + 1 adds. A
		// parenthesized or computed operand never counts as a string, so ([city]) + 1 adds.
		String operator = binary.getOperator( );
		if ( operator.equals( "+" ) )
			return isString( binary.getLeft( ), columns, dataSetColumns )
					|| isString( binary.getRight( ), columns, dataSetColumns )
					? CombinedValueExpressionOperator.CONCATENATE : CombinedValueExpressionOperator.ADD;
		if ( operator.equals( "&" ) )
			return CombinedValueExpressionOperator.CONCATENATE;
		if ( operator.equals( "-" ) )
			return CombinedValueExpressionOperator.SUBTRACT;
		if ( operator.equals( "*" ) )
			return CombinedValueExpressionOperator.MULTIPLY;
		if ( operator.equals( "/" ) )
			return CombinedValueExpressionOperator.DIVIDE;
		// Comparison, logical and any other operators have no ODA arithmetic form here.
		return null;
	}

	private static boolean isString( IBreExpression expr,
			Map<String, ColumnOrExpressionVariable> columns,
			Map<String, ColumnOrExpressionVariable> dataSetColumns )
	{
		// A literal counts as a string only when its value is a String instance; a number literal
		// does not.
		if ( expr instanceof LiteralExpr )
			return ( (LiteralExpr) expr ).getValue( ) instanceof String;
		ColumnOrExpressionVariable column = resolve( expr, columns, dataSetColumns );
		return column != null && column.getDataType( ) == DataType.STRING_TYPE;
	}

	/**
	 * left operator right, or null if an operand is null or the driver does not declare the
	 * operator.
	 */
	private static ValueExpression combine( ValueExpression left, String operator,
			ValueExpression right, String extensionId ) throws OdaException
	{
		// The definition is looked up even when an operand is already null, so callers can pass
		// failed operands straight in without checking them.
		CombinedExpressionOperatorDefinition definition = ResultExtensionExplorer.getInstance( )
				.getExtensionCombinedOperatorDefinition( extensionId, operator );
		if ( left == null || right == null || definition == null )
			return null;
		// The ODA operator object comes from the driver's definition, not from the id string.
		return new CombinedValueExpression( left, definition.getOperator( ), right );
	}
}
