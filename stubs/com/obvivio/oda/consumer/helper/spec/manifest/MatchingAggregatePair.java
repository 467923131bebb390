/*
 * Stand-in for the ODA consumer helper, outside code no registry serves.
 * A consumer's aggregate name and the driver aggregate that computes it.
 */
package com.obvivio.oda.consumer.helper.spec.manifest;

import org.eclipse.datatools.connectivity.oda.spec.manifest.AggregateDefinition;

public class MatchingAggregatePair
{

	private String consumerExpressionId;
	private AggregateDefinition providerDefinition;

	public MatchingAggregatePair( String consumerExpressionId, AggregateDefinition providerDefinition )
	{
		this.consumerExpressionId = consumerExpressionId;
		this.providerDefinition = providerDefinition;
	}

	public String getConsumerExpressionId( )
	{
		return consumerExpressionId;
	}

	public AggregateDefinition getProviderExpressionDefinition( )
	{
		return providerDefinition;
	}

	public String getProviderExtensionId( )
	{
		return providerDefinition.getDeclaringExtensionId( );
	}

	public String getProviderExpressionId( )
	{
		return providerDefinition.getId( );
	}
}
