package com.obvivio.birt.data.storage.column;

import com.obvivio.birt.data.storage.column.ColumnStoreFactory.StorageType;

import org.eclipse.birt.data.engine.core.DataException;

/**
 * How each column of a stored data set is encoded.
 */
public interface IColumnStoreMetadata
{

	/**
	 * The column store's own metadata throws for a column it has not recorded.
	 */
	public StorageType getStorageType( String columnName ) throws DataException;
}
