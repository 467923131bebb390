/*
 * A concrete filter definition that adds nothing to its parent: the column, function and operands
 * pass straight through, and the priority starts at LAST.
 */
package com.obvivio.birt.data.linkeddatamodel.impl;

import com.obvivio.birt.data.linkeddatamodel.api.query.IColumnMeta;
import com.obvivio.birt.data.linkeddatamodel.api.query.ISelectorFilterDefinition;

public class SelectorFilterDefinition extends FilterDefinition implements ISelectorFilterDefinition
{

	public SelectorFilterDefinition( IColumnMeta column, FilterFunction function, Object[] operands )
	{
		super( column, function, operands );
	}
}
