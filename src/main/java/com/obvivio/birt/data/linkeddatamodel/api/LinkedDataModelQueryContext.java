package com.obvivio.birt.data.linkeddatamodel.api;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.IDocArchiveWriter;

/**
 * Where a query's results go: with a writer they are computed and stored under the query id,
 * with a reader the stored results are read back (or computed where none are stored), without
 * either they are only computed. It also caps the result and stops a running query.
 */
public class LinkedDataModelQueryContext
{

	private IDocArchiveReader reader;
	private IDocArchiveWriter writer;
	/**
	 * Every limit defaults to Integer.MAX_VALUE, that is, no cap.
	 */
	private int maxXColumns = Integer.MAX_VALUE;
	private int maxYColumns = Integer.MAX_VALUE;
	private int rowLimit = Integer.MAX_VALUE;
	/**
	 * Volatile so that a stop set from another thread is seen by the running query.
	 */
	private volatile boolean stopped;

	/**
	 * Without a reader or writer, results are only computed, never stored or read back.
	 */
	public LinkedDataModelQueryContext( )
	{
	}

	public LinkedDataModelQueryContext( IDocArchiveReader reader )
	{
		this.reader = reader;
	}

	public LinkedDataModelQueryContext( IDocArchiveWriter writer )
	{
		this.writer = writer;
	}

	public IDocArchiveReader getReader( )
	{
		return reader;
	}

	public IDocArchiveWriter getWriter( )
	{
		return writer;
	}

	/**
	 * @return the most members on the column edge of a cube result
	 */
	public int getMaxXColumns( )
	{
		return maxXColumns;
	}

	public void setMaxXColumns( int maxXColumns )
	{
		this.maxXColumns = maxXColumns;
	}

	/**
	 * @return the most rows of a table result, or members on the row edge of a cube result
	 */
	public int getMaxYColumns( )
	{
		return maxYColumns;
	}

	public void setMaxYColumns( int maxYColumns )
	{
		this.maxYColumns = maxYColumns;
	}

	/**
	 * @return the most rows read from the data mart
	 */
	public int getRowLimit( )
	{
		return rowLimit;
	}

	public void setRowLimit( int rowLimit )
	{
		this.rowLimit = rowLimit;
	}

	/**
	 * Only sets a flag, which the running query sees when it next checks isStopped; nothing resets
	 * it, so a stopped context stays stopped.
	 */
	public void stopQueryExecution( ) throws LinkedDataModelException
	{
		stopped = true;
	}

	public boolean isStopped( )
	{
		return stopped;
	}
}
