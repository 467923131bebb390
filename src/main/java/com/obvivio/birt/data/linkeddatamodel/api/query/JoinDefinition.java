package com.obvivio.birt.data.linkeddatamodel.api.query;

/**
 * How a query joins the rows of two data sets: on equal values of two columns. Left and right
 * outer joins keep the rows of that side that find no partner.
 */
public class JoinDefinition
{

	public enum JoinType
	{
		/**
		 * INNER keeps matching row pairs only; FULL_OUTER also keeps unmatched rows of both sides.
		 */
		INNER, LEFT_OUTER, RIGHT_OUTER, FULL_OUTER
	}

	private IColumnMeta left;
	private IColumnMeta right;
	private JoinType type;

	/**
	 * The order of the sides matters for LEFT_OUTER and RIGHT_OUTER, which keep unmatched rows of
	 * that side.
	 */
	public JoinDefinition( IColumnMeta left, IColumnMeta right, JoinType type )
	{
		this.left = left;
		this.right = right;
		this.type = type;
	}

	public IColumnMeta getLeft( )
	{
		return left;
	}

	public IColumnMeta getRight( )
	{
		return right;
	}

	public JoinType getType( )
	{
		return type;
	}
}
