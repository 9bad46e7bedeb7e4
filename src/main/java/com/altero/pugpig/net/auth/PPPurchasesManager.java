package com.altero.pugpig.net.auth;

import android.net.Uri;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

/**
 * Holds the authorisation providers configured under "Authorisation" (or the list stored in
 * UserDefaults under KGActiveAuthProviderList, which replaces it) and answers the app's purchase
 * and subscription questions from them. Each provider entry has a "Store":
 * <ul>
 * <li>"pugpig" (or none): a Pugpig account, see initPugpigAuthorisation;</li>
 * <li>"googleplay", "amazon", "teststore": an app store. "Endpoint" is its server, "SKU Prefix"
 * the prefix of single-issue products (single issues are sold only with it), "Subscriptions" the
 * list of subscription products ({Identifier, Name, Available}); Amazon subscriptions also take
 * "Parent Subscription SKU". The test store is used only in development mode.</li>
 * </ul>
 * Nothing here grants access by itself: every answer comes from a provider.
 */
public class PPPurchasesManager {

    private static PPPurchasesManager sharedManager;

    public ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<>();
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;
    public KGMultipleStoreAuthorisation appStoreSingleAuth;

    private boolean configured;
    private final ArrayList<Authorisation> registered = new ArrayList<>();
    private Runnable buySubscriptionDelegate;

