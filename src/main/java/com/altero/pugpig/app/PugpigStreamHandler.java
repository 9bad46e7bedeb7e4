package com.altero.pugpig.app;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Lets java.net.URL parse the app's command schemes (pugpig:, mailto:, tel:). Such URLs are
 * routed by the app and never fetched, so opening a connection to one fails.
 */
public class PugpigStreamHandler extends URLStreamHandler
{
	public PugpigStreamHandler()
	{
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException
	{
		throw new IOException("Cannot open a connection to a " + url.getProtocol() + ": URL: " + url);
	}
}
