package com.obvivio.birt.data.api.service.navigate.cube;

import com.obvivio.birt.data.api.service.navigate.ITableNavigator;

import java.io.IOException;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * The results of a cube query seen as data: the cube's metadata, and its fact table.
 */
public interface ICubeResults
{

	public ICubeMeta getMeta( ) throws DataException;

	/**
	 * Pages over the cube's fact table; reading it can fail with an IOException.
	 */
	public ITableNavigator getFactTable( ) throws DataException, IOException;
}
