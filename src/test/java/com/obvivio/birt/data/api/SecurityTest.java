/*
 * Checks that Security builds its ACL list from a comma-separated user string, from null or from a
 * list, and that in-document ACLs start absent and are then stored.
 */
package com.obvivio.birt.data.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class SecurityTest
{

	@Test
	public void aclsComeFromTheUserStringOrAList( )
	{
		// The string form upper-cases each name and drops the empty entry between the two commas.
		assertEquals( Arrays.asList( "SALES", "HR" ), new Security( "sales,,hr" ).getACLs( ) );
		assertEquals( 0, new Security( (String) null ).getACLs( ).size( ) );

		List<String> given = new ArrayList<String>( Arrays.asList( "sales" ) );
		Security security = new Security( given );
		given.add( "hr" );
		// Adding to the given list afterwards does not show, and the list form keeps the names'
		// case.
		assertEquals( Arrays.asList( "sales" ), security.getACLs( ) );

		assertNull( security.getInDocumentAclsAsArray( ) );
		security.updateInDocumentAcls( Arrays.asList( "A", "B" ) );
		assertArrayEquals( new Object[]{"A", "B"}, (Object[]) security.getInDocumentAclsAsArray( ) );
	}
}
