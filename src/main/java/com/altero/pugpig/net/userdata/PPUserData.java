package com.altero.pugpig.net.userdata;

/**
 * Marks a push provider that takes part in user details capture: only with such a provider does
 * AppDelegate add the user capture rules of the config's user details to analytics.
 */
public interface PPUserData
{
}
