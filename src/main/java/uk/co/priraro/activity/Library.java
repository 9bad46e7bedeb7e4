/*
 * The library screen, hosting the issue covers. onCreate starts the in-app billing helper,
 * schedules one broadcast after 30 seconds and, while the phone database upgrade flag is set,
 * blocks the screen with a progress dialog. The upgrade wait ends either when the receiver gets
 * the upgrade broadcast or when a 30-second timer finishes. Both routes record verified
 * single-issue purchases and relaunch this screen at position -1. The edition download service is
 * bound in each onResume and unbound in onPause, and the binding drives the Cancel Download menu
 * item. Static flags carry the configuration-change state from onPause into onDestroy and into the
 * next instance's onResume.
 */
package uk.co.priraro.activity;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.mutualmobile.androidshared.utils.MMLogger;

import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseSubscriptionActivity;
import uk.co.priraro.activity.dialog.DialogFactory;
import uk.co.priraro.activity.fragment.IssueCovers;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.billing.IabException;
import uk.co.priraro.billing.Inventory;
import uk.co.priraro.billing.Purchase;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.service.AutoDownloadService;
import uk.co.priraro.service.EditionDownloadManager;
import uk.co.priraro.service.EditionDownloadManagerBinder;
import uk.co.priraro.util.ActionBarUtil;
import uk.co.priraro.util.MMHockeyAppHelper;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

public class Library extends BaseSubscriptionActivity{
    /**
     * The position travels as the action's suffix. For example, position 5 gives
     * "uk.co.priraro.action.POSITION_5", and getPosition turns it back into 5.
     */
    public static final String POSITION_EXTRA_ON_ACTION = "uk.co.priraro.action.POSITION_";
    /**
     * This is static, so it outlives a recreated instance. onPause sets it; onDestroy and the next
     * onResume read it, and onResume then clears it.
     */
    private static boolean isConfigurationChanged = false;
    /**
     * Holds the result of the most recent initializeIABHelper call. onDestroy disposes the helper
     * only when this is true.
     */
    private static boolean initializedIAB = false;
    private Handler autoSync = new Handler();
    private Region region;
    private MMHockeyAppHelper mHockeyAppHelper;
    private ProgressDialog progressUpgrade;
    public CountDownTimer upgradeTimer;

    private EditionDownloadManagerBinder editionServiceBinder = new EditionDownloadManagerBinder();

    /**
     * Registered only while the upgrade flag is set. It records purchases and stops the timer. It
     * relaunches only if the dialog is still showing; otherwise the screen stays as it is.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            checkForIssuePurchases();
            upgradeTimer.cancel();

            if ((progressUpgrade != null) && (progressUpgrade.isShowing())) {
                progressUpgrade.dismiss();

                Library.this.finish();
                Library.this.startActivity(createIntent(getApplicationContext(), -1));
            }
        }
    };

    /**
     * Queries the inventory synchronously without SKU details. Each purchase whose type is "inapp"
     * (ignoring case) and whose payload verifies has its SKU marked purchased with the value 1;
     * subscriptions are skipped. Errors are only logged, so callers go on to relaunch regardless.
     */
    private void checkForIssuePurchases(){
        try {
            Inventory inv = ((SubscriberManager)this.getApplicationContext()).getIabHelper().queryInventory(false, null);

            List<Purchase> list = inv.getAllPurchases();

            for (int i = 0; i < list.size(); i++) {
                Purchase purchase = list.get(i);

                if (purchase.getItemType().equalsIgnoreCase("inapp") && ((SubscriberManager)this.getApplicationContext()).verifyDeveloperPayload(purchase, true)) {
                    // issue purchased
                    MMLogger.logInfo("Item Sku", purchase.getSku());
                    EditionDownloadManager.setIssueAsPurchased(this.getApplicationContext(), purchase.getSku(), 1);
                }
            }
        }
        catch (IabException e) {
            MMLogger.logError(AutoDownloadService.class.getSimpleName(), "Inventory Restore error", e);
        }
        catch (Exception e) {
            MMLogger.logError(AutoDownloadService.class.getSimpleName(), "Inventory Restore error", e);
        }
    }

