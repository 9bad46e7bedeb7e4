package com.altero.pugpig.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import uk.co.priraro.AppHost;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EndpointChoiceTest {

    @Test
    public void delegateComesFromTheManifestAndTheOnlyFeedBecomesTheEndpoint() throws Exception {
        AppHost.start();
        // the ApplicationDelegate meta-data names the class the init provider instantiates
        AppDelegate delegate = (AppDelegate) com.altero.pugpig.app.Application.delegate();
        // none is active before the splash picks one: the only feed of Config.plist is taken and the choice stored
        assertEquals(null, delegate.activeEndpoint());
        assertTrue(delegate.pickEndpoint());
        assertEquals("http://127.0.0.1:8089/opds.xml", delegate.activeEndpoint());
        assertTrue(new com.altero.pugpig.util.UserDefaults().boolForKey("PPEndpointWasSelected"));
    }
}
