/*
 * Simulates a purchase store for development builds, using confirmation dialogs in place of a
 * billing service and keeping bought identifiers in an in-memory list.
 * enableIfInConfigAndDebugMode must run first: it finds the "teststore" provider config and, if
 * that config names one, builds a proxy PugpigAuthorisation from the matching provider, keeping
 * both in static fields that addTestStoreToProviders and every instance read.
 * requestCredentialsForProductIdentifier sends a request either through a proxy login dialog or
 * straight to the buy dialog, and each dialog outcome reports through the caller's completion
 * handler with credentials or an AuthError. Successful purchases and subscribe attempts post
 * KGAuthChangeNotification with this object as sender.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;

public class TestStoreAuthorisation implements Authorisation, StoreSubscriptionAuthorization
{
    /**
     * Requests must start with this prefix to be served, and isSubscribed checks for a purchase of
     * exactly this string.
     */
    protected String skuPrefix = "";

    /**
     * Purchases exist only in this instance's memory; items are appended without a duplicate
     * check, which contains() tolerates.
     */
    protected ArrayList<String> purchased = new ArrayList<String>();

    /**
     * These static fields are set once by enableIfInConfigAndDebugMode and shared by every
     * instance.
     */
    private static boolean initialised = false;
    private static Dictionary providerConfig = null;

    private static PPPugpigAuthorisation proxyAuthorisation = null;

    /**
     * Throws outside development mode, so an instance can only exist in a development build.
     */
    public TestStoreAuthorisation(String skuPrefix)
    {
        if (!PPConfig.isDevelopmentMode())
            throw new RuntimeException("TestStore authorisation only works when 'Enable Development Mode' is true.");

        this.skuPrefix = skuPrefix;
    }

    /**
     * Does nothing until enableIfInConfigAndDebugMode has found a config; because it first looks
     * for an existing "teststore" Store entry (ignoring case), calling it twice on the same list
     * adds the config only once.
     */
    static public void addTestStoreToProviders(ArrayList<Dictionary> providers)
    {
        if (providerConfig == null)
            return;

        boolean storeExists = false;
        for (Dictionary dict : providers) {
            String store = (String) dict.objectForCaseInsensitiveStringKey("Store");
            if (store != null && store.equalsIgnoreCase("teststore")) {
                storeExists = true;
                break;
            }
        }

        if (!storeExists) {
            providers.add(providerConfig);
        }
    }

    // It will only be included if there is a 'teststore' provider configured in the provider dictionary. That config will have fields
    // like any other provider config:

    //        <dict>
    //              <key>Store</key>
    //              <string>teststore</string>
    //              <key>Proxy Auth Provider Name</key>
    //              <string>(name of another auth provider)</string>
    //      </dict>

    // Second, it will *only* be included in the 'development mode' version of the release build.

    static public void enableIfInConfigAndDebugMode()
    {
        // The flag is set before any check, so the scan runs at most once per process, even when
        // the first call finds no config or runs outside development mode.
        if (initialised)
            return;

        initialised = true;

        // The test store is only available in development mode.
        if (!PPConfig.isDevelopmentMode())
            return;

        // The loop does not break, so if several entries use the "teststore" store, the last one
        // wins.
        for (int i = 0; i < PPConfig.sharedConfig().authProviders().size(); i++)
        {
            Dictionary dict = (Dictionary) PPConfig.sharedConfig().authProviders().get(i);

            String store = (String) dict.objectForKey("Store");
            if (store != null && store.equalsIgnoreCase("teststore"))
            {
                providerConfig = dict;
            }
        }

        if (providerConfig == null)
            return;

        KGAnalyticsManager.sharedInstance().trackDeveloperEvent("Warning! The test store is being used. It is for testing only. Do not release this version of the app.");


        if (!PPConfig.isDevelopmentMode())
            throw new RuntimeException("Fix the config!");


        // Now, this provider has been added to the app. Let's create what it represents.

        {
            // The proxy is the first provider whose Name matches, ignoring case; a provider with
            // no Name never matches, because equalsIgnoreCase(null) returns false.
            String proxyProviderName = (String) providerConfig.objectForKey("Proxy Auth Provider Name");
            if (proxyProviderName != null && !proxyProviderName.isEmpty())
            {
                for (int i = 0; i < PPConfig.sharedConfig().authProviders().size(); i++)
                {
                    Dictionary dict = (Dictionary) PPConfig.sharedConfig().authProviders().get(i);

                    String name = (String) dict.objectForKey("Name");

                    if (proxyProviderName.equalsIgnoreCase(name))
                    {
                        proxyAuthorisation = PPPurchasesManager.initPugpigAuthorisation(dict);
                        break;
                    }
                }

                // Without a proxy, setup still completes and buyItem later grants purchases with
                // no credentials.
                if (proxyAuthorisation == null)
                {
                    PPLog.Log("TestStore: In order to proxy credential requests, the config requires a 'Proxy Auth Provider Name' and an auth provider with this name. It can work without a proxy if the OPDS server doesn't check for credentials.");
                }
            }
        }
    }

    /**
     * Shows a Buy/Cancel dialog for one identifier: cancelling reports AuthError(-3), while Buy
     * either records the purchase directly or, with a proxy, records it only after the proxy
     * supplies credentials.
     */
    private void buyItem(final String identifier, final AuthCompletionHandler completion)
    {
        new AlertDialog.Builder(Application.topViewController().getContext())
                .setTitle("Test Store")
                .setMessage("Do you want to buy " + identifier)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing with back or an outside touch reports the same AuthError(-3)
                        // as the Cancel button.
                        completion.run(identifier, null, null, null, new AuthError(-3));
                    }
                })
                .setPositiveButton("Buy", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();

                        if (proxyAuthorisation == null)
                        {
                            // without a proxy, the purchase succeeds with no credentials
                            purchased.add(identifier);
                            // The caller's handler runs before the notification is posted, so
                            // listeners see a purchase the caller already knows about.
                            completion.run(identifier, null, null, null, null);
                            NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.purchase, identifier, 100));
                            return;
                        }

                        // The proxy is asked for credentials for the same identifier, and its
                        // answer decides whether the purchase is recorded.
                        proxyAuthorisation.requestCredentialsForProductIdentifier(identifier, new AuthCompletionHandler()
                        {
                            @Override
                            public void run(String identifer, String userID, String password, Dictionary httpHeaders, AuthError error)
                            {
                                // case 1: fallthrough if there was a server error
                                if (error != null)
                                {
                                    // A proxy error is passed through unchanged and nothing is
                                    // added to the purchased list.
                                    completion.run(identifer, null, null, null, error);
                                }
                                else
                                {
                                    // case 2: success, record the purchase and finish
                                    purchased.add(identifer);

                                    completion.run(identifer, userID, password, httpHeaders, null);

                                    NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.purchase, identifer, 100));
                                }
                            }
                        });


                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                completion.run(identifier, null, null, null, new AuthError(-3));
            }
        }).create().show();
    }

    /**
     * Builds the userInfo dictionary for auth notifications; a null identifier or a null quantity
     * leaves its key out, while "provider" and "type" are always set.
     */
    private Dictionary buildNotificationDictionary(ChangeType type, String identifier, Object quantity)
    {
        Dictionary notificationDict = new Dictionary();

        // Notifications for authorisation events are sent by notificationCenter with object set to the authorisation object.
        // The contents of the notification's userInfo dictionary has the following keys:
        //
        //  * `provider` - the name of the provider
        notificationDict.setObject("TestStore", "provider");

        //  * `identifier` - the product ID, if there is one
        if (identifier != null)
            notificationDict.setObject(identifier, "identifier");

        //  * `type` - the kind of change
        notificationDict.setObject(type, "type");

        //  * `extra` - an optional value for the event
        if (quantity != null)
        notificationDict.setObject(quantity, "extra");

        return notificationDict;
    }

    /**
     * Collects a user ID and password in a dialog, logs the proxy in with them, and only after a
     * confirmed login moves on to the buy dialog.
     */
    private void logIntoProxyThenBuyItem(final String identifier, final AuthCompletionHandler completion)
    {
        // Construct an AlertView with a title and fake-sign-in fields.
        final ViewGroup containerView = (ViewGroup) Application.topActivity().getLayoutInflater().inflate(R.layout.teststore_login, null);

        new AlertDialog.Builder(Application.topViewController().getContext())
                .setTitle("Test Store: Proxy Login")
                .setMessage("Authenticate with the proxy auth provider (playing the role of 'credit card company')")
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        completion.run(identifier, null, null, null, new AuthError(-3));
                    }
                })
                .setView(containerView)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String userID = ((TextView)containerView.findViewById(R.id.userID)).getText().toString();
                        String password = ((TextView)containerView.findViewById(R.id.password)).getText().toString();

                        Dictionary dict = new Dictionary();
                        // Only requestCredentialsForProductIdentifier calls this method, and only
                        // when proxyAuthorisation is non-null; each value is stored under the
                        // proxy's own parameter name and skipped when that name is null.
                        if (proxyAuthorisation.userIDParameter != null)
                            dict.setObject(userID, proxyAuthorisation.userIDParameter);

                        if (proxyAuthorisation.passwordParameter != null)
                            dict.setObject(password, proxyAuthorisation.passwordParameter);

                        proxyAuthorisation.loginWithSubscriberData(dict, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler()
                        {
                            @Override
                            public void run(AuthError error)
                            {
                                if (error != null)
                                {
                                    completion.run(identifier, null, null, null, error);
                                }
                                else
                                {
                                    // A login that returns no error but leaves the proxy logged
                                    // out is reported as AuthError(-7) instead of continuing to
                                    // the purchase.
                                    if (!proxyAuthorisation.hasLoggedIn())
                                    {
                                        completion.run(identifier, null, null, null, new AuthError(-7));
                                    }
                                    else
                                    {
                                        // On a confirmed login, buyItem shows its own dialog and
                                        // takes over the same completion handler, so that handler
                                        // is not called here.
                                        buyItem(identifier, completion);
                                    }
                                }
                            }
                        });


                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                completion.run(identifier, null, null, null, new AuthError(-3));
            }
        }).create().show();
    }

    public boolean canPurchaseProductIdentifier(String productIdentifier)
    {
        // The identifier is ignored; any product counts as purchasable whenever development mode
        // is on.
        return PPConfig.isDevelopmentMode();
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier)
    {
        return purchased.contains(productIdentifier);
    }

    @Override
    public boolean isSubscribed() {
        // True only after an identifier exactly equal to skuPrefix has been bought, which is what
        // subscribe() requests.
        return hasPurchasedProductIdentifier(this.skuPrefix);
    }

    @Override
    public String key()
    {
        return "http://schema.pugpig.com/productid/teststore";
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, final AuthCompletionHandler completion)
    {
        //case 1: The product identifier does not start with the skuPrefix, so this store can't deliver the content unlock event being asked
        if (!productIdentifier.startsWith(skuPrefix))
        {
            // Example: with prefix "sub.test", "sub.test.monthly" goes on to a dialog, while
            // "issue.42" gets AuthError(-1) at once with no dialog; an empty prefix accepts every
            // identifier.
            completion.run(productIdentifier, null, null, null, new AuthError(-1));
            return;
        }

        // The login dialog comes before the buy dialog only when a proxy exists and is not yet
        // logged in.
        if (proxyAuthorisation != null && !(proxyAuthorisation.hasLoggedIn()))
        {
            logIntoProxyThenBuyItem(productIdentifier, completion);
        }
        else
        {
            buyItem(productIdentifier, completion);
        }
    }

    @Override
    public String price(@NonNull String productIdentifier)
    {
        // Every product has the same fixed price, matching priceCurrency and priceValue below.
        return "£1.23";
    }

    @Override
    public String priceCurrency(@NonNull String productIdentifier)
    {
        return "GBP";
    }

    @Override
    public double priceValue(@NonNull String productIdentifier)
    {
        return 1.23;
    }

    // StoreSubscriptionAuthorization
    @Override
    public void subscribe(@NonNull String subscriptionIdentifier) {
        // The requested subscription identifier is ignored and skuPrefix is bought instead; the
        // subscribe notification with extra 101 is posted after any error is shown, including
        // after a cancellation.
        this.requestCredentialsForProductIdentifier(this.skuPrefix, new AuthCompletionHandler() {
            @Override
            public void run(String identifier, String userid, String password, Dictionary httpHeaders, AuthError error)
            {
                if (error != null){
                    AuthHelper.displayAuthError(error);
                }
                NotificationCenter.postNotification("KGAuthChangeNotification", TestStoreAuthorisation.this, buildNotificationDictionary(ChangeType.subscribe, identifier, 101));
                return;
            }
        });
    }

    @Override
    public boolean hasPreviouslyOwned(@NonNull String subscriptionIdentifier) {
        return false;
    }

    @Override
    public String encodedReceiptData() {
        return "";
    }

    @Override
    public String introductoryPrice(@NonNull String subscriptionIdentifier) {
        // The test store has no introductory or trial data, so these methods return null or zero
        // for every identifier.
        return null;
    }

    @Override
    public int introductoryPriceCycles(@NonNull String subscriptionIdentifier) {
        return 0;
    }

    @Override
    public String introductoryPricePeriod(@NonNull String subscriptionIdentifier) {
        return null;
    }

    @Override
    public String freeTrialPeriod(@NonNull String subscriptionIdentifier) {
        return null;
    }

    @Override
    public String subscriptionPeriod(@NonNull String subscriptionIdentifier) {
        return null;
    }
}
