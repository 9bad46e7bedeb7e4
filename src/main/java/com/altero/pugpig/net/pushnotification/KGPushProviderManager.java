/*
 * Keeps one shared registry of push providers: sharedInstance builds the manager on first call,
 * and hasProviders reports whether addPushProvider has added anything yet.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

public class KGPushProviderManager implements KGPushProvider
{

    private static KGPushProviderManager sharedInstance;
    private ArrayList<KGPushProvider> _delegates;

    /**
     * Creates the list on first use, so add and size never see null.
     */
    private ArrayList<KGPushProvider> delegates()
    {
        if (_delegates == null) _delegates = new ArrayList();
        return _delegates;
    }

    public static KGPushProviderManager sharedInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = (KGPushProviderManager) new KGPushProviderManager().init(null);
        }
        return sharedInstance;
    }

    /**
     * Ignores the configuration and returns itself, which sharedInstance casts back to the manager
     * type.
     */
    @Override
    public Object init(Dictionary configuration)
    {
        return this;
    }

    public void addPushProvider(KGPushProvider delegate)
    {
        delegates().add(delegate);
    }

    public boolean hasProviders()
    {
        return delegates().size() > 0;
    }
}
