package com.obvivio.birt.data.linkeddatamodel.api;

/**
 * An operation the engine applies before (FIRST) or after (LAST) aggregation.
 */
public interface IPrioritizable
{

	public enum Priority
	{
		FIRST, LAST
	}

	public Priority getPriority( );

	/**
	 * Decides whether the operation runs before or after aggregation.
	 */
	public void setPriority( Priority priority );
}