    public static PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        return sharedManager;
    }

    /**
     * Builds a Pugpig account provider from its config entry: "Name", "Endpoint" (base of the
     * "Methods" paths), "Should POST", "Methods" {Sign In, Renew Token, Verify Subscription, Edition
     * Credentials}, "Parameters" {Token, Product ID, Device ID, User ID, Password}, and the optional
     * "Sign Out Endpoint" (format string taking the token), "Registration Endpoint",
     * "Parameter Formatting", "Auto Login" and "Login Provider" ({Class, …}).
     */
    public static PPPugpigAuthorisation initPugpigAuthorisation(Dictionary config) {
        String name = config.stringForKey("Name");
        String endpoint = config.stringForKey("Endpoint");
        if (endpoint != null && !endpoint.endsWith("/")) {
            endpoint = endpoint + "/";
        }
        URL base = URLUtils.URLWithString(endpoint);
        Dictionary methods = (Dictionary) config.objectForKey("Methods");
        Dictionary parameters = (Dictionary) config.objectForKey("Parameters");
        if (methods == null) methods = new Dictionary();
        if (parameters == null) parameters = new Dictionary();

        // The defaults are PPConfig's, for entries that did not come through it
        PPPugpigAuthorisation auth = new PPPugpigAuthorisation(name,
                methodURL(methods, "Sign In", "sign_in", base),
                methodURL(methods, "Renew Token", "renew_token", base),
                methodURL(methods, "Verify Subscription", "verify_subscription", base),
                name,
                config.stringForKey("Sign Out Endpoint"),
                config.objectForKey("Should POST") == null || config.boolForKey("Should POST"));
        auth.editionCredentialsEndpoint = methodURL(methods, "Edition Credentials", "edition_credentials", base);
        if (parameters.stringForKey("Token") != null) auth.tokenParameter = parameters.stringForKey("Token");
        if (parameters.stringForKey("Product ID") != null) auth.productIdParameter = parameters.stringForKey("Product ID");
        if (parameters.stringForKey("Device ID") != null) auth.deviceIdParameter = parameters.stringForKey("Device ID");
        auth.setUserIDParameter(parameters.stringForKey("User ID"));
        auth.setPasswordParameter(parameters.stringForKey("Password"));
        auth.setParameterFormatting(config.stringForKey("Parameter Formatting"));
        auth.registrationEndpoint = config.stringForKey("Registration Endpoint");
        auth.autoLogin = config.boolForKey("Auto Login");

        Dictionary loginProvider = (Dictionary) config.objectForKey("Login Provider");
        if (loginProvider != null && loginProvider.stringForKey("Class") != null) {
            auth.loginProvider = PPCustomClassHelper.instanceFromNameWithParams(loginProvider.stringForKey("Class").trim(),
                    "com.altero.pugpig.net.auth", LoginProvider.class, loginProvider);
        }
        return auth;
    }

    private static String methodURL(Dictionary methods, String key, String defaultMethod, URL base) {
        String method = methods.stringForKey(key) != null ? methods.stringForKey(key) : defaultMethod;
        URL url = base != null ? URLUtils.URLWithString(method, base) : URLUtils.URLWithString(method);
        return url != null ? url.toString() : null;
    }

    public static String documentProductIdForAuthoriser(Document document, Authorisation authoriser) {
        return document.productIdForAuthoriser(authoriser);
    }

    // Set-up

    public void setup() {
        if (configured) {
            return;
        }
        configured = true;

        TestStoreAuthorisation.enableIfInConfigAndDebugMode();
        ArrayList<Dictionary> providers = new ArrayList<>();
        ArrayList<?> stored = PPJSONSerialization.deserializeArrayList(new UserDefaults().stringForKey("KGActiveAuthProviderList"));
        for (Object provider : (stored != null ? stored : PPConfig.sharedConfig().authProviders())) {
            if (provider instanceof Dictionary) {
                providers.add((Dictionary) provider);
            }
        }
        TestStoreAuthorisation.addTestStoreToProviders(providers);

        for (Dictionary provider : providers) {
            String store = provider.stringForKey("Store");
            store = store == null ? "pugpig" : store.toLowerCase();
            try {
                if (store.equals("pugpig")) {
                    pugpigAuths.add(initPugpigAuthorisation(provider));
                } else {
                    addStore(store, provider);
                }
            } catch (RuntimeException e) {
                PPLog.Log("PPPurchasesManager: provider %s (%s) not added: %s", provider.stringForKey("Name"), store, e.getLocalizedMessage());
            }
        }

        // Keys of a single provider from before names were used are moved to it
        if (pugpigAuths.size() == 1 && !pugpigAuths.get(0).hasLoggedIn()) {
            pugpigAuths.get(0).migrateFromAnyProvider();
        }

        // Documents ask these in turn for their credentials; the single-issue store, which sells,
        // comes last.
        registered.addAll(pugpigAuths);
        if (appStoreSubsAuth != null) registered.add(appStoreSubsAuth);
        if (appStoreSingleAuth != null) registered.add(appStoreSingleAuth);
        for (Authorisation auth : registered) {
            DocumentManager.sharedManager().addAuthorisation(auth);
        }
    }

    private void addStore(String store, Dictionary provider) {
        String endpoint = provider.stringForKey("Endpoint");
        String skuPrefix = provider.stringForKey("SKU Prefix");
        ArrayList<Dictionary> subscriptions = new ArrayList<>();
        Object list = provider.objectForKey("Subscriptions");
        if (list instanceof ArrayList) {
            for (Object item : (ArrayList<?>) list) {
                if (item instanceof Dictionary) subscriptions.add((Dictionary) item);
            }
        }
        ArrayList<String> subscriptionSkus = new ArrayList<>();
        for (Dictionary subscription : subscriptions) {
            String identifier = (String) subscription.objectForCaseInsensitiveStringKey("Identifier");
            if (identifier != null && !identifier.isEmpty()) subscriptionSkus.add(identifier);
        }

        switch (store) {
            case "googleplay":
            case "google": {
                GoogleAuthorisation google = new GoogleAuthorisation(endpoint, skuPrefix, subscriptionSkus, DeviceIdentity.deviceIdentity());
                if (skuPrefix != null) singleAuth().addGoogle(google);
                if (!subscriptionSkus.isEmpty()) subsAuth().addGoogle(google, subscriptions);
                break;
            }
            case "amazon":
                if (skuPrefix != null) singleAuth().addAmazon(endpoint, skuPrefix);
                if (!subscriptionSkus.isEmpty()) subsAuth().addProvider("amazon", endpoint, subscriptions, provider.stringForKey("Parent Subscription SKU"));
                break;
            case "teststore":
                if (!PPConfig.isDevelopmentMode()) {
                    PPLog.Log("PPPurchasesManager: the test store needs 'Enable Development Mode'");
                    break;
                }
                if (skuPrefix != null) singleAuth().addTestStore(endpoint, skuPrefix);
                if (!subscriptionSkus.isEmpty()) {
                    subsAuth().addTestStore(endpoint, subscriptionSkus.get(0));
                    subsAuth().addProvider("teststore", endpoint, subscriptions, null);
                }
                break;
            default:
                PPLog.Log("PPPurchasesManager: unknown store %s", store);
        }
    }

    private KGMultipleStoreAuthorisation singleAuth() {
        if (appStoreSingleAuth == null) appStoreSingleAuth = new KGMultipleStoreAuthorisation();
        return appStoreSingleAuth;
    }

    private KGMultipleStoreSubscriptionAuthorisation subsAuth() {
        if (appStoreSubsAuth == null) appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation();
        return appStoreSubsAuth;
    }

    /**
     * Drops every provider so the next setup builds them again from the config.
     */
    public void resetAuthorisationProviders() {
        PPDocumentUtils.authProviders().removeAll(registered);
        registered.clear();
        pugpigAuths = new ArrayList<>();
        appStoreSubsAuth = null;
        appStoreSingleAuth = null;
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;
        configured = false;
    }

    // State

    public boolean hasPugpigProviders() {
        return !pugpigAuths.isEmpty();
    }

    public boolean hasStoreSupport() {
        return appStoreSubsAuth != null || appStoreSingleAuth != null;
    }

    public boolean canLogin() {
        return hasPugpigProviders();
    }

    public boolean isLoggedIn() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasLoggedIn()) return true;
        }
        return false;
    }

    public boolean isPugpigSubscriber() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasPurchasedSubscription()) return true;
        }
        return false;
    }

    public boolean isAppStoreSubscriber() {
        return appStoreSubsAuth != null && appStoreSubsAuth.isSubscribed();
    }

    public boolean isSubscriber() {
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    /**
     * True when a provider confirms the purchase of the document's product or a subscription
     * that covers it.
     */
    public boolean hasPurchasedDocument(Document document) {
        for (Authorisation auth : registered) {
            String productId = documentProductIdForAuthoriser(document, auth);
            if (productId != null && auth.hasPurchasedProductIdentifier(productId)) return true;
        }
        return false;
    }

    public boolean canBuySingleDocument(Document document) {
        if (appStoreSingleAuth == null || !document.requiresAuthorisation()) return false;
        String productId = documentProductIdForAuthoriser(document, appStoreSingleAuth);
        return productId != null && appStoreSingleAuth.canPurchaseProductIdentifier(productId);
    }

    public boolean canBuySubscription() {
        return !availableSubscriptions().isEmpty();
    }

    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        return appStoreSubsAuth != null ? appStoreSubsAuth.availableSubscriptions() : new ArrayList<KGMultipleStoreSubscription>();
    }

    public String priceStringForSubscription(String sku) {
        return appStoreSubsAuth != null ? appStoreSubsAuth.price(sku) : null;
    }

    public String priceStringForDocument(Document document) {
        return appStoreSingleAuth != null ? appStoreSingleAuth.price(documentProductIdForAuthoriser(document, appStoreSingleAuth)) : null;
    }

    public String offerDescriptionFromSku(String sku) {
        return appStoreSubsAuth != null ? appStoreSubsAuth.offerDescriptionFromSku(sku) : null;
    }

    public String storeSubscriptionMessage() {
        return appStoreSubsAuth != null && appStoreSubsAuth.googleAuthorisation != null ? appStoreSubsAuth.message() : null;
    }

    public String encodedReceiptData() {
        return appStoreSubsAuth != null ? appStoreSubsAuth.encodedReceiptData() : "";
    }

    public String nameOfSubscriptionAppStore() {
        return appStoreSubsAuth != null ? storeName(appStoreSubsAuth.findStoreToBuyFrom()) : "";
    }

    public String nameOfSingleItemAppStore() {
        return appStoreSingleAuth != null ? storeName(appStoreSingleAuth.findStoreToBuyFrom()) : "";
    }

    private static String storeName(KGMultipleStoreAuthorisation.Store store) {
        switch (store) {
            case GOOGLE_STORE:
                return "GooglePlay";
            case AMAZON_STORE:
                return "Amazon";
            case TEST_STORE:
                return "TestStore";
            default:
                return "";
        }
    }

    /**
     * The user information of the signed-in Pugpig accounts, merged in provider order, or null.
     */
    public Dictionary userInfo() {
        Dictionary result = null;
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            Dictionary info = auth.userInfo();
            if (info != null) {
                if (result == null) result = new Dictionary();
                result.addEntriesFromDictionary(info);
            }
        }
        return result;
    }

    /**
     * "userid:password" for the feed from the first signed-in account that has them, or null.
     */
    public String globalAuthCredentials() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            String credentials = auth.globalCredentials();
            if (credentials != null) return credentials;
        }
        return null;
    }

    /**
     * The first account with a registration endpoint, to which a store receipt can be linked.
     */
    public PPPugpigAuthorisation receiptRegistrationProvider() {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.registrationEndpoint != null && auth.registrationEndpoint.length() > 0) return auth;
        }
        return null;
    }

    /**
     * Offers the link to each account's login provider until one takes it.
     */
    public boolean forwardExternalUri(Uri uri) {
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.loginProvider != null && auth.loginProvider.forwardExternalUri(uri)) return true;
        }
        return false;
    }

    // Buying

    public void setBuySubscriptionDelegate(Runnable delegate) {
        buySubscriptionDelegate = delegate;
    }

    /**
     * Lets the user choose a subscription: through the delegate when one is set, else in the
     * subscription popup.
     */
    public void buySubscription() {
        KGAnalyticsManager.sharedInstance().trackSubscriptionAction();
        if (buySubscriptionDelegate != null) {
            buySubscriptionDelegate.run();
        } else if (canBuySubscription()) {
            new SubscriptionModalPopup.Factory().run();
        }
    }

    public void buySubscription(String sku) {
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(sku);
        if (appStoreSubsAuth != null) {
            appStoreSubsAuth.subscribe(sku);
        }
    }
}
