/*
 * Holds, as a data set design, an extension id, its query text and the names of the data sets it
 * reads. The constructor sets all three, and no setters follow.
 */
package com.obvivio.birt.data.api.dataset;

import org.eclipse.birt.data.engine.api.querydefn.BaseDataSetDesign;

/**
 * A data set derived from other data sets by a query of an extension.
 */
public class DerivedDataSetDesign extends BaseDataSetDesign
{

	private String extensionID;
	private String queryText;
	private String[] sourceDataSetNames;

	public DerivedDataSetDesign( String name, String extensionID, String queryText,
			String[] sourceDataSetNames )
	{
		super( name );
		this.extensionID = extensionID;
		this.queryText = queryText;
		this.sourceDataSetNames = sourceDataSetNames;
	}

	public String getExtensionID( )
	{
		return extensionID;
	}

	public String getQueryText( )
	{
		return queryText;
	}

	public String[] getSourceDataSetNames( )
	{
		// Returns the stored array itself, not a copy.
		return sourceDataSetNames;
	}
}
