/*
 * Checks that SecurityModel finds assignments by category, column and scope, that the later of two
 * equal keys wins, and that it rejects an assignment with neither a category nor a column.
 */
package com.obvivio.birt.data.api.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.obvivio.birt.data.api.security.SecurityAssignment.SecurityScope;

import java.util.Arrays;
import java.util.Collections;

import org.eclipse.birt.core.exception.BirtException;
import org.junit.Test;

public class SecurityModelTest
{

	@Test
	public void assignmentsAreFoundByCategoryColumnAndScope( ) throws BirtException
	{
		// The two-argument assignment is later found under ROW scope with a null column.
		SecurityAssignment rows = new SecurityAssignment( "Sales", null );
		SecurityAssignment amount = new SecurityAssignment( SecurityScope.COLUMN, "Sales", "amount", null );
		SecurityAssignment city = new SecurityAssignment( SecurityScope.META, null, "city", null );
		SecurityAssignment laterCity = new SecurityAssignment( SecurityScope.META, "Geo", "city", null );
		SecurityModel model = new SecurityModel( Arrays.asList( rows, amount, city, laterCity ) );

		assertSame( rows, model.getAssignment( "Sales", null, SecurityScope.ROW ) );
		// The same category under a different scope finds nothing.
		assertNull( model.getAssignment( "Sales", null, SecurityScope.META ) );
		// a column lookup ignores the category, and the later of two equal keys wins
		assertSame( amount, model.getAssignment( "Other", "amount", SecurityScope.COLUMN ) );
		// The two META entries for city differ only in category, yet the second replaces the
		// first.
		assertSame( laterCity, model.getAssignment( null, "city", SecurityScope.META ) );
		// A model built from an empty list reports no assignment.
		assertFalse( new SecurityModel( Collections.<SecurityAssignment> emptyList( ) ).hasAssignment( ) );
	}

	@Test
	public void aKeyNeedsACategoryOrAColumn( )
	{
		try
		{
			// With both category and column null, the constructor must throw a BirtException;
			// reaching fail means it did not.
			new SecurityModel( Arrays.asList( new SecurityAssignment( SecurityScope.ROW, null, null, null ) ) );
			fail( );
		}
		catch ( BirtException expected )
		{
		}
	}
}
