package com.obvivio.birt.data.impl.datamart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.birt.core.archive.IDocArchiveReader;
import org.eclipse.birt.core.archive.RAInputStream;

/**
 * Reads a report document and a data mart as one archive: a stream comes from the first reader
 * that has it. The first reader may be null when there is no document. Both readers belong to
 * their owners, so closing this one closes neither.
 */
public class CombinedDocReader implements IDocArchiveReader
{

	private IDocArchiveReader docReader;
	private IDocArchiveReader dataMartReader;
	/**
	 * Locks are matched by identity, so each lock goes back to the reader that made it even when
	 * two locks are equal.
	 */
	private Map<Object, IDocArchiveReader> lockOwners = new IdentityHashMap<Object, IDocArchiveReader>( );

	public CombinedDocReader( IDocArchiveReader docReader, IDocArchiveReader dataMartReader )
	{
		this.docReader = docReader;
		this.dataMartReader = dataMartReader;
	}

	public IDocArchiveReader getDocReader( )
	{
		return docReader;
	}

	/**
	 * The reader holding the stream, else the first one.
	 */
	private IDocArchiveReader readerOf( String name )
	{
		// The document wins when both readers hold the stream. When neither does, the document
		// reader is asked, so its answer or error stands.
		if ( docReader == null || ( !docReader.exists( name ) && dataMartReader.exists( name ) ) )
			return dataMartReader;
		return docReader;
	}

	public String getName( )
	{
		return readerOf( "" ).getName( );
	}

	/**
	 * Does nothing: both readers are opened by their owners.
	 */
	public void open( ) throws IOException
	{
	}

	public RAInputStream getStream( String name ) throws IOException
	{
		return readerOf( name ).getStream( name );
	}

	public RAInputStream getInputStream( String name ) throws IOException
	{
		return readerOf( name ).getInputStream( name );
	}

	public boolean exists( String name )
	{
		return readerOf( name ).exists( name );
	}

	public List<String> listStreams( String namePattern ) throws IOException
	{
		// Data mart names come first. Document names already listed are dropped, and order is
		// kept.
		Set<String> names = new LinkedHashSet<String>( dataMartReader.listStreams( namePattern ) );
		if ( docReader != null )
			names.addAll( docReader.listStreams( namePattern ) );
		return new ArrayList<String>( names );
	}

	public List<String> listAllStreams( ) throws IOException
	{
		Set<String> names = new LinkedHashSet<String>( dataMartReader.listAllStreams( ) );
		if ( docReader != null )
			names.addAll( docReader.listAllStreams( ) );
		return new ArrayList<String>( names );
	}

	/**
	 * Does nothing, so that the owners' readers stay open.
	 */
	public void close( ) throws IOException
	{
	}

	public Object lock( String name ) throws IOException
	{
		Object lock = readerOf( name ).lock( name );
		// Records which reader gave the lock, so unlock can return it there.
		lockOwners.put( lock, readerOf( name ) );
		return lock;
	}

	public void unlock( Object lock )
	{
		// The lock must come from lock() here and be unlocked only once. It is forgotten as it is
		// released.
		lockOwners.remove( lock ).unlock( lock );
	}
}