    private void configureAndStartUpgradeTimer(){
        // Runs 30 000 ms with 1 000 ms ticks, and only onFinish does work. Clearing the flag first
        // means the relaunched instance shows no dialog.
        upgradeTimer = new CountDownTimer(30 * 1000, 1000){
            @Override
            public void onFinish(){
                PreferenceUtil.setPhoneDBUpgradeProcess(getApplicationContext(), false);
                checkForIssuePurchases();
                Library.this.finish();
                Library.this.startActivity(createIntent(getApplicationContext(), -1));
            }

            @Override
            public void onTick(long millisUntilFinished){
            }
        };

        upgradeTimer.start();
    }

    public static Intent createIntent(){
        // This is an implicit view intent on the edition URI; CLEAR_TOP removes activities stacked
        // above the target.
        Intent library = new Intent(Intent.ACTION_VIEW, Economist.Edition.URI);
        library.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return library;
    }

    public static Intent createIntent(Context c, int position){
        Intent library = new Intent(c, Library.class);
        library.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // For example, position -1 gives the suffix "-1", which getPosition parses back to -1,
        // meaning no position.
        library.setAction(POSITION_EXTRA_ON_ACTION + position);
        return library;
    }

    /**
     * Returns defaultPoisiton when the intent is null, when its action is null (the exception is
     * caught) or when the rest of the action isn't an integer. For example,
     * "android.intent.action.VIEW" has no prefix to remove, fails to parse, and yields the
     * default.
     */
    public static final int getPosition(Intent intent, int defaultPoisiton){
        if (intent != null) {
            try {
                defaultPoisiton = Integer.valueOf(intent.getAction().replace(POSITION_EXTRA_ON_ACTION, ""));
            }
            catch (Throwable throwable) {
            }
        }

        return defaultPoisiton;
    }

    @Override
    public void onCreate(Bundle icicle){
        super.onCreate(icicle);
        setContentView(R.layout.activity_library);
        setupTheActionBar();

        // A snapshot taken here is compared with the current region in each onResume.
        region = PreferenceUtil.getRegion(this);

        initializedIAB = ((SubscriberManager)getApplicationContext()).initializeIABHelper();

        // Fires once, 30 000 ms after creation.
        autoSync.postDelayed(new Runnable(){
            public void run(){
                sendBroadcast(new Intent("uk.co.priraro.actions.ALARM_RECEIVER"));
            }
        }, 30000);

        // Phone database upgrade in progress: block with a progress dialog until it finishes.
        if (PreferenceUtil.isPhoneDBUpgradeProcess(getApplicationContext())) {
            progressUpgrade = new ProgressDialog(this);
            progressUpgrade.setIndeterminate(true);
            // The user can't dismiss it. Only the receiver, the timer or the upgrade-off branch in
            // onResume closes it.
            progressUpgrade.setCancelable(false);
            progressUpgrade.setMessage(getApplicationContext().getText(R.string.updating_db));
            progressUpgrade.show();

            // The timer is the fallback for when no finish broadcast arrives within 30 seconds.
            configureAndStartUpgradeTimer();
        }

        mHockeyAppHelper = new MMHockeyAppHelper(this);
        mHockeyAppHelper.checkForCrashes();
    }

