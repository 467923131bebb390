package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.api.IPrioritizable;

import org.eclipse.birt.data.engine.api.IConditionalExpression;

/**
 * A filter of a linked data model query.
 */
public interface IFilterDefinition extends IPrioritizable
{

	public enum FilterFunction
	{
		/**
		 * Each constant carries BIRT's operator code, so reordering constants changes ordinals but
		 * never getOperator.
		 */
		BETWEEN( IConditionalExpression.OP_BETWEEN ), BOTTOM_N( IConditionalExpression.OP_BOTTOM_N ),
		BOTTOM_PERCENT( IConditionalExpression.OP_BOTTOM_PERCENT ), EQ( IConditionalExpression.OP_EQ ),
		FALSE( IConditionalExpression.OP_FALSE ), GE( IConditionalExpression.OP_GE ),
		GT( IConditionalExpression.OP_GT ), IN( IConditionalExpression.OP_IN ),
		NOT_IN( IConditionalExpression.OP_NOT_IN ), LE( IConditionalExpression.OP_LE ),
		LIKE( IConditionalExpression.OP_LIKE ), LT( IConditionalExpression.OP_LT ),
		MATCH( IConditionalExpression.OP_MATCH ), NE( IConditionalExpression.OP_NE ),
		NOT_BETWEEN( IConditionalExpression.OP_NOT_BETWEEN ),
		NOT_LIKE( IConditionalExpression.OP_NOT_LIKE ), NOT_MATCH( IConditionalExpression.OP_NOT_MATCH ),
		NOT_NULL( IConditionalExpression.OP_NOT_NULL ), NULL( IConditionalExpression.OP_NULL ),
		TOP_N( IConditionalExpression.OP_TOP_N ), TOP_PERCENT( IConditionalExpression.OP_TOP_PERCENT ),
		/**
		 * IN_INDEX has no BIRT operator and reports OP_NONE, so code that builds a BIRT condition
		 * from getOperator cannot handle it; it keeps rows by position instead.
		 */
		TRUE( IConditionalExpression.OP_TRUE ), IN_INDEX( IConditionalExpression.OP_NONE );

		private int operator;

		private FilterFunction( int operator )
		{
			this.operator = operator;
		}

		/**
		 * @return the BIRT conditional operator of the function
		 */
		public int getOperator( )
		{
			return operator;
		}

		/**
		 * @return whether the function keeps values by their rank among the others
		 */
		public boolean isRank( )
		{
			// A rank function can only decide on a value once all the values it is ranked against
			// are known.
			return this == TOP_N || this == BOTTOM_N || this == TOP_PERCENT || this == BOTTOM_PERCENT;
		}
	}

	public FilterFunction getFilterFunction( );

	/**
	 * @return constants, column metas, aggregations or sets of them; for IN_INDEX one set of row
	 *         positions
	 */
	public Object[] getOperands( );
}
