package com.obvivio.birt.data.linkeddatamodel.api.server;

import com.obvivio.birt.data.linkeddatamodel.LinkedDataModelException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide cache of what linked data models load, one area per data mart storage. A
 * storage registers its unique id when it opens and deregisters it when it closes, which drops
 * everything cached for it.
 */
public class LinkedDataModelCacheServer
{

	/** App-context key of the whole cache's budget, in megabytes */
	public static final String MAX_CACHE_SIZE_APP_CONTEXT_KEY = "com.obvivio.birt.data.linkeddatamodel.maxCacheSize";

	/** App-context key of one data model's budget, in megabytes */
	public static final String MAX_DATA_MODEL_SIZE_APP_CONTEXT_KEY = "com.obvivio.birt.data.linkeddatamodel.maxDataModelSize";

	/**
	 * Created eagerly when the class loads; the constructor is private, so this is the only
	 * instance.
	 */
	private static final LinkedDataModelCacheServer instance = new LinkedDataModelCacheServer( );

	/** Cached entries by storage id; each area keeps its entries in access order */
	private Map<String, Map<String, Object>> areas = new HashMap<String, Map<String, Object>>( );

	/**
	 * No limit until a size is set; both limits start at Long.MAX_VALUE.
	 */
	private long maxCacheSize = Long.MAX_VALUE;

	private long maxDataModelSize = Long.MAX_VALUE;

	private LinkedDataModelCacheServer( )
	{
	}

	public static LinkedDataModelCacheServer getInstance( )
	{
		return instance;
	}

	public synchronized void register( String storageId )
	{
		// Registering again keeps the existing area and its entries. The access-ordered map moves
		// an entry to the end on each read, so the first entry is the least recently used.
		if ( !areas.containsKey( storageId ) )
			areas.put( storageId, new LinkedHashMap<String, Object>( 16, 0.75f, true ) );
	}

	public synchronized void deregister( String storageId )
	{
		// Drops the area and every entry cached in it; an unknown id changes nothing.
		areas.remove( storageId );
	}

	/**
	 * @param size
	 *            budget of the whole cache, in bytes
	 */
	public synchronized void updateMaxiumCacheSize( long size ) throws LinkedDataModelException
	{
		this.maxCacheSize = checkSize( size );
	}

	/**
	 * @param size
	 *            budget of one data model, in bytes
	 */
	public synchronized void updateMaxiumDataModelSize( long size ) throws LinkedDataModelException
	{
		this.maxDataModelSize = checkSize( size );
	}

	/**
	 * Zero is accepted; only negative sizes fail.
	 */
	private static long checkSize( long size ) throws LinkedDataModelException
	{
		if ( size < 0 )
			throw new LinkedDataModelException( "Cache size cannot be negative: " + size );
		return size;
	}
}
