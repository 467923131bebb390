package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta.ColumnDecorator;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.data.engine.api.IBaseExpression;
import org.eclipse.birt.data.engine.api.IBinding;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.api.IExpressionCollection;
import org.eclipse.birt.data.engine.api.IScriptExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.i18n.ResourceConstants;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ElementGet;
import org.mozilla.javascript.ast.ExpressionStatement;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.PropertyGet;
import org.mozilla.javascript.ast.StringLiteral;

/**
 * Finds the dataSetRow["category"] references of an expression, including time parts written as
 * dataSetRow["Date"]["year"], by walking its JavaScript syntax tree. References to other bindings,
 * row["b"] or data["b"], are followed through a binding map whose values are BIRT bindings or
 * DataSetRows.
 */
public class DataSetRowExprUtil
{

	/**
	 * Depends on the enum's declaration order: every constant from YEAR to SECOND is a recognised
	 * time part.
	 */
	private static final Set<ColumnDecorator> TIME_PARTS = EnumSet.range( ColumnDecorator.YEAR,
			ColumnDecorator.SECOND );
	/**
	 * Calls on Total are aggregations, which skipAggr leaves out.
	 */
	private static final String TOTAL = "Total"; //$NON-NLS-1$

	private DataSetRowExprUtil( )
	{
	}

	/**
	 * @return every dataSetRow reference the expression reaches, directly or through the bindings
	 *         it refers to; empty, never null
	 */
	public static Set<DataSetRow> getReferencedDataSetRow( IBaseExpression expr,
			Map<String, ?> bindings ) throws DataException
	{
		Set<DataSetRow> result = new HashSet<DataSetRow>( );
		collect( expr, bindings, false, result, new HashSet<String>( ) );
		return result;
	}

	/**
	 * @return the dataSetRow reference that is the whole expression, also when the expression is a
	 *         row["b"] whose non-aggregate binding is such a reference; else null
	 */
	public static DataSetRow getDirectReferencedDataSetRow( IBaseExpression expr,
			Map<String, ?> bindings ) throws DataException
	{
		return getDirect( expr, bindings, new HashSet<String>( ) );
	}

	/**
	 * @return whether the expression reaches a dataSetRow reference outside every aggregate binding
	 *         and every Total.xxx( ) call
	 */
	public static boolean referToDataSetRowThatIsNotInAggr( IBaseExpression expr,
			Map<String, ?> bindings ) throws DataException
	{
		Set<DataSetRow> result = new HashSet<DataSetRow>( );
		collect( expr, bindings, true, result, new HashSet<String>( ) );
		return !result.isEmpty( );
	}

	/**
	 * Adds the references of the expression to the result; visited holds the bindings already
	 * followed, which also stops binding cycles.
	 */
	private static void collect( IBaseExpression expr, Map<String, ?> bindings,
			final boolean skipAggr, Set<DataSetRow> result, Set<String> visited )
			throws DataException
	{
		if ( expr instanceof IScriptExpression )
		{
			AstRoot root = parse( ( (IScriptExpression) expr ).getText( ) );
			if ( root == null )
				return;
			final Set<DataSetRow> rows = result;
			final List<String> bindingNames = new ArrayList<String>( );
			root.visit( new NodeVisitor( ) {

				public boolean visit( AstNode node )
				{
					// Returning false skips the children, so references inside a Total call's
					// arguments are not counted.
					if ( skipAggr && node instanceof FunctionCall
							&& isAccessOn( ( (FunctionCall) node ).getTarget( ), TOTAL ) )
						return false;
					DataSetRow row = toDataSetRow( node );
					if ( row != null )
						rows.add( row );
					String bindingName = getBindingName( node );
					if ( bindingName != null )
						bindingNames.add( bindingName );
					// A matched node is not descended into; otherwise dataSetRow["Date"]["year"]
					// would also add its inner dataSetRow["Date"] as a plain reference.
					return row == null && bindingName == null;
				}
			} );
			for ( String name : bindingNames )
			{
				// Without a binding map, row and data references are ignored.
				Object value = bindings == null ? null : bindings.get( name );
				// visited.add fails for a binding already followed, so each binding is walked once
				// and cycles end.
				if ( value instanceof DataSetRow )
					result.add( (DataSetRow) value );
				else if ( value instanceof IBinding && visited.add( name ) )
					collectBinding( (IBinding) value, bindings, skipAggr, result, visited );
			}
		}
		else if ( expr instanceof IConditionalExpression )
		{
			IConditionalExpression condition = (IConditionalExpression) expr;
			// A null operand adds nothing, since it matches none of the expression types.
			collect( condition.getExpression( ), bindings, skipAggr, result, visited );
			collect( condition.getOperand1( ), bindings, skipAggr, result, visited );
			collect( condition.getOperand2( ), bindings, skipAggr, result, visited );
		}
		else if ( expr instanceof IExpressionCollection )
		{
			for ( Object o : ( (IExpressionCollection) expr ).getExpressions( ) )
				collect( (IBaseExpression) o, bindings, skipAggr, result, visited );
		}
	}

