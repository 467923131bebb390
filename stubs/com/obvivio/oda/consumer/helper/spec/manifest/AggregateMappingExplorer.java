/*
 * Stand-in for the ODA consumer helper, outside code no registry serves.
 * Matches BIRT's aggregate names to the aggregates an ODA driver declares in its manifest.
 */
package com.obvivio.oda.consumer.helper.spec.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.spec.manifest.AggregateDefinition;
import org.eclipse.datatools.connectivity.oda.spec.manifest.ResultExtensionExplorer;

public class AggregateMappingExplorer
{

	private static final String BIRT_CONSUMER = "com.obvivio.birt";

	/**
	 * BIRT's aggregates and the driver aggregate ids each may map to, in order of preference.
	 * BIRT's aggregates skip nulls, so a match must be able to; COUNTDISTINCT needs a COUNT that
	 * can ignore duplicate values.
	 */
	private static final String[][] BIRT_AGGREGATES = { {"SUM", "SUM"}, {"COUNT", "COUNT"},
			{"COUNTDISTINCT", "COUNT"}, {"AVE", "AVG", "AVERAGE", "AVE"}, {"MAX", "MAX"},
			{"MIN", "MIN"}};

	private static final AggregateMappingExplorer INSTANCE = new AggregateMappingExplorer( );

	private Map<String, MatchingAggregatePair[]> cache = new HashMap<String, MatchingAggregatePair[]>( );

	public static AggregateMappingExplorer getInstance( )
	{
		return INSTANCE;
	}

	/**
	 * The consumer's aggregates the driver extension can compute, each with the matching driver
	 * aggregate; empty if none. Only BIRT's consumer id is known.
	 */
	public synchronized MatchingAggregatePair[] getAggregateExpressionMappings( String consumerId,
			String providerExtensionId ) throws OdaException
	{
		if ( !BIRT_CONSUMER.equals( consumerId ) )
			throw new IllegalArgumentException( "Unknown aggregate consumer: " + consumerId );
		MatchingAggregatePair[] pairs = cache.get( providerExtensionId );
		if ( pairs != null )
			return pairs;
		AggregateDefinition[] definitions = ResultExtensionExplorer.getInstance( )
				.getExtensionAggregateDefinitions( providerExtensionId );
		List<MatchingAggregatePair> matches = new ArrayList<MatchingAggregatePair>( );
		for ( String[] aggregate : BIRT_AGGREGATES )
		{
			AggregateDefinition match = null;
			for ( int i = 1; i < aggregate.length && match == null; i++ )
				for ( AggregateDefinition definition : definitions )
					if ( definition.getId( ).equalsIgnoreCase( aggregate[i] )
							&& definition.canIgnoreNullValues( )
							&& ( !"COUNTDISTINCT".equals( aggregate[0] ) || definition.canIgnoreDuplicateValues( ) ) )
						match = definition;
			if ( match != null )
				matches.add( new MatchingAggregatePair( aggregate[0], match ) );
		}
		pairs = matches.toArray( new MatchingAggregatePair[matches.size( )] );
		cache.put( providerExtensionId, pairs );
		return pairs;
	}
}
