/*
 * Manages the signed-in account for one named authorisation provider. It decodes the active token
 * into UserCredentials and keeps the cached user JSON and logged-in email in preferences in step
 * with that token. It also registers new users, activates CRN keys and moves credentials left by
 * an older install. A single lazily created instance registers for auth-change notifications in
 * its constructor, and each notification runs checkOldAppCredentials and then checkLoggedInUser.
 * Network calls go through an AuthService built from the base class's retrofit and finish
 * asynchronously in callbacks. Two AtomicBooleans, also used as locks, make the old-credential
 * check run once and keep user-JSON fetches from overlapping.
 */
package com.altero.pugpig.net.auth;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;

import uk.co.priraro.application.EconomistApplication;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.ExtendedAnalyticsProvider;
import com.altero.pugpig.net.api.ApiWrapper;
import com.altero.pugpig.net.subs.SubsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.utils.HashUtils;
import com.altero.pugpig.utils.PreferenceUtils;
import com.altero.pugpig.utils.UpgradeCleanUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class AuthManager extends ApiWrapper {

    public static final String TAG = "AuthManager";
    public static final String PROVIDER_NAME = "Economist";

    /**
     * Secret combined with the request timestamp to build the application token in
     * registerNewUser.
     */
    private static final String APPLICATION_KEY = "<application-key>";

    /**
     * PREF_USER_JSON holds the raw getAuthorized response body and PREF_LOGGED_USER_EMAIL holds
     * the email that body belongs to; checkLoggedInUser clears both on logout.
     */
    public static final String PREF_USER_JSON = "pp_user_json";
    public static final String PREF_LOGGED_USER_EMAIL = "pp_logged_user_email";

    /**
     * EMAIL_KEY, PASSWORD_KEY and TOKEN_KEY are also read from the default shared preferences as
     * data left by an older install; EMAIL_KEY and PASSWORD_HASH_KEY name the login dictionary
     * entries.
     */
    public static final String EMAIL_KEY = "email";
    public static final String PASSWORD_KEY = "password";
    public static final String PASSWORD_HASH_KEY = "passwordhash";
    public static final String TOKEN_KEY = "token";

    /**
     * InstanceHolder is initialised on the first call, and class initialisation ensures the
     * instance is created once, even across threads.
     */
    public static AuthManager get() {
        return InstanceHolder.instance;
    }

    private AuthManager() {
        // Passes the account_api_base_url setting, with a built-in default URL, to initApi.
        initApi(setting(R.string.account_api_base_url, "https://api.example/api/2.0/"));
        // Registers onAuthChanged by name for auth-change notifications, so the string here must
        // keep matching the public method below.
        NotificationCenter.addObserver(this, "onAuthChanged", "KGAuthChangeNotification", null);
    }

    /**
     * Set the first time an authorisation is found, so the old-install migration runs at most once
     * per process.
     */
    private final AtomicBoolean credentialsChecked = new AtomicBoolean();
    /**
     * True while a getUserJson request is in flight; checkLoggedInUser sets it and both
     * getUserJson callbacks reset it.
     */
    private final AtomicBoolean gettingUserJson = new AtomicBoolean();

    /**
     * Rebuilds credentials from the active token. The token is Base64 text, and the part after its
     * first 24 characters is itself Base64 of pipe-separated fields: index 1 is the hex-coded
     * email, 2 and 3 are the ROT13 password hash and token, 4 is the timestamp and 5 is the user
     * id. For example, field 1 of "6162" gives email "ab". Any decode or index error returns null,
     * as do an empty token and a missing authorisation.
     */
    public UserCredentials getLoggedInUserCredentials() {

        String userId = null;

        PPPugpigAuthorisation auth = getAuthorisation();

        String token = auth == null ? null : auth.activeToken();
        if (!TextUtils.isEmpty(token)) try {
            String str00 = new String(Base64.decode(token, Base64.DEFAULT));
            // substring throws when the first decode is shorter than 24 characters, and the catch
            // below turns that into null.
            String str01 = str00.substring(24);
            String str10 = new String(Base64.decode(str01, Base64.DEFAULT));
            String[] se01 = str10.split("\\|");

            String email = hexToString(se01[1]);
            String pswdHash = rot13(se01[2]);
            String tkn = rot13(se01[3]);
            String ts = se01[4];
            userId = se01[5];

            return new UserCredentials(
                    email,
                    null,
                    pswdHash,
                    tkn,
                    ts,
                    userId,
                    null
            );

        } catch (Exception e) {
            Log.e(AuthManager.TAG, "Could not get logged in user eamil!");
            return null;
        }

        return null;
    }

    /**
     * This check and isSubscriber both return false when no authorisation with the provider name
     * is registered.
     */
    public boolean isLoggedIn() {
        PugpigAuthorisation authorisation = getAuthorisation();
        return authorisation != null && authorisation.hasLoggedIn();
    }

    public boolean isSubscriber() {
        PugpigAuthorisation authorisation = getAuthorisation();
        return authorisation != null && authorisation.hasPurchasedSubscription();
    }

    /**
     * Runs on every auth-change notification: first the one-time migration of old-install
     * credentials, then the sync of the cached email and user JSON with the current token.
     */
    public void onAuthChanged() {
        checkOldAppCredentials();
        checkLoggedInUser();
    }

    /**
     * Starts an asynchronous login with the given dictionary. When no authorisation exists it logs
     * and returns without calling the callback. A null AuthError maps to onLoginSuccess and any
     * other to onLoginFailed; a null callback is allowed.
     */
    public void loginUser(Dictionary userData, final LoginCallback callback) {
        final PugpigAuthorisation authorisation = getAuthorisation();
        if (authorisation == null) {
            Log.e(TAG, "Login error [authorisation == null]");
            return;
        }

        PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler handler = new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
            @Override
            public void run(AuthError e) {
                if (callback ==  null) return;
                if (e == null) {
                    callback.onLoginSuccess();
                } else {
                    callback.onLoginFailed();
                }
            }
        };

        authorisation.loginWithSubscriberData(userData, handler);
    }

    /**
     * Email and password read from an older install. The password here is already the MD5 of the
     * decrypted password, or null when decryption failed, which makes isValid false.
     */
    private class LoginPrefs {
        public final String email, password;

        LoginPrefs(String email, String password) {
            this.email = email;
            this.password = password;
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password);
        }

        public Dictionary toDictionary() {
            Dictionary dictionary = new Dictionary();
            dictionary.setObject(email, EMAIL_KEY);
            // The stored value is a hash, so it goes under the hash key rather than PASSWORD_KEY.
            dictionary.setObject(password, PASSWORD_HASH_KEY);

            return dictionary;
        }
    }

    /**
     * Creates a new service proxy from the base class's retrofit on each call.
     */
    private AuthService getService() {
        return retrofit.create(AuthService.class);
    }

    /**
     * Fetches the user JSON for the given credentials, caches it under PREF_USER_JSON when the
     * body is non-empty, then tries to claim a subscription. The password sent is the uppercase
     * MD5 of the uppercased stored hash, a dot and the token. The device key is the uppercase MD5
     * of the Android ID plus a fixed suffix. Callers must set gettingUserJson first, since both
     * callbacks reset it.
     */
    public void getUserJson(final UserCredentials credentials) {
        String androidId = Settings.Secure.getString(EconomistApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceKey = HashUtils.MD5(androidId + "<device-salt>").toUpperCase(Locale.ENGLISH);
        String pswdHash = HashUtils.MD5(credentials.md5Pswd.toUpperCase(Locale.ENGLISH) + "." + credentials.token).toUpperCase(Locale.ENGLISH);

        getService().getAuthorized(credentials.token, credentials.tokenTs, null, credentials.email, pswdHash, null,deviceKey, androidId, null, null, null).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.body() != null) {
                    String string = null;
                    try {
                        string = response.body().string();
                    } catch (IOException e) {
                        Log.e(TAG, "Error while parsing getAuthorized response");
                    }

                    if (!TextUtils.isEmpty(string)) {
                        PreferenceUtils.setString(PREF_USER_JSON, string);
                    }

                    // Runs whenever a body is present, even if reading it failed.
                    SubsManager.tryToClaimSubscription();
                }

                // Reset in every outcome so a later checkLoggedInUser can fetch again.
                gettingUserJson.set(false);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "getAuthorized.onFailure..", t);
                gettingUserJson.set(false);
            }
        });
    }

    /**
     * Rotates ASCII letters by 13 and leaves other characters unchanged, so applying it twice
     * restores the input; for example, "aN1" becomes "nA1".
     */
    public static String rot13(String input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if       ((c >= 'a' && c <='m') || (c >= 'A' && c <= 'M'))  c += 13;
            else if  ((c >= 'n' && c <='z') || (c >= 'N' && c <= 'Z'))  c -= 13;
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Turns each pair of hex digits into one char, so "414a" gives "AJ"; a trailing odd digit is
     * dropped.
     */
    public static String hexToString(String hex)   {
        StringBuilder sb = new StringBuilder();

        char[] hexData = hex.toCharArray();
        for (int count = 0; count < hexData.length - 1; count+=2) {

            int firstDigit = Character.digit(hexData[count], 16);
            int lastDigit = Character.digit(hexData[count + 1], 16);

            int decimal = firstDigit * 16 + lastDigit;
            sb.append((char)decimal);
        }
        return sb.toString();
    }

    public interface LoginCallback {
        void onLoginSuccess();
        void onLoginFailed();
    }

    public interface RegisterCallback {
        void onRegisterSuccess(UserCredentials credentials);
        void onRegisterFailed(int errorCode);
    }

    /**
     * Only the application-token request is stored here, so cancelRegister stops that step; the
     * addUser call started from its callback is not held.
     */
    private Call registerCall;

    /**
     * Registers in two steps. It first gets an application token using an MD5 of APPLICATION_KEY
     * and the current Unix time in seconds, then calls addUser with that token and time.
     * receiveUpdates sets both opt-in fields to Y or N. Success needs HTTP 200 with a body; other
     * responses pass their status code to onRegisterFailed, while network failures and a missing
     * token pass 0.
     */
    public void registerNewUser(final String email,
                                final String password,
                                final String firstName,
                                final String lastName,
                                final String countryCode,
                                final boolean receiveUpdates,
                                final @NonNull RegisterCallback callback) {
        long ts = System.currentTimeMillis() / 1000L;
        String tokenTs = String.valueOf(ts);
        String appToken = HashUtils.MD5(APPLICATION_KEY, tokenTs);

        registerCall = getService().getApplicationToken(appToken.toUpperCase(), tokenTs, "<app-id>", "android", "");

        registerCall.enqueue(new Callback<TokenResponse>() {

            @Override
            public void onResponse(Call<TokenResponse> call, Response<TokenResponse> response) {
                if (response.body() != null && !TextUtils.isEmpty(response.body().token)) {

                    final String token = response.body().token;
                    final String tic = receiveUpdates ? "Y" : "N";

                    getService().addUser(response.body().token,
                            tokenTs,
                            email,
                            password,
                            countryCode,
                            "",
                            "",
                            firstName,
                            lastName,
                            tic,
                            tic,
                            "",
                            "").enqueue(new Callback<AddUserResponse>() {
                        @Override
                        public void onResponse(Call<AddUserResponse> call1, Response<AddUserResponse> response) {
                            if (response != null && response.code() == 200 && response.body() != null) {
                                AddUserResponse authResponse = response.body();
                                ExtendedAnalyticsProvider.get().eventRegistrationComplete();
                                // The returned credentials carry the plain password, the new token
                                // and timestamp, and the user JSON from the response; the password
                                // hash and user id stay null.
                                UserCredentials credentials = new UserCredentials(email, password, null, token, tokenTs, null, authResponse.userJson);
                                callback.onRegisterSuccess(credentials);
                            } else {
                                callback.onRegisterFailed(response.code());
                            }
                        }

                        @Override
                        public void onFailure(Call<AddUserResponse> call, Throwable t) {
                            callback.onRegisterFailed(0);
                        }
                    });
                } else {
                    callback.onRegisterFailed(0);
                }
            }

            @Override
            public void onFailure(Call<TokenResponse> call, Throwable t) {
                callback.onRegisterFailed(0);
            }
        });
    }

    /**
     * Does nothing when no registration was started or it is already cancelled.
     */
    public void cancelRegister() {
        if (registerCall != null && !registerCall.isCanceled()) {
            registerCall.cancel();
        }
    }

    /**
     * Calls updateSubscriptionState, declared on the authorisation's superclass, through
     * reflection after making it accessible. If the method is not found it only logs. After a
     * successful call it records a subscription analytics event with purchaseId when SubsManager
     * reports a subscriber.
     */
    public void updateUserSubscriptionState(String purchaseId) {
        Method updatePurchaseStateMethod = null;
        PPPugpigAuthorisation auth = getAuthorisation();
        try {
            updatePurchaseStateMethod = auth.getClass().getSuperclass().getDeclaredMethod("updateSubscriptionState");
        } catch (NoSuchMethodException e) {
            Log.w(TAG, "[QSS] Could not update subscription state");
        }

        if (updatePurchaseStateMethod != null) {
            updatePurchaseStateMethod.setAccessible(true);
            try {
                updatePurchaseStateMethod.invoke(auth);

                if (SubsManager.isSubscriber()) {
                    ExtendedAnalyticsProvider.get().eventSubscriptionComplete(purchaseId);
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "[QSS] Could not update user state!");
            } catch (InvocationTargetException e) {
                Log.e(TAG, "[QSS] Could not update user state!");
            }
        }
    }

    /**
     * Reads the older install's email and encrypted password from the default shared preferences.
     * The password is decrypted and replaced by its MD5, and any decryption error leaves it null.
     */
    private LoginPrefs getLoginPrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.context());
        String email = prefs.getString(EMAIL_KEY, null);
        String password = prefs.getString(PASSWORD_KEY, null);
        String decrypted = null;
        try {
            decrypted = decrypt(password);
        } catch (Exception ignored) {}
        if (decrypted != null) {
            password = HashUtils.MD5(decrypted);
        } else {
            password = decrypted;
        }

        return new LoginPrefs(email, password);
    }

    /**
     * A token stored under TOKEN_KEY marks data from an older install.
     */
    private boolean isUpgrading() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.context());
        String tkn = prefs.getString(TOKEN_KEY, null);

        return tkn != null;
    }

    /**
     * Decrypts a Base64 value with password-based MD5/DES in CBC mode, using a fixed passphrase,
     * salt and 20 iterations, and reads the output as UTF-8. It throws on bad input, which
     * getLoginPrefs swallows.
     */
    private String decrypt(String value) throws Exception {
        byte[] salt = new byte[]{ 0x00, 0x00 };
        int iterationCount = 20;
        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

        String passkeyString = "some_string";
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        PBEKeySpec keySpec = new PBEKeySpec(passkeyString.toCharArray());
        SecretKey secretKey = factory.generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

        byte[] input = Base64.decode(value, Base64.DEFAULT);
        byte[] cryptic = cipher.doFinal(input);

        return new String(cryptic, "UTF-8");
    }

    /**
     * The flag is set only once an authorisation exists, so notifications that arrive before then
     * retry. On upgrade it starts a login with valid old credentials, then cleans the old data
     * whether or not a login was started. That login runs asynchronously and its result is
     * ignored.
     */
    private void checkOldAppCredentials() {
        synchronized (credentialsChecked) {
            PPPugpigAuthorisation auth = getAuthorisation();
            if (auth != null && !credentialsChecked.get()) {
                credentialsChecked.set(true);

                if (isUpgrading()) {
                    LoginPrefs loginPrefs = getLoginPrefs();
                    if (loginPrefs.isValid()) {
                        tryToLoginAndClean(loginPrefs);
                    }

                    UpgradeCleanUtils.cleanOldData();
                }
            }
        }
    }

    /**
     * Keeps PREF_LOGGED_USER_EMAIL and PREF_USER_JSON in line with the current token and reports
     * the user id, or null, to analytics. A new or changed email is stored and fresh JSON is
     * fetched. A stored email with no credentials means logout and clears both. Otherwise JSON is
     * fetched only when logged in with nothing cached. For example, a stored "a@x" with a token
     * email of "b@x" takes the first branch.
     */
    private void checkLoggedInUser() {
        synchronized (gettingUserJson) {
            String prefLoggedEmail = PreferenceUtils.getString(PREF_LOGGED_USER_EMAIL, null);
            UserCredentials credentials = getLoggedInUserCredentials();

            ExtendedAnalyticsProvider.get().setUserId(credentials != null ? credentials.userId: null);

            if (prefLoggedEmail == null && credentials != null
                    || prefLoggedEmail != null && credentials != null && !prefLoggedEmail.equals(credentials.email)) {
                PreferenceUtils.setString(PREF_LOGGED_USER_EMAIL, credentials.email);

                // Checking the flag under this lock stops a second fetch while one is running.
                if (!gettingUserJson.get()) {
                    gettingUserJson.set(true);
                    getUserJson(credentials);
                }
            } else if (prefLoggedEmail != null && credentials == null) {
                PreferenceUtils.setString(PREF_LOGGED_USER_EMAIL, null);
                PreferenceUtils.setString(PREF_USER_JSON, null);
            } else {
                String prefUserJson = PreferenceUtils.getString(PREF_USER_JSON, null);

                if (credentials != null && TextUtils.isEmpty(prefUserJson) && !gettingUserJson.get()) {
                    gettingUserJson.set(true);
                    getUserJson(credentials);
                }
            }
        }
    }

    /**
     * The login result is ignored on both paths; the caller cleans the old data regardless.
     */
    private void tryToLoginAndClean(LoginPrefs loginPrefs) {

        loginUser(loginPrefs.toDictionary(), new LoginCallback() {

            @Override
            public void onLoginSuccess() {
            }

            @Override
            public void onLoginFailed() {
            }
        });
    }

    /**
     * Sends the credentials' token and timestamp, the user JSON as field u, and the key. Only a
     * body with valid true counts as success and logs an activation event; an empty response,
     * valid false or a network error all call onActivateCRNFailed with the same credentials.
     */
    public void activateCRN(final String key, final UserCredentials userCredentials, final ActivateCRNCallback callback) {
        AuthService service = getService();
        Call<ActivateCRNResponse> activateCRNCall = service.activateCRN(
                userCredentials.token,
                userCredentials.tokenTs,
                userCredentials.userJson,
                key);
        activateCRNCall.enqueue(new Callback<ActivateCRNResponse>() {
            @Override
            public void onResponse(Call<ActivateCRNResponse> call, Response<ActivateCRNResponse> response) {
                if (response != null && response.body() != null) {
                    if (response.body().valid) {
                        ExtendedAnalyticsProvider.get().eventRegistrationActivation();
                        callback.onActivateCRNSuccess(userCredentials);
                    } else {
                        callback.onActivateCRNFailed(userCredentials);
                    }
                } else {
                    callback.onActivateCRNFailed(userCredentials);
                }
            }

            @Override
            public void onFailure(Call<ActivateCRNResponse> call, Throwable t) {
                Log.e(TAG, "activateCRNCall.onFailure >> ", t);
                callback.onActivateCRNFailed(userCredentials);
            }
        });
    }

    public interface ActivateCRNCallback {
        void onActivateCRNSuccess(UserCredentials userCredentials);
        void onActivateCRNFailed(UserCredentials userCredentials);
    }

    private static class InstanceHolder {
        public final static AuthManager instance = new AuthManager();
    }

    /**
     * Returns the first authorisation whose name equals PROVIDER_NAME, or null when none matches.
     */
    private PPPugpigAuthorisation getAuthorisation() {
        for (PPPugpigAuthorisation aut :PPPurchasesManager.sharedManager().pugpigAuths) {
            if (PROVIDER_NAME.equals(aut.name())) {
                return aut;
            }
        }

        return null;
    }
}