	private static void collectBinding( IBinding binding, Map<String, ?> bindings, boolean skipAggr,
			Set<DataSetRow> result, Set<String> visited ) throws DataException
	{
		// References under an aggregate binding do not count as outside aggregation.
		if ( skipAggr && binding.getAggrFunction( ) != null )
			return;
		collect( binding.getExpression( ), bindings, skipAggr, result, visited );
		if ( binding.getArguments( ) != null )
		{
			for ( Object argument : binding.getArguments( ) )
			{
				if ( argument instanceof IBaseExpression )
					collect( (IBaseExpression) argument, bindings, skipAggr, result, visited );
			}
		}
		collect( binding.getFilter( ), bindings, skipAggr, result, visited );
	}

	private static DataSetRow getDirect( IBaseExpression expr, Map<String, ?> bindings,
			Set<String> visited ) throws DataException
	{
		if ( !( expr instanceof IScriptExpression ) )
			return null;
		AstRoot root = parse( ( (IScriptExpression) expr ).getText( ) );
		// The text must be exactly one expression statement. An expression such as a + b still
		// yields null, since its node is neither kind of reference.
		if ( root == null || root.getFirstChild( ) == null
				|| root.getFirstChild( ) != root.getLastChild( )
				|| !( root.getFirstChild( ) instanceof ExpressionStatement ) )
			return null;
		AstNode node = ( (ExpressionStatement) root.getFirstChild( ) ).getExpression( );
		DataSetRow row = toDataSetRow( node );
		String bindingName = getBindingName( node );
		if ( row != null || bindingName == null || bindings == null )
			return row;
		Object value = bindings.get( bindingName );
		if ( value instanceof DataSetRow )
			return (DataSetRow) value;
		// An aggregate binding is not a direct reference; a binding cycle also ends in null.
		if ( value instanceof IBinding && ( (IBinding) value ).getAggrFunction( ) == null
				&& visited.add( bindingName ) )
			return getDirect( ( (IBinding) value ).getExpression( ), bindings, visited );
		return null;
	}

	private static AstRoot parse( String text ) throws DataException
	{
		if ( text == null )
			return null;
		try
		{
			// Parsed with default settings; a syntax error becomes an invalid-expression
			// DataException.
			return new Parser( new CompilerEnvirons( ) ).parse( text, null, 1 );
		}
		catch ( RhinoException e )
		{
			throw new DataException( ResourceConstants.INVALID_JS_EXPR, e, text );
		}
	}

	/**
	 * @return the reference when the node is dataSetRow["x"], or dataSetRow["x"]["part"] with a
	 *         known time part; else null
	 */
	private static DataSetRow toDataSetRow( AstNode node )
	{
		// A plain reference is tested first. In dataSetRow["Date"]["year"] the outer target is not
		// a Name, so that check fails and the time part is tried instead.
		if ( isAccessOn( node, ExpressionUtil.DATASET_ROW_INDICATOR ) )
			return new DataSetRow( getKey( node ), null );
		String part = getKey( node );
		for ( ColumnDecorator decorator : TIME_PARTS )
		{
			// The key must equal the part's value exactly. An unknown part gives null, and the
			// walk then finds the inner plain reference.
			if ( decorator.getValue( ).equals( part )
					&& isAccessOn( getTarget( node ), ExpressionUtil.DATASET_ROW_INDICATOR ) )
				return new DataSetRow( getKey( getTarget( node ) ), decorator );
		}
		return null;
	}

	/**
	 * @return b when the node is row["b"], row.b, data["b"] or data.b; else null
	 */
	private static String getBindingName( AstNode node )
	{
		return isAccessOn( node, ExpressionUtil.ROW_INDICATOR )
				|| isAccessOn( node, ExpressionUtil.DATA_INDICATOR ) ? getKey( node ) : null;
	}

	/**
	 * @return whether the node is object["key"] or object.key with a plain name as object
	 */
	private static boolean isAccessOn( AstNode node, String object )
	{
		AstNode target = getTarget( node );
		// A computed key such as dataSetRow[x] yields no key, so it is not a reference.
		return target instanceof Name && object.equals( ( (Name) target ).getIdentifier( ) )
				&& getKey( node ) != null;
	}

	private static AstNode getTarget( AstNode node )
	{
		if ( node instanceof ElementGet )
			return ( (ElementGet) node ).getTarget( );
		if ( node instanceof PropertyGet )
			return ( (PropertyGet) node ).getTarget( );
		return null;
	}

	/**
	 * @return the string literal in node["key"], or the name in node.key; else null
	 */
	private static String getKey( AstNode node )
	{
		// Only string literal keys count; a number or variable key yields null.
		if ( node instanceof ElementGet && ( (ElementGet) node ).getElement( ) instanceof StringLiteral )
			return ( (StringLiteral) ( (ElementGet) node ).getElement( ) ).getValue( );
		if ( node instanceof PropertyGet )
			return ( (PropertyGet) node ).getProperty( ).getIdentifier( );
		return null;
	}
}
