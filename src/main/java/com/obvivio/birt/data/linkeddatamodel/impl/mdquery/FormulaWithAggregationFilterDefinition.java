package com.obvivio.birt.data.linkeddatamodel.impl.mdquery;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;

/**
 * Keeps the members of the target level whose value of a formula over aggregations meets the
 * filter.
 */
public class FormulaWithAggregationFilterDefinition extends QualifiedFilterDefinition
{

	private IColumnMeta baseColumn;

	/**
	 * @param target
	 *            the level whose members are kept; null for the innermost level
	 * @param baseColumn
	 *            the formula column
	 */
	public FormulaWithAggregationFilterDefinition( IColumnMeta target, IColumnMeta baseColumn,
			FilterFunction function, Object[] operands )
	{
		super( target, function, operands );
		this.baseColumn = baseColumn;
	}

	public IColumnMeta getBaseColumn( )
	{
		return baseColumn;
	}
}
