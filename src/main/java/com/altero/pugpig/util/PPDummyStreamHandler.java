package com.altero.pugpig.util;

import com.altero.pugpig.app.PugpigStreamHandler;

/**
 * Lets java.net.URL parse the internal-http(s) and external-http(s) link schemes, which only
 * choose the browser (PPBrowserHelper strips them) and are never fetched themselves.
 */
public class PPDummyStreamHandler extends PugpigStreamHandler
{
}
