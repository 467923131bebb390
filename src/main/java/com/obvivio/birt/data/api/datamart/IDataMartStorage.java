/*
 * Offers a data mart's storage: its archive file, a reader and a writer over it, objects stored
 * under a path, string tables per data set, a unique id, and close() to release it. Only the three
 * archive getters throw no DataException.
 */
package com.obvivio.birt.data.api.datamart;

import java.util.Map;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;
import org.eclipse.birt.core.archive.compound.IArchiveFile;
import org.eclipse.birt.data.engine.core.DataException;
import org.eclipse.birt.data.engine.impl.StringTable;
import org.eclipse.birt.data.engine.odi.IResultClass;

/**
 * The archive a data mart is stored in, with its dictionaries and indexes.
 */
public interface IDataMartStorage
{

	public void close( ) throws DataException;

	public IArchiveFile getArchive( );

	public IDocArchiveReader getArchiveReader( );

	public IDocArchiveWriter getArchiveWriter( );

	/**
	 * Takes a stream path, key type and class loader, as BTreeIndex's archive constructor does,
	 * minus its version.
	 */
	public Object getDataObject( String path, Class keyDataType, ClassLoader classLoader )
			throws DataException;

	public Map<String, StringTable> getStringTable( String dataSetName, IResultClass rclass )
			throws DataException;

	public String getUniqueId( ) throws DataException;
}
