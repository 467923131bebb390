package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * Orders the members of the target level by a formula over aggregations.
 */
public class FormulaWithAggregationSortDefinition extends SortDefinitionWithAxisQualifier
{

	/**
	 * The formula column whose values order the members; the level being ordered is the
	 * superclass's column.
	 */
	private IColumnMeta baseColumn;

	/**
	 * @param target
	 *            the level whose members are ordered; may be set later
	 * @param baseColumn
	 *            the formula column
	 */
	public FormulaWithAggregationSortDefinition( IColumnMeta target, IColumnMeta baseColumn, boolean asc )
	{
		super( target, asc );
		this.baseColumn = baseColumn;
	}

	/**
	 * Widens the protected setter so the target level can be set after construction. This class
	 * does not implement IOperationWithAxisQualifier, so GroupDefinition.addSort rejects it.
	 */
	public void setColumn( IColumnMeta column )
	{
		super.setColumn( column );
	}

	public IColumnMeta getBaseColumn( )
	{
		return baseColumn;
	}
}
