/*
 * Shows the existing-subscriber login and logout screen for one authorisation entry, which is
 * picked by an index taken from the item id. init inflates the layout, looks up the
 * PPPugpigAuthorisation for that index in the shared purchases manager and sets the first state.
 * setState calls updateState, which shows or hides the credential rows, sets how each field
 * accepts input, and chooses copy strings through indexedKey. A login click moves to the
 * authorising state and sends the typed credentials; showLoginResult then maps the result to a
 * message and a final state. Network reachability changes and auth-change notifications run
 * updateState again, but auth changes are ignored while authorising.
 */
package com.altero.pugpig.products.settings.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.RegisterReceiptViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Implements TextWatcher so that both credential fields share one afterTextChanged callback, which
 * re-checks whether the login button can be enabled.
 */
public class AccountSubscriptionsFragment extends BaseFragment implements TextWatcher {
    protected EditText userID;
    protected EditText password;

    protected LinearLayout userIDRow;
    protected LinearLayout passwordRow;

    protected Button loginButton;
    protected TextView errorMessage;
    protected TextView subsTitle;
    protected TextView subsCopy;
    protected Button registerButton;
    protected TextView registerCopy;
    protected TextView helpTitle;
    protected TextView helpCopy;
    /**
     * Zero-based index of the authorisation entry, taken from the last colon-separated part of
     * mItemId. For example "subs:2" gives 2, and indexedKey then tries keys ending in _3. It stays
     * 0 when there is no id or no colon.
     */
    protected  int itemNumber =0;


    /**
     * Holds the styled text colour read in init, so afterTextChanged can restore it after the
     * button has been greyed out.
     */
    protected  int loginTextColor = 0xffffffff;

    protected PPPugpigAuthorisation pugpigAuth;

    //state
    private enum PPExistingSubsStates {
        PPExistingSubsStateLoggedOut,
        PPExistingSubsStateAuthorizing,
        PPExistingSubsStateLoggedIn
    };

    /**
     * Records whether init registered the reachability observer, so onDestroy removes only what
     * was added.
     */
    private boolean addedNetworkObserver =false;

    /**
     * Blocks repeated taps from starting the register activity more than once; onResume clears it.
     */
    private boolean launchedChildIntent =false;


    /**
     * Maps each state to a resolved string key, not to display text. updateState passes the key to
     * setLocalizedHTML for the login button.
     */
    protected HashMap<PPExistingSubsStates, String> buttonTitles = new HashMap();
    protected PPExistingSubsStates state = PPExistingSubsStates.PPExistingSubsStateAuthorizing;

