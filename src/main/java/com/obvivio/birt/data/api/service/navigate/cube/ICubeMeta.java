package com.obvivio.birt.data.api.service.navigate.cube;

import java.util.List;

/**
 * What a cube holds: its measures and dimensions.
 */
public interface ICubeMeta
{

	public String getName( );

	/**
	 * Measure names of the cube; SecuredCubeMeta leaves out those the user may not see.
	 */
	public List<String> getMeasureNames( );

	public List<String> getDimensionNames( );

	/**
	 * @return the level names of a dimension, top first; empty for an unknown dimension
	 */
	public List<String> getLevelNames( String dimensionName );

	/**
	 * @return the distinct member values of a level, as strings, in the dimension's order
	 */
	public List<String> getMembers( String dimensionName, String levelName );
}
