package com.obvivio.birt.data.api.service.navigate.cube;

/**
 * What a cube holds: its measures and dimensions.
 */
public interface ICubeMeta
{

	public String getName( );
}
