package com.altero.pugpig.net.auth;

import com.altero.pugpig.util.Dictionary;

/**
 * WebLoginProvider for the Pugpig auth verification endpoint
 * See WebLoginProvider for more configuration details.
 */
public class KGPugpigWebLoginProvider extends WebLoginProvider {

    /**
     * Initialises the login provider from the dictionary metadata
     * @param metadata Data loaded from the login provider config json data
     */
    public KGPugpigWebLoginProvider(final Dictionary metadata) {
        // Adds no behaviour of its own. Configuration and login handling all come from
        // WebLoginProvider.
        super(metadata);
    }
}
