package com.obvivio.birt.data.linkeddatamodel.api.query;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.Collection;
import java.util.List;

/**
 * Member paths of an edge that are shown collapsed: the members of the levels below a path's
 * last level are rolled up into it.
 */
public interface IDrillFilterDefinition
{

	/**
	 * @param tuple
	 *            from the edge's first level, the members of each level on the path
	 */
	public void addTuple( List<Object[]> tuple ) throws LinkedDataModelException;

	/**
	 * Each entry is one path; DrillFilterDefinition rejects empty ones.
	 */
	public Collection<List<Object[]>> getTuple( );
}
