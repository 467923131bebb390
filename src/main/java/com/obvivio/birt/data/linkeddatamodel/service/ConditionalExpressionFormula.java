/*
 * Registers the tested column and both operands as referred columns, then on evaluate passes their
 * current-row values and the operator to BIRT's conditional-expression evaluator.
 */
package com.obvivio.birt.data.linkeddatamodel.service;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;
import com.obvivio.birt.data.linkeddatamodel.api.BaseFormula;
import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.script.ScriptEvalUtil;

/**
 * Whether, in the current row, a column's value compares with the operand columns' values as a
 * BIRT conditional operator says.
 */
public class ConditionalExpressionFormula extends BaseFormula
{

	private IColumnMeta column;
	private int operator;
	private IColumnMeta operand1;
	private IColumnMeta operand2;

	/**
	 * @param operand1
	 *            may be null
	 * @param operand2
	 *            may be null
	 */
	public ConditionalExpressionFormula( String text, IColumnMeta column, int operator,
			IColumnMeta operand1, IColumnMeta operand2 ) throws LinkedDataModelException
	{
		super( text,
				DataType.BOOLEAN_TYPE,
				referredColumns( column, operand1, operand2 ),
				referredAggregations( column, operand1, operand2 ) );
		this.column = column;
		this.operator = operator;
		this.operand1 = operand1;
		this.operand2 = operand2;
	}

	public Object evaluate( ) throws LinkedDataModelException
	{
		try
		{
			// An absent operand is passed as null, so operators that take fewer operands get null
			// in the unused places.
			return ScriptEvalUtil.evalConditionalExpr( valueOf( column ),
					operator,
					operand1 == null ? null : valueOf( operand1 ),
					operand2 == null ? null : valueOf( operand2 ) );
		}
		catch ( DataException e )
		{
			// BIRT's DataException is wrapped, so callers see only LinkedDataModelException.
			throw LinkedDataModelException.wrap( e );
		}
	}

	public String toString( )
	{
		return getName( );
	}
}
