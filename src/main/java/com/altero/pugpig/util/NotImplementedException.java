package com.altero.pugpig.util;

/**
 * Thrown by entry points that exist for a feature this build does not have.
 */
public class NotImplementedException extends UnsupportedOperationException
{
	public NotImplementedException()
	{
		super("Not implemented");
	}
}
