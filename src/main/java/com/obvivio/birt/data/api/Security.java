/*
 * Holds a caller's ACL names, built from a list or from a comma-separated string, plus a separate
 * in-document ACL list that ACLUtil.populateInDocumentACL stores through updateInDocumentAcls.
 * That second list stays null until it is set.
 */
package com.obvivio.birt.data.api;

import java.util.ArrayList;
import java.util.List;

public class Security implements ISecurity
{

	private List<String> acls = new ArrayList<String>( );
	private List<String> inDocumentAcls;
	
	public Security( List<String> acls )
	{
		this.acls.addAll( acls );
	}
	
	public Security( String acls )
	{
		if ( acls == null )
			return;
			
		acls = acls.toUpperCase( );	
		// For example "a,,b" becomes "A,,B" and splits into "A", "" and "B". The empty part is
		// skipped, and kept parts are stored untrimmed.
		String[] aclparts = acls.split( "," );
		for ( int i = 0; i < aclparts.length; i++ )
		{
			// ignore empty string
			if ( aclparts[i] == null || aclparts[i].trim( ).length( ) == 0 )
				continue;
				
			this.acls.add( aclparts[i] );
		}
	}
	
	public List<String> getACLs( )
	{
		return this.acls;
	}
	
	public void updateInDocumentAcls( List<String> inDocumentAcls )
	{
		this.inDocumentAcls = inDocumentAcls;
	}
	
	public List<String> getInDocumentAcls( )
	{
		return inDocumentAcls;
	}
	
	public Object getInDocumentAclsAsArray( )
	{
		if ( inDocumentAcls == null )
			return null;
		return inDocumentAcls.toArray( );
	}
}