    //!MARK:Lifecycle
    @Override
    protected ViewGroup init(LayoutInflater inflater, ViewGroup container) {
        if (mItemId!=null) {
            String[] ids = mItemId.split(":");
            if (ids.length>1) {
                // parseInt throws NumberFormatException if the last part is not numeric. This runs
                // before the keys below are built, because indexedKey reads itemNumber.
                itemNumber =Integer.parseInt(ids[ids.length-1]);
            }
            if (Application.context()!=null) {
                // The observer is registered by the method name "updateState" as a string, so that
                // method's name must match it.
                NetworkReachability.addObserver(this,"updateState");
                addedNetworkObserver =true;
            }
        }
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedOut,indexedKey(R.string.pugpig_button_subscriberlogin));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateAuthorizing,indexedKey(R.string.pugpig_button_subscriberauthorising));
        buttonTitles.put(PPExistingSubsStates.PPExistingSubsStateLoggedIn,indexedKey(R.string.pugpig_button_subscriberlogout));
        ViewGroup inflated = (ViewGroup)inflater.inflate(R.layout.account_existing_subscribers,container,false);
        PPStringUtils.setTextView(R.string.pugpig_heading_existingsubscriber,inflated.findViewById(R.id.settings_title));
        PPTheme theme = PPTheme.currentTheme();
        int bgColor = theme.colorForKey("Settings.BackgroundColor");
        container.setBackgroundColor(bgColor);
        inflated.setBackgroundColor(bgColor);

        userID = inflated.findViewById(R.id.userID);
        userID.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_userID),"Username"));
        password =inflated.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_textfieldprototype_password),"Password"));

        userIDRow =inflated.findViewById(R.id.userIDRow);
        passwordRow =inflated.findViewById(R.id.passwordRow);


        loginButton =inflated.findViewById(R.id.loginButton);
        theme.styleButtonWithName(loginButton,"Settings.LoginButton",theme.colorForKey("PrimaryButton.BackgroundColor"));
        // The colour is read only after styleButtonWithName, so it is the themed colour, not the
        // layout default.
        loginTextColor =loginButton.getCurrentTextColor();

        errorMessage =inflated.findViewById(R.id.errorMessage);

        subsTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriber),(TextView) inflated.findViewById(R.id.settings_title));
        subsCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriber),(TextView) inflated.findViewById(R.id.subsCopy));
        subsCopy.setText(StringUtils.getLocalizedString("pugpig_copy_register", "Link your Google subscription and get access to all of our platforms"));
        theme.styleTextViewWithName(subsCopy,"Settings");

        registerCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_register),(TextView) inflated.findViewById(R.id.registerCopy));
        registerButton =inflated.findViewById(R.id.registerButton);
        registerButton.setText(StringUtils.getLocalizedString("pugpig_button_register","Link subscription"));
        theme.styleButtonWithName(registerButton,"Settings.RegisterButton",bgColor);

        helpTitle = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_heading_subscriberhelp),(TextView) inflated.findViewById(R.id.helpTitle));
        helpCopy = PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp),(TextView) inflated.findViewById(R.id.helpCopy));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoginClick();
            }
        });

        // A method reference to launchRegisterReceipt. The register button is visible only when
        // updateReceiptPostbackState finds an auth with a registration endpoint.
        registerButton.setOnClickListener(view -> launchRegisterReceipt(view));


        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);

        // The entry is looked up by itemNumber. If none is found the state stays Authorizing, so
        // updateState is not run here.
        pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

        if (pugpigAuth !=null) {
            setState(pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn : PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        // This call handles a null pugpigAuth itself, so it runs whether or not the lookup above
        // succeeded.
        updateReceiptPostbackState();

        return inflated;
    }

    private void launchRegisterReceipt(View view) {
        if (!launchedChildIntent) {
            // Passes the backend registration endpoint and the current active token to the
            // register screen.
            Intent intent = RegisterReceiptViewController.getStartIntent(getContext(), pugpigAuth.registrationEndpoint, pugpigAuth.activeToken());
            startActivity(intent);
            launchedChildIntent = true;
        }
    }


    //!MARK:Index
    // Prefers the key for this item, then the first item's key, then the plain key.
    private String indexedKey(@StringRes int key) {
        // Works with resource names, not their text. For example, when itemNumber is 1 it tries
        // "name_2", then "name_1", then "name". A candidate is accepted only if its localized text
        // is non-empty.
        String nonIndexedKey = PPStringUtils.stringName(key);
        String formatted = StringUtils.machineFormat("%s_%d",nonIndexedKey,itemNumber +1);
        CharSequence formattedString = PPStringUtils.getLocalizedCharSequence(formatted);
        if (formattedString!=null && formattedString.length()>0) {
            return formatted;
        }

        // When itemNumber is 0, the first attempt was already the _1 key, so this second attempt
        // is skipped.
        if (itemNumber != 0) {
            String formatted1 = StringUtils.machineFormat("%s_1",nonIndexedKey);
            formattedString =PPStringUtils.getLocalizedCharSequence(formatted1);
            if (formattedString!=null && formattedString.length()>0) {
                return formatted1;
            }
        }
		return nonIndexedKey;
    }

    //!MARK:Notifications

    private void authChangeNotification(Notification note) {
        // While authorising, showLoginResult decides the final state, so a notification in that
        // window must not override it.
        if (state!=PPExistingSubsStates.PPExistingSubsStateAuthorizing ) {
            setState(pugpigAuth !=null && pugpigAuth.hasValidToken() ? PPExistingSubsStates.PPExistingSubsStateLoggedIn : PPExistingSubsStates.PPExistingSubsStateLoggedOut);
            // Runs even when setState found no change, so the text and row visibility still
            // refresh after the auth data itself has changed.
            updateState();
           updateReceiptPostbackState(); //will depend on things already updated
        }
    }

    //!MARK: State Update
    protected void setState(PPExistingSubsStates newState) {
        // Only a real change triggers updateState. Callers that need a refresh without a state
        // change call updateState directly.
        if (this.state!=newState) {
            state = newState;
            updateState();
        }
    }

    /**
     * Also runs as the reachability observer callback. It reads pugpigAuth fields directly, with
     * no null check.
     */
    protected void updateState() {
            boolean isLoggedIn = state == PPExistingSubsStates.PPExistingSubsStateLoggedIn;

        // A credential row is shown only when the network is reachable, the user is not logged in,
        // and the backend defines that parameter's name.
        boolean showUserIDRow = NetworkReachability.isNetworkReachable() && !isLoggedIn && pugpigAuth.userIDParameter != null;
        boolean showPasswordRow = NetworkReachability.isNetworkReachable() && !isLoggedIn && pugpigAuth.passwordParameter != null;


        String userIDBehavior = null;
        String passwordBehavior = "P";

        // The format is "userBehaviour:passwordBehaviour". For example, "A:PC" gives user "A" and
        // password "PC". "A" alone leaves the password at "P". ":E" gives no user behaviour and
        // password "E", which is not masked. A null user behaviour leaves that field as it was.
        if (pugpigAuth.parameterFormatting != null) {
            String[] parts = pugpigAuth.parameterFormatting.split(":");
            if (parts.length > 0 && parts[0].length() > 0) {
                userIDBehavior = parts[0];
            }
            if (parts.length > 1 && parts[1].length() > 0) {
                passwordBehavior = parts[1];
            }
        }

        setBehaviourForEditText(userID, userIDBehavior);
        setBehaviourForEditText(password, passwordBehavior);

        userIDRow.setVisibility(showUserIDRow ? View.VISIBLE : View.GONE);
        passwordRow.setVisibility(showPasswordRow?  View.VISIBLE : View.GONE);

        // Row visibility and state may have changed, so the button's enabled look is checked
        // again. The Editable argument is unused, so null is acceptable.
        afterTextChanged(null);

        PPStringUtils.setLocalizedHTML(buttonTitles.get(state), (TextView) loginButton);

        if (isLoggedIn) {
            errorMessage.setText("");
            subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_loggedinsubscriber)));
            // Priority order: the backend subscription message first, then active or expired copy,
            // chosen by hasPurchasedSubscription.
            CharSequence prompt = !TextUtils.isEmpty(pugpigAuth.subscriptionMessage()) ? pugpigAuth.subscriptionMessage() :
                    pugpigAuth.hasPurchasedSubscription() ?
                            PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_loggedinsubscriber),"Your subscription is active.") :
                            PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_expiredsubscriber),"Your subscription is inactive.")
                    ;

            subsCopy.setText(prompt);

            // The copy falls back to the general help heading when no logged-in-specific heading
            // is localized.
            CharSequence helpHeaderString = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriberhelp));

            if (TextUtils.isEmpty(helpHeaderString)) {
                helpHeaderString = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp));
            }

            helpTitle.setText(helpHeaderString);

            CharSequence helpCopyString = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriberhelp));

            if (TextUtils.isEmpty(helpCopyString)) {
                helpCopyString = PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_subscriberhelp));
            }

            PPStringUtils.setLocalizedHTML(helpCopyString,helpCopy);

        } else {
            subsTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_existingsubscriber)));
            subsCopy.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_copy_existingsubscriber)));
            helpTitle.setText(PPStringUtils.getLocalizedCharSequence(indexedKey(R.string.pugpig_heading_subscriberhelp)));
            PPStringUtils.setLocalizedHTML(indexedKey(R.string.pugpig_copy_subscriberhelp),helpCopy);
        }
    }

    private void updateReceiptPostbackState() {
        // The register link needs a registration endpoint and an app store subscription. Both the
        // button and its copy are hidden otherwise.
        boolean supportedBackend = pugpigAuth!=null && pugpigAuth.registrationEndpoint!=null;
        boolean isAppStoreSubscriber = supportedBackend && PPPurchasesManager.sharedManager().isAppStoreSubscriber();
        boolean visible = supportedBackend && isAppStoreSubscriber;
        registerButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        registerCopy.setVisibility(visible ? View.VISIBLE: View.GONE);
    }

    /**
     * Reads behaviour letters in any case. P masks the field, A removes no-suggestions and
     * masking, and C and E add further input flags. Order matters: "PA" first sets 0x00080081 with
     * masking, then A clears 0x00080000, leaving 0x81 with visible text.
     */
    private void setBehaviourForEditText(EditText edit, String behaviour) {
        if (behaviour!=null && edit!=null) {
            TransformationMethod transformationMethod = null;
            int type = 0x00080001; //Text, no suggestions.
            int otherType = 0x00080081; //Password
            behaviour = behaviour.toUpperCase(Locale.getDefault());
            if (behaviour.contains("P")) {
                transformationMethod = PasswordTransformationMethod.getInstance();
                type= otherType;
            }
            if (behaviour.contains("A")) {
                type= type & ~0x00080000; //remove suggestions
                transformationMethod = null;
            }
            if (behaviour.contains("C")) {
                type= type | 0x1000;
            }
            if (behaviour.contains("E")) {
                type= type| 0x20;
            }
            edit.setInputType(type);
            edit.setTransformationMethod(transformationMethod);
            // Runs after setInputType so the field keeps the default typeface whatever input type
            // was chosen.
            edit.setTypeface(Typeface.DEFAULT); //change font

        }
    }

    //!MARK:Button callback
    protected void handleLoginClick() {
        // Hides the keyboard first, so the error message and the state change are not hidden
        // behind it.
        PPWindowUtils.hideKeyboard(getActivity());
        // Logout is synchronous here. Login completes later, in the handler passed to
        // loginWithSubscriberData.
        if (pugpigAuth.hasLoggedIn()) {
            pugpigAuth.logout();
            KGAnalyticsManager.sharedInstance().trackLogout();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }
        else
        {
            setState(PPExistingSubsStates.PPExistingSubsStateAuthorizing);
            // Must come after setState. Otherwise updateState, through afterTextChanged and
            // loginIsReady, would enable the button again during the request.
            loginButton.setEnabled(false);

            Dictionary credentials = loginCredentials(pugpigAuth);
            pugpigAuth.loginWithSubscriberData(credentials, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError error) {
                    showLoginResult(error);
                }
            });
        }
    }

    /**
     * Keys come from the backend's parameter names, so only the fields the backend defines are
     * sent. Values are the raw field text, not trimmed, and an empty field sends an empty string.
     */
    protected Dictionary loginCredentials(PPPugpigAuthorisation pugpigAuth) {
    	Dictionary result = new Dictionary();
    	boolean usingUserID = (pugpigAuth.userIDParameter !=null);
    	boolean usingPassword = (pugpigAuth.passwordParameter !=null);

    	if (usingUserID) result.setObject(userID.getText().toString(), pugpigAuth.userIDParameter);
    	if (usingPassword) result.setObject(password.getText().toString(), pugpigAuth.passwordParameter);

    	return result;
    }


    private void showLoginResult(AuthError error) {

        CharSequence errorMesage = null;

        // Error code -9 takes priority over a subscription message. A non-empty subscription
        // message takes priority over every other error code.
        if (error!=null && error.code()==-9) {
            errorMesage = PPStringUtils.getCharSequence(R.string.pugpig_error_no_internet_connection);
        } else if (pugpigAuth.subscriptionMessage()!=null && pugpigAuth.subscriptionMessage().length()>0) {
            errorMesage = pugpigAuth.subscriptionMessage();
        }

        // Codes other than -7, -2, -4 and -1 leave no message, so the error line is cleared.
        if (error!=null && errorMesage ==null) {
            if (error.code()==-7) {
                errorMesage =  PPStringUtils.getCharSequence(R.string.pugpig_autherror_signin);
            }
            else if (error.code()==-2) {
                errorMesage =  PPStringUtils.getCharSequence(R.string.pugpig_autherror_networkfailure);
            }
            else if (error.code()==-4) {
                errorMesage =  PPStringUtils.getCharSequence(R.string.pugpig_autherror_subscriptionexpired);
            }
            else if (error.code()==-1) {
                Throwable cause = error.originalError();
                if (cause!=null) {
                    errorMesage =cause.getLocalizedMessage();
                }
                // For -1, a localized cause message is placed into the detailed unknown-error
                // template. Without one, the generic unknown-error text is used.
                if (errorMesage !=null) {
                    errorMesage =PPStringUtils.processIfHTML(
                            PPStringUtils.userFormat(PPStringUtils.get(R.string.pugpig_autherror_unknown_detailed), errorMesage)
                    );
                } else {
                    errorMesage =PPStringUtils.getCharSequence(R.string.pugpig_autherror_unknown);
                }
            }
        }
        if (!TextUtils.isEmpty(errorMesage)) {
            PPStringUtils.setHTML(errorMessage, errorMesage.toString());
        } else {
            errorMessage.setText("");
        }

        // Success is decided by hasLoggedIn, not by the error. A failure that has no error is
        // tracked as AuthError(-1).
        if (pugpigAuth.hasLoggedIn()) {
            KGAnalyticsManager.sharedInstance().trackLogin();
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedIn);
        } else {
            if (error==null) error =new AuthError(-1);
            KGAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
            setState(PPExistingSubsStates.PPExistingSubsStateLoggedOut);
        }

        if (pugpigAuth.hasPurchasedSubscription()) {
            // dismissSettings is scheduled by name. The delay is 0.0 with no subscription message
            // and 1.0 when one is shown, which leaves time for it to be read.
            Dispatch.performSelectorAfterDelay(this,"dismissSettings",null,TextUtils.isEmpty(pugpigAuth.subscriptionMessage()) ? 0.0 : 1.0);
        }
    }

