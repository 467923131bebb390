/*
 * Registers the tuple columns and every column item of the operands as referred columns, so
 * evaluate can read their current-row values. Evaluate ORs the tuple matches together and negates
 * the result only for OP_NOT_IN.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.api.IConditionalExpression;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

/**
 * Whether, in the current row, the tuple of the columns' values is (IN) or is not (NOT_IN)
 * among the operand tuples. Operand items are constants or columns.
 */
public class CollectionConditionalExpressionFormula extends BaseFormula
{

	private List<IColumnMeta> columns;
	private int operator;
	private List<List<Object>> operands;

	public CollectionConditionalExpressionFormula( String text, List<IColumnMeta> columns,
			int operator, List<List<Object>> operands ) throws LinkedDataModelException
	{
		// operandColumns runs twice, once for the referred columns and once for the aggregations,
		// and builds a fresh array each time.
		super( text,
				DataType.BOOLEAN_TYPE,
				referredColumns( operandColumns( columns, operands ) ),
				referredAggregations( operandColumns( columns, operands ) ) );
		this.columns = columns;
		this.operator = operator;
		this.operands = operands;
	}

	private static IColumnMeta[] operandColumns( List<IColumnMeta> columns, List<List<Object>> operands )
	{
		// Copies the column list, so adding operand columns leaves the caller's list unchanged.
		List<IColumnMeta> all = new ArrayList<IColumnMeta>( columns );
		for ( List<Object> tuple : operands )
		{
			for ( Object item : tuple )
			{
				if ( item instanceof IColumnMeta )
					all.add( (IColumnMeta) item );
			}
		}
		return all.toArray( new IColumnMeta[all.size( )] );
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		boolean found = false;
		for ( List<Object> tuple : operands )
		{
			// Once a tuple matches, the short-circuit skips the remaining tuples. With no tuples,
			// IN yields false and NOT_IN yields true, and any operator other than OP_NOT_IN acts
			// as IN.
			found = found || matches( tuple );
		}
		return Boolean.valueOf( operator == IConditionalExpression.OP_NOT_IN ? !found : found );
	}

	private boolean matches( List<Object> tuple ) throws LinkedDataModelException
	{
		try
		{
			// Items are paired with the columns by position, so each tuple needs at least as many
			// items as there are columns, and extra items are ignored. For columns (country,
			// year), the tuple ("FR", 2020) matches only a row where both values are equal.
			for ( int i = 0; i < columns.size( ); i++ )
			{
				Object item = tuple.get( i ) instanceof IColumnMeta ? valueOf( (IColumnMeta) tuple.get( i ) )
						: tuple.get( i );
				if ( ScriptEvalUtil.compare( valueOf( columns.get( i ) ), item ) != 0 )
					return false;
			}
			return true;
		}
		catch ( DataException e )
		{
			throw LinkedDataModelException.wrap( e );
		}
	}

	public String toString( )
	{
		return getName( );
	}
}