    private void setupTheActionBar(){
        final ActionBar actionBar = getActionBar();
        ActionBarUtil.setupCustomTitle(this);
        actionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu){
        //Show the 'Cancel Download' item depending upon whether a download is on-going.
        if (menu != null) {
            // Visibility is recomputed each time the menu opens, from the binder's current
            // download state.
            if (editionServiceBinder.isDownloading()) {
                MenuItem item = menu.findItem(R.id.menu_action_cancel_download);
                if (item != null) {
                    item.setVisible(true);
                }
            }
            else {
                MenuItem item = menu.findItem(R.id.menu_action_cancel_download);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }

        return super.onMenuOpened(featureId, menu);
    }

    protected Dialog onCreateDialog(int id){
        // DialogFactory returns null for ids it doesn't know, so those go to the superclass.
        Dialog dialog = DialogFactory.getPurchaseDialog(id, this);

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    public void onLowMemory(){
        Toast.makeText(this, getString(R.string.text_low_memory_warning), Toast.LENGTH_SHORT).show();
        finish();

        super.onLowMemory();
    }

    public boolean onOptionsItemSelected(MenuItem item){
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.menu_action_cancel_download:
                // The item is handled here and reported as handled; every other item is delegated.
                editionServiceBinder.cancelDownload();
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    protected void onResume(){
        super.onResume();

        // If the region changed since onCreate, the screen relaunches through the implicit intent
        // and skips analytics. The rest of onResume still runs, so binding and registration happen
        // and onPause undoes them.
        if (!region.equals(PreferenceUtil.getRegion(this))) {
            startActivity(createIntent());
            finish();
        }
        else if (!isConfigurationChanged) {
            Analytics.track().eventViewLibrary(this);
        }

        // Once the flag is off, the upgrade UI is torn down and the receiver is nulled. onPause
        // then skips unregistering, and this instance never registers it again.
        if ((receiver != null) && (PreferenceUtil.isPhoneDBUpgradeProcess(getApplicationContext()))) {
            IntentFilter filter = new IntentFilter("uk.co.priraro.FileDownloadReceiver.PhoneDBUpgradeService");
            registerReceiver(receiver, filter);
        }
        else {
            if ((progressUpgrade != null) && (progressUpgrade.isShowing())) {
                progressUpgrade.dismiss();
            }

            if (upgradeTimer != null) {
                upgradeTimer.cancel();
            }

            receiver = null;
        }

        // Cleared here so that only the first resume after a configuration change skips the
        // library-view event.
        isConfigurationChanged = false;

        editionServiceBinder.initAndBind(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        // A position of -1, or an action without a parsable suffix, leaves the covers as they are.
        int position = getPosition(intent, -1);
        IssueCovers covers = (IssueCovers)getSupportFragmentManager().findFragmentById(R.id.issue_cover);

        if ((covers != null) && (position != -1)) {
            covers.refreshCoversToUpdatedPosotion(position);
        }
    }

    protected void onPause(){
        // Unbinding here pairs with the initAndBind in each onResume.
        editionServiceBinder.unbind(this);

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        // Records whether this pause is part of a recreation, for onDestroy and the next onResume.
        isConfigurationChanged = isChangingConfigurations();

        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // The billing helper consumes the purchase result, including request 1001 from
        // buySingleIssue; anything it declines goes to the superclass.
        if (!((SubscriberManager)getApplication()).getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy(){
        // The helper is kept when the activity is only being recreated.
        if (initializedIAB && !isConfigurationChanged) {
            ((SubscriberManager)getApplicationContext()).disposeIabHelper();
        }

        if (upgradeTimer != null) {
            upgradeTimer.cancel();
            upgradeTimer = null;
        }

        super.onDestroy();
    }

    public void buySingleIssue(long editionId){
        SubscriberManager application = (SubscriberManager)getApplication();

        // When billing is unsupported, the user only sees a toast.
        if (application.isBillingSupported()) {

            Analytics.track().eventSingleIssueStart(getApplicationContext(), Query.getIssueDateFromIssueId(getContentResolver(), editionId));

            String productId = Query.getProductId(getContentResolver(), editionId);

            // The last argument is the developer payload, later checked by verifyDeveloperPayload
            // in checkForIssuePurchases.
            application.getIabHelper().launchPurchaseFlow(this, productId, 1001, application.mPurchaseFinishedListener,
                    "uk.co.priraro.editionpurchased");
        }
        else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.billing_not_supported_message), Toast.LENGTH_LONG).show();
        }
    }

    public void subscribe(long issueId, String region){
        // Converts the issue id into its issue date, which both the subscription flow and the
        // analytics event use.
        String subscriptionIssueDate = Query.getIssueDateFromIssueId(getContentResolver(), issueId);
        startSubscriptionFlow(subscriptionIssueDate);
        Analytics.track().eventSubscribeBtn(this, subscriptionIssueDate);
    }
}
