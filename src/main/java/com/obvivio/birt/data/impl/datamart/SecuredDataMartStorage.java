package com.obvivio.birt.data.impl.datamart;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.data.engine.core.DataException;

/**
 * A data mart storage that knows whether it was built with security.
 */
public class SecuredDataMartStorage extends DataMartStorage
{

	/**
	 * Fixed at construction; a transient data mart is always built with this false.
	 */
	private boolean enableSecurity;

	public SecuredDataMartStorage( IArchiveFile archiveFile, boolean enableSecurity )
			throws DataException
	{
		super( archiveFile );
		this.enableSecurity = enableSecurity;
	}

	public boolean enableSecurity( )
	{
		return enableSecurity;
	}
}
