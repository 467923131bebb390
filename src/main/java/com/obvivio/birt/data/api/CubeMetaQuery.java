package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.olap.impl.query.CubeQueryDefinition;

/**
 * Asks for what a cube holds, its measures, dimensions, levels and members, rather than its
 * cells. Under ACLs, the parts the user may not see are left out.
 */
public class CubeMetaQuery extends CubeQueryDefinition
{

	/**
	 * Only the cube is named here; no edges or bindings are set.
	 */
	public CubeMetaQuery( String cubeName )
	{
		super( cubeName );
	}
}
