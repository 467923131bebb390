package com.obvivio.birt.data.api.datamart;

import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.script.ScriptContext;

/**
 * Gives the script context of a data mart, whose JavaScript scope holds what the data mart's
 * computed columns and security rules use. The program running the engine puts it into the app
 * context under "DATAMART_CONTEXT_FACTORY".
 */
public interface IDatamartContextFactory
{

	/**
	 * One script context per data mart archive, holding the scope its computed columns and
	 * security rules run in.
	 */
	public ScriptContext getScriptContext( IArchiveFile dataMart ) throws BirtException;
}
