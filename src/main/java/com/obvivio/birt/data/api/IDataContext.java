package com.obvivio.birt.data.api;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * What the program running the engine knows of the current request: where its data marts are
 * kept and whose ACLs apply. It is put into the app context under this interface's name.
 */
public interface IDataContext
{

	/**
	 * The repository that this request's data marts are read from.
	 */
	public IDataMartRepository getDataMartRepository( ) throws DataException;

	/**
	 * @return a Security
	 */
	public ISecurity getSecurity( );
}