@Override
public void onDestroy() {
    super.onDestroy();
    // Removes the observer only if init added it; the flag is then cleared so it is not removed
    // twice.
    if (Application.context()!=null && addedNetworkObserver) {
        NetworkReachability.removeObserver(this);
        addedNetworkObserver =false;
    }
}

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen allows the register activity to be started again.
        launchedChildIntent =false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The auth-change observer is active only between onStart and onStop, and is bound by the
        // method name string "authChangeNotification".
        NotificationCenter.addObserver(this, "authChangeNotification", "KGAuthChangeNotification", null);
    }

    @Override
    public void onStop() {
        PPWindowUtils.hideKeyboard(this.getActivity());
        super.onStop();
        NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The guard covers calls made before init has set the button, and a failed auth lookup
        // that leaves pugpigAuth null.
        if (loginButton!=null && pugpigAuth!=null) {
            loginIsReady();
            if (loginButton.isEnabled()) {
                loginButton.getBackground().setColorFilter(null);
                loginButton.setTextColor(loginTextColor);
            } else {
                // A disabled button is greyed out by lightening its background with 0xff888888 and
                // using light grey text.
                loginButton.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(0xff888888, BlendModeCompat.LIGHTEN));
                loginButton.setTextColor(0xffcccccc);
            }
        }
    }

    /**
     * The result only sets the button's enabled flag; afterTextChanged applies the matching look.
     */
    protected void loginIsReady() {
        boolean ready = true;
        // A valid token (logout case) or a login provider makes the button always usable, whatever
        // is in the fields.
        if (pugpigAuth.hasValidToken() ||pugpigAuth.loginProvider!=null) {
            ready =true;
        }
        else {
            // The user ID is required only when a user ID parameter exists. The
            // password is required only when a password parameter exists.
            boolean usingUserID = (pugpigAuth.userIDParameter!=null);
            boolean usingPassword = (pugpigAuth.passwordParameter!=null);

            // For example, with a user ID parameter but no password parameter, typing "a" makes
            // the button ready.
            ready = !usingUserID || (userID!=null && userID.getText().length() > 0);
            if (usingPassword) {
                ready = ready && password!=null && password.getText().length()>0;
            }
        }
        loginButton.setEnabled(ready);
    }

    @Override
    void postStyling(ViewGroup view) {
        PPTheme theme = PPTheme.currentTheme();

        theme.styleTextViewWithName(errorMessage,"Settings.Error", 20.0f, theme.settingsBackgroundColor());

        // Views whose text ended up empty are hidden, so blank headings and copy take no space.
        subsTitle.setVisibility(TextUtils.isEmpty(subsTitle.getText()) ? View.GONE : View.VISIBLE);
        subsCopy.setVisibility(TextUtils.isEmpty(subsCopy.getText()) ? View.GONE : View.VISIBLE);
        helpTitle.setVisibility(TextUtils.isEmpty(helpTitle.getText()) ? View.GONE : View.VISIBLE);
        helpCopy.setVisibility(TextUtils.isEmpty(helpCopy.getText()) ? View.GONE : View.VISIBLE);
    }
}
