package com.obvivio.birt.data.linkeddatamodel;

import org.eclipse.birt.core.exception.BirtException;

/**
 * A failure in the linked data model. ErrorCode names what the model does not support.
 */
public class LinkedDataModelException extends BirtException
{

	private static final long serialVersionUID = 1L;

	public enum ErrorCode
	{
		DoNotSupportInFilterOnFormulaThatContainsVariables,
		DoNotSupportNoInterValAndInterValRangeGreaterThan1
	}

	public LinkedDataModelException( String message )
	{
		super( message );
	}

	public LinkedDataModelException( ErrorCode code )
	{
		// The message is the constant's name, so ErrorCode.valueOf on it gives the code back.
		super( code.name( ) );
	}

	public LinkedDataModelException( Throwable cause )
	{
		// The cause's localized message becomes this message, with no message arguments; a null
		// cause throws NullPointerException here.
		super( cause.getLocalizedMessage( ), (Object[]) null, cause );
	}

	/**
	 * Gives the exception itself when it already is a LinkedDataModelException.
	 */
	public static LinkedDataModelException wrap( BirtException e )
	{
		// Returned as is, so an exception is never wrapped twice.
		if ( e instanceof LinkedDataModelException )
			return (LinkedDataModelException) e;
		return new LinkedDataModelException( e );
	}
}
