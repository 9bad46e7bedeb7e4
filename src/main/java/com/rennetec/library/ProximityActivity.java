/*
 * Reacts to intents sent to this activity by the proximity SDK and turns each one into a single
 * piece of work, usually closing the activity once that work is done. onCreate prepares one
 * WebView and the application context, and onResume takes the current intent once, clears it, and
 * branches on its action string. Those branches apply configuration, read NFC tags and look them
 * up, start or cancel scans, replay mapped events, report beacon, geofence, Wi-Fi or tag events,
 * or ask for location permission. Reported events go through reportEvent to onScanRequested, which
 * runs a background ScanTask. Actions go to processAction, which opens another app, shows a web
 * page, joins a Wi-Fi network, downloads a vCard or hands off to a custom activity or local
 * broadcast. Network and lookup work runs in AsyncTasks, whose onPostExecute runs back on the main
 * thread and may finish the activity.
 */
package com.rennetec.library;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProximityActivity extends Activity implements ProximityListener {


    /**
     * Holds the application context, not the activity, and is assigned in onCreate before onResume
     * runs. Background tasks, stores and trackers all take this value.
     */
    protected Context context;
    /**
     * Created once per activity instance in onCreate from the application context.
     */
    public ProximityStore store;
    /**
     * The single WebView made in onCreate. Only the web page and inline HTML actions set it as the
     * content view, and the back key reads its history.
     */
    private WebView webView;
    /**
     * Second record of the first NDEF message. It is assigned only when the tag carries more than
     * one record and otherwise keeps its earlier value. TagLookupTask checks it before
     * dispatching.
     */
    private NdefRecord nfcRecord;
    /**
     * Hardware id of the last NDEF-discovered tag. Its first seven bytes build the salt for the
     * payload decryption in TagLookupTask.
     */
    private byte[] nfcTagId;
    /**
     * Filled only by the Wi-Fi action, and only when all three Wi-Fi and location permissions are
     * granted. While it is null that action skips straight to finish().
     */
    private WifiManager wifiManager;
    /**
     * Cleared when the inline HTML page navigates to another URL inside the WebView. After that
     * the back key finishes the activity instead of stepping back through history.
     */
    private boolean backAllowed = true;

    /**
     * Checks whether the social app's package is installed. If so, it wraps the web URL in that
     * app's deep link so the page opens inside the app. A NameNotFoundException falls back to the
     * plain URL. Both outcomes return an ACTION_VIEW intent; the caller still has to start it.
     */
    public static Intent buildFacebookIntent(PackageManager pm, String url)
    {
        Uri uri;

        try
        {
            // Used only as an existence check; the returned PackageInfo is discarded.
            pm.getPackageInfo("com.facebook.katana", 0);

            // Facebook is installed on the users device, we can construct the intent
            uri = Uri.parse("fb://facewebmodal/f?href=" + url);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Not installed: the browser or any other handler for the web URL gets it.
            uri = Uri.parse(url);
        }

        return new Intent(Intent.ACTION_VIEW, uri);
    }
    @NonNull
    private TagLookupTask createScanTask(Context context, boolean finishWhenDone) {
        return new TagLookupTask(context,finishWhenDone);
    }

    // Reports a proximity event in the background
    private class ScanTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The fields keep onScanRequested's arguments in a different order: level holds the entity
         * id, code the message, mode the event type and kind the trigger kind.
         */
        private int level;
        private String code;
        private int kind;
        private int mode;

        ScanTask(int mode,int kind, int level, String code) {
            super();
            this.code = code;
            this.mode = mode;
            this.kind = kind;
            this.level = level;
        }

        /**
         * Runs off the main thread with a new InstallTracker each time. trackEvent's boolean
         * becomes the task result, and onPostExecute only passes it to super.
         */
        protected Boolean doInBackground(Void... params) {
            InstallTracker installTracker = new InstallTracker(context);
            return installTracker.trackEvent(mode, kind, level, code);

        }

        protected void onPostExecute(Boolean nothing) {
            super.onPostExecute(nothing);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Maps the entity type and its state to a numeric trigger kind. A beacon uses a fixed table:
     * 1→10, 4→11, 2→12, 3→13, and any other state leaves 0. A geofence adds 19, so state 2 gives
     * 21. A Wi-Fi network adds 29, so state 1 gives 30. Any other entity type keeps 0. A null
     * entity fails every instanceof check and then throws at getId(). When called from onResume,
     * that exception lands in onResume's catch.
     */
    private void reportEvent(ProximityEntity entity, String message, int state, int event) {
        int kind = 0;
        if (entity instanceof BeaconObject) {
            if (state == 1) kind = 10;
            if (state == 4) kind = 11;
            if (state == 2) kind = 12;
            if (state == 3) kind = 13;
        } else if (entity instanceof Geofence) {
            kind = 19 + state;

        } else if (entity instanceof WifiNetwork) {
            kind = 29 + state;
        }

        // Passes the entity id first, which ScanTask stores as level, together with the computed
        // kind and the event code.
        onScanRequested(entity.getId(), message, kind, event);
    }
    /**
     * Applies the given configuration values to the runtime config and stores them.
     *
     * @param values - Map of configuration keys and values
     */
    private void applyConfig(HashMap<String, String> values) {

        // Writes into the process-wide config singleton, so the values take effect for all later
        // reads of ProximityConfig.
        ProximityConfig runtimeValues = ProximityConfig.getInstance();

        // Keys the switch does not list are skipped here, but they are still saved below with the
        // rest of the map.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();

            switch (name) {
                case "DEBUG_LEVEL": {
                    // A non-numeric value throws NumberFormatException, which leaves applyConfig
                    // before anything is saved. onResume's catch then finishes the activity.
                    runtimeValues.setDebugLevel(Long.parseLong(value));
                    break;
                }
                case "API_SECRET": {
                    runtimeValues.setApiSecret(value);
                    break;
                }
                case "API_KEY": {
                    runtimeValues.setApiKey(value);
                    break;
                }
                case "DEBUG_LOG": {
                    // parseBoolean gives true only for "true" in any letter case; null or any
                    // other text gives false.
                    boolean debugLog = Boolean.parseBoolean((String) value);
                    runtimeValues.setDebugLog(debugLog);
                    break;
                }
                case "APPLICATION_ID": {
                    runtimeValues.setApplicationId(value);
                    break;
                }
            }
        }

        // Saves the whole map, then reloads it from storage instead of passing the map on
        // directly. ConfigManager therefore sees whatever ConfigStore holds after the save.
        ConfigStore.saveConfig(context, values);
        ConfigManager configManager = ConfigManager.getInstance();
        configManager.update(ConfigStore.loadConfig(context));

    }

    /**
     * Looks up a tag code on a background thread, then on the main thread dispatches the found
     * ServerTag through TagLookup. It closes the activity when nothing is found, or after dispatch
     * when finishWhenDone is set.
     */
    protected class TagLookupTask extends AsyncTask<String, Void, ServerTag> {

        /**
         * True when the caller wants the activity closed right after dispatch. The NFC path passes
         * false; mapped events pass true.
         */
        private final boolean finishWhenDone;
        /**
         * Created in onPreExecute on the main thread, which always runs before doInBackground
         * reads it.
         */
        TagLookup lookup;
        Context context;
        private String tagCode = null;

        public TagLookupTask(Context context,boolean finishWhenDone) {
            super();
            this.context = context;
            this.finishWhenDone = finishWhenDone;

        }

        /**
         * Only the first parameter is used as the code. A null result from find means no tag was
         * found and is handled in onPostExecute.
         */
        protected ServerTag doInBackground(String... params) {
            tagCode = params[0];
            return lookup.find(tagCode);

        }

        protected void onPostExecute(ServerTag serverTag) {
            // Nothing found closes the activity whatever finishWhenDone says.
            if (serverTag != null) {
                // The payload check runs only when the tag had a second NDEF record that is a URI
                // record and payload encryption is on. Either way the tag is dispatched.
                if (nfcRecord != null && NdefUriReader.isUriRecord(nfcRecord)) {
                    if (ProximityConfig.payloadEncryptionEnabled) {
                        try {
                            String payload = NdefUriReader.read(nfcRecord).getUriString();

                            // An 8-byte salt built from tag id bytes 0 to 6, followed by byte 0
                            // again. A tag id shorter than seven bytes throws
                            // ArrayIndexOutOfBoundsException, which the catch below absorbs.
                            byte[] salt = new byte[]{nfcTagId[0], nfcTagId[1], nfcTagId[2], nfcTagId[3],
                                    nfcTagId[4], nfcTagId[5], nfcTagId[6], nfcTagId[0]};

                            PayloadDecryptor decryptor = new PayloadDecryptor(salt, ProximityConfig.payloadKey);


                            // The decrypted text is only logged. Dispatch below does not depend on
                            // whether decryption succeeded.
                            String validUntil = decryptor.decrypt(payload);

                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "Decrypted Payload: " + validUntil);
                            }
                        } catch (Exception e) {
                            // Any decrypt failure is logged only when debug logging is on, and the
                            // flow continues to dispatch.
                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "onPostExecute Decrypt payload: " + e.getMessage());
                            }
                        }
                    }
                    // Each dispatch gets a fresh random UUID string as its key, together with this
                    // activity and finishWhenDone.
                    UUID uniqueKey = UUID.randomUUID();
                    lookup.dispatch(serverTag, ProximityActivity.this, uniqueKey.toString(), finishWhenDone);
                    // Closes the activity only when the caller asked for it. With false the
                    // activity stays open for whatever the dispatched action shows.
                    if (finishWhenDone) ProximityActivity.this.finish();
                } else {
                    UUID uniqueKey = UUID.randomUUID();
                    // Same dispatch as above for tags without a usable second URI record.
                    lookup.dispatch(serverTag, ProximityActivity.this, uniqueKey.toString(), finishWhenDone);
                    if (finishWhenDone) ProximityActivity.this.finish();
                }
            } else {
                ProximityActivity.this.finish();
            }

            // The base AsyncTask.onPostExecute does nothing, so its position after finish() has no
            // effect.
            super.onPostExecute(serverTag);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built here rather than in the constructor so it is created on the main thread, just
            // before the background lookup starts.
            lookup = new TagLookup(context, new InstallTracker(ProximityActivity.this.context));
        }
    }

    @Override
    public void onScanRequested(int id, String message, int triggerKind, int eventType) {
        ScanTask scanTask = new ScanTask(eventType, triggerKind, id, message);
        scanTask.execute();
    }

    /**
     * code is the tag code passed to TagLookup.find. finishWhenDone decides whether a successful
     * dispatch also closes the activity.
     */
    protected void startScan(Context context, boolean finishWhenDone, String code) {
        createScanTask(context, finishWhenDone).execute(code);
    }

    /**
     * Handles action type 126. It fetches the real action from the action's "url" parameter in the
     * background, then runs it through processAction with the original entity state (key) and
     * entity (value). A null fetch result starts nothing and does not finish the activity here. A
     * fetched action that is itself type 126 starts another fetch.
     */
    protected void fetchAndProcess(final ProximityAction action, final String key, final Serializable value) {
        new AsyncTask<ProximityAction, Void, ProximityAction>() {

            protected ProximityAction doInBackground(ProximityAction... actions) {
                // Only actions[0] is read; the second element passed to execute is ignored.
                String url = actions[0].getParam("url");
                InstallTracker installTracker = new InstallTracker(context);
                return installTracker.fetchAction(url);
            }

            protected void onPostExecute(ProximityAction foundAction) {
                // The base implementation does nothing, so passing the original action instead of
                // the fetched one does not matter here.
                super.onPostExecute(action);
                if (foundAction != null) processAction(key, value, foundAction);
            }

        }.execute(action, null);

    }

    /**
     * Replays the stored mapping for one event id. If the runtime config is empty, the stored
     * config is loaded into ConfigManager first, so lookups have their settings. Type 1 starts a
     * tag lookup that closes the activity after dispatch, type 2 cancels the scan for that tag,
     * and other types are ignored. onResume calls finish() right after this returns, while any
     * started lookup keeps running.
     */
    protected void processMappedEvent(String eventId) {
        if (ProximityConfig.runtimeConfig.isEmpty()) {
            HashMap<String, String> config = ConfigStore.loadConfig(context);
            // A null stored config leaves ConfigManager as it is.
            if (config != null) ConfigManager.getInstance().update(config);
        }
        MappedEventStore mappedEvents = MappedEventStore.getInstance(context);
        ArrayList<MappedEvent> mappedEventList = mappedEvents.getMappedEvents(context, eventId);

        if (mappedEventList.size() > 0) {
            for (int i = 0; i < mappedEventList.size(); i++) {
                MappedEvent event = mappedEventList.get(i);
                // The tag code is read from each event's "tag_id" extra. Every type 1 event starts
                // its own lookup.
                String tagCode = event.getExtra(context, "tag_id");
                switch (event.getType()) {
                    case 1: // scan request
                        if (ProximityConfig.debugLog)
                            ProximityLog.debug(context, "ProximitySDK", "processMappedEvent: " + eventId + " processing event for tag: " + tagCode);
                        startScan(context, true, tagCode);
                        break;
                    case 2: // cancel request
                        if (ProximityConfig.debugLog)
                            ProximityLog.debug(context, "ProximitySDK", "processMappedEvent: " + eventId + " cancelling for tag: " + tagCode);
                        ScanManager.getInstance(context).cancelScan(context, tagCode);
                        break;
                }

            }


        } else {
            // Logged through ProximityLog without the debugLog check used on the other messages.
            ProximityLog.debug(context, "ProximitySDK", "processMappedEvent: nothing to process for event " + eventId);
        }

    }

    /**
     * Runs one action for the entity that triggered it. entityState is the entity state as text,
     * and objectAction is the entity, whose type decides labels, ids and extras. Most cases start
     * another activity and then finish(). The vCard case finishes when its download task ends, the
     * fetch case finishes through the nested call, the app link case does not call finish(), and
     * unknown types do nothing. If no app handles a started intent, startActivity throws
     * ActivityNotFoundException. When called from onResume, that exception is caught there and the
     * activity finishes.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void processAction(String entityState, Object objectAction, ProximityAction action) {
        // Executes the given action for the entity that triggered it

        if (ProximityConfig.debugLog) Log.d("ProximitySDK", "processAction: type: " +  action.getType());

        switch (action.getType()) {
            case 10: { // Facebook profile
                // The profile URL is built from the action's "id" parameter and opened in the app
                // or browser by buildFacebookIntent.
                Intent intent = buildFacebookIntent(context.getPackageManager(), "https://www.facebook.com/" + action.getParam("id"));
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: id: " + action.getParam("id")  );
                }
                startActivity(intent);
                // Closes straight after the hand-off so this activity does not stay behind the
                // opened app. The same pattern is used in the cases below.
                finish();
                break;


            }

            // Types 0 and 12 both show a URL in the WebView.
            case 0:
            case 12: { // web page
                // Show the url in the web view
                String url = action.getParam("url");
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: url: " + url);
                }
                // A missing "includeSWInfo" parameter parses to false, so no script is injected.
                final boolean sendInfo = Boolean.parseBoolean(action.getParam("includeSWInfo"));
                // A URL that fails validation closes the activity without showing anything.
                if (UrlValidator.isValid(url)) {
                    // Only here and in the HTML case does the activity show content of its own.
                    setContentView(webView);


                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // evaluateJavascript exists from API 19. The script from
                            // javascript.getScript() runs after every page finishes loading,
                            // including pages the user navigates to.
                            if (sendInfo && Build.VERSION.SDK_INT >= 19) {
                                javascript j = new javascript(context);

                                view.evaluateJavascript(j.getScript(), null);
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.startsWith(ProximityConfig.appScheme+"://close")) {

                                finish();
                                return true;
                            }

                            return false;
                        }
                    });
                    // JavaScript is enabled before the first load so the page's scripts run.
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.loadUrl(url);
                } else {
                    finish();
                }
                break;

            }
            case 14: { // YouTube video
                // The video id is used first in the app scheme and, on fallback, in the web watch
                // URL.
                String id = action.getParam("id");
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: id: " + action.getParam("id"));
                }
                try {
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("vnd.youtube:" + id)));
                } catch (ActivityNotFoundException e) {
                    // Runs only when no app handles the app scheme. This second startActivity is
                    // not guarded.
                    startActivity(
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://www.youtube.com/watch?v="
                                            + id)));
                }
                finish();
                break;
            }
            case 11: { // Foursquare venue
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: venue: " +action.getParam("venue") );
                }
                // The venue id comes from the "venue" parameter; a missing value puts "null" into
                // the path.
                Intent foursquareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.foursquare.com/venue/" + action.getParam("venue")));
                startActivity(foursquareIntent);
                finish();
                break;
            }
            case 13: { // Twitter user
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: name: " + action.getParam("name"));
                }
                try {
                    // NO_HISTORY keeps the opened activity out of the back stack once the user
                    // leaves it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name="+action.getParam("name")));

                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure to open the app link, not only ActivityNotFoundException, falls
                    // back to the web profile page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/#!/"+action.getParam("name"))));
                }
                finish();
                break;
            }
            case 5: { // e-mail
                String to = action.getParam("to");
                String cc = action.getParam("cc");
                String subject = action.getParam("subject");
                String message = action.getParam("message");
                // to and cc are defaulted to empty strings so the array extras never hold null;
                // subject and message can still be null.
                if (cc == null) {
                    cc = "";
                }
                if (to == null) {
                    to = "";
                }
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: to: " + action.getParam("to") );
                }
                // ACTION_SEND with this MIME type lets any app that handles the type, typically a
                // mail client, pick up the message.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("vnd.android.cursor.item/email");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
                emailIntent.putExtra(Intent.EXTRA_CC, new String[]{cc});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(emailIntent);
                finish();
                break;

            }
            case 3: { // SMS
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: number: " + action.getParam("number"));
                }
                // The "number" parameter becomes the sms: URI, and the "subject" parameter becomes
                // the message body extra.
                smsIntent.setData(Uri.parse("sms:" + action.getParam("number")));
                smsIntent.putExtra("sms_body", action.getParam("subject"));
                startActivity(smsIntent);
                finish();
                break;
            }
            case 2: { // phone call
                // ACTION_DIAL only opens the dialer with the number filled in. It places no call
                // and needs no call permission.
                Intent dial = new Intent(Intent.ACTION_DIAL);
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: number: " + action.getParam("number") );
                }
                dial.setData(Uri.parse("tel:" + action.getParam("number")));
                startActivity(dial);
                finish();
                break;
            }
            case 1: { // NDEF uri
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: uri: " + action.getParam("uri") );
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens whatever app handles the "uri" parameter.
                intent.setData(Uri.parse(action.getParam("uri")));
                startActivity(intent);
                finish();
                break;
            }
            // If the "android" parameter names this app, a local broadcast with the state and
            // action goes to this app's own receivers. Otherwise the store listing of that package
            // opens, with a referrer of entity kind and id; a beacon with id 42 gives "beacon_42",
            // and an unrecognized entity gives "unknown_unknown". A missing parameter throws at
            // equals. This case does not call finish().
            case 9: { // app link
                String pname = action.getParam("android");
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: name: " + action.getParam("android"));


                }
                if (pname.equals(getPackageName())) {

                        // Launching our own app
                        Intent intent = new Intent("application-launch-action");
                        intent.putExtra("state", entityState);
                        intent.putExtra("action", action);
                        // Only receivers registered with LocalBroadcastManager in this process get
                        // the broadcast.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                } else {
                    String kind = "unknown";
                    String id = "unknown";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    if (objectAction instanceof BeaconObject) {
                        kind = "beacon";
                        id =  String.valueOf(((BeaconObject) objectAction).getId());
                    } else if (objectAction instanceof Geofence) {
                        kind = "geofence";
                        id =  String.valueOf(((Geofence) objectAction).getId());
                    } else if (objectAction instanceof ServerTag) {
                        kind = "tag";
                        id =  String.valueOf(((ServerTag) objectAction).getTagId());
                    } else if (objectAction instanceof WifiNetwork) {
                        kind = "wifi";
                        id =  String.valueOf(((WifiNetwork) objectAction).getId());
                    }
                    intent.setData(Uri.parse("market://details?id=" + pname + "&referrer="+kind+"_" + id));
                    startActivity(intent);
                }

                break;
            }
            case 6: { // vCard
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: contact_id: " +  action.getParam("contact_id") );
                }
                // The download task calls finish() itself once it completes, whether or not the
                // download worked.
                new VCardDownloadTask().execute(
                        action.getParam("contact_id")
                );
                break;
            }

            case 8: { // Wi-Fi connect
                // The manager is fetched only when all three permissions are granted. Because it
                // is a field, once set on this activity it stays set for later Wi-Fi actions.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(context, Manifest.permission.CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

                    wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                }
                if (wifiManager != null) {
                    String networkSSID = action.getParam("ssid");
                    String networkPass = action.getParam("password");
                    String encryption = action.getParam("security");
                    if (ProximityConfig.debugLog) {
                        Log.d("ProximitySDK", "processAction: ssid: " + action.getParam("ssid"));
                    }
                    boolean addedNetwork = false;
                    // getConfiguredNetworks can return null, so the loop runs only when a list
                    // came back.
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null) for ( WifiConfiguration i : configuredNetworks ) {
                        // Saved configurations keep the SSID in double quotes, so a network called
                        // Cafe is compared as "Cafe" with quotes. A match has its pre-shared key
                        // replaced and is updated in place instead of being added again.
                        if ( ("\"" + networkSSID + "\"").equals(i.SSID )) {
                            i.SSID = "\"" + networkSSID + "\"";
                            i.preSharedKey = "\"" + networkPass + "\"";
                            wifiManager.updateNetwork(i);
                            addedNetwork = true;
                        }
                    }

                    // No saved network matched, so a new configuration is built.
                    if ( addedNetwork == false ) {
                        WifiConfiguration otherWifi = new WifiConfiguration();

                        otherWifi.SSID = networkSSID;
                        // This local shadows the field for the rest of the block.
                        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

                        WifiConfiguration conf = new WifiConfiguration();

                        conf.SSID = "\"" + networkSSID + "\"";
                        // Marked hidden so the system also probes for the network when it does not
                        // broadcast its SSID.
                        conf.hiddenSSID = true;
                        String networkPassword = "\"" + networkPass + "\"";

                        // A non-empty "security" value whose integer is not 0 selects the first
                        // branch with WEP key slots. Null, empty or "0" selects the WPA-PSK
                        // branch. Non-numeric text throws NumberFormatException.
                        if (encryption != null && !encryption.equals("") && Integer.valueOf(encryption) != 0) {
                            conf.status = WifiConfiguration.Status.DISABLED;
                            conf.priority = 40;

                            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                            conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                            conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                            // The quoted password goes into key slot 0, and wepTxKeyIndex 0
                            // selects that slot.
                            conf.wepKeys[0] = networkPassword;
                            conf.wepTxKeyIndex = 0;


                            WifiManager wifiManager1 = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                            // Wi-Fi is switched on before the network is added and enabled.
                            wifiManager1.setWifiEnabled(true);


                            // addNetwork returns the new network id, or -1 on failure. The log
                            // below records the value either way.
                            int netId = wifiManager.addNetwork(conf);

                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "add Network returned " + netId);
                            }
                            // Persists the configured networks; the WPA-PSK branch adds and
                            // enables without this call.
                            boolean result = wifiManager.saveConfiguration();
                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "saveConfiguration returned " + result);
                            }
                            // true for the second argument asks the system to disable other
                            // networks so this one is tried.
                            boolean test = wifiManager.enableNetwork(netId, true);
                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "enableNetwork returned " + test);
                            }

                        } else {
                            // The quoted password goes into preSharedKey for WPA-PSK with TKIP or
                            // CCMP ciphers.
                            conf.preSharedKey = networkPassword;
                            conf.status = WifiConfiguration.Status.ENABLED;

                            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                            conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                            conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                            conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);


                            int netId = wifiManager.addNetwork(conf);
                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "add Network returned " + netId);
                            }
                            boolean test = wifiManager.enableNetwork(netId, true);
                            if (ProximityConfig.debugLog) {
                                Log.d("ProximitySDK", "enableNetwork returned " + test);
                            }
                        }
                    }
                }
                // Closes whether or not the Wi-Fi steps ran or worked.
                finish();
            }
            break;

            case 126: { // fetch the action from its url
                // The entity is cast to Serializable for the fetch; the entities from onResume
                // come from getSerializableExtra.
                fetchAndProcess(action,entityState,(Serializable)objectAction);
                break;
            }
            // Tries to load the configured activity class by name. An empty name, or a class that
            // cannot be found, sends a local broadcast instead.
            case 127: { // custom action
                // check if custom action set
                Intent customIntent;
                Class viewClass = null;

                if (!ProximityConfig.customActivityClassName.equals("")) {
                    try {
                        viewClass = Class.forName(ProximityConfig.customActivityClassName);
                    } catch (ClassNotFoundException e) {
                        if (ProximityConfig.debugLog) {
                            Log.e("ProximitySDK", "custom action target activity: " + e.getMessage());
                        }
                        viewClass = null;
                    }
                }
                // With a target class, an explicit intent is started for each known entity type.
                // The entity's extras are copied in first and then "state" and "action" are put,
                // so an entity extra named "state" or "action" is overwritten. An entity of any
                // other type starts nothing, but the activity still finishes.
                if (viewClass != null) {
                    if (objectAction instanceof BeaconObject) {
                        BeaconObject beacon = (BeaconObject)objectAction;
                        customIntent = new Intent(getApplicationContext(), viewClass);
                        // NO_HISTORY keeps the custom activity out of the back stack once the user
                        // leaves it.
                        customIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        customIntent.setAction("custom-proximity-action");
                        // object_type tells the receiver which entity kind the extras came from:
                        // "beacon", "tag", "fence" or "wifi".
                        customIntent.putExtra("object_type", "beacon");
                        ArrayList<KeyValue> extras = beacon.getExtras();
                        for (KeyValue extra : extras) {
                            customIntent.putExtra(extra.getKey(), extra.getValue());
                        }
                        customIntent.putExtra("state", entityState);
                        customIntent.putExtra("action", action);
                        startActivity(customIntent);
                    } else if (objectAction instanceof ServerTag) {
                        ServerTag tag = (ServerTag)objectAction;
                        customIntent = new Intent(getApplicationContext(), viewClass);
                        customIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        customIntent.setAction("custom-proximity-action");
                        customIntent.putExtra("object_type", "tag");
                        ArrayList<KeyValue> extras = tag.getExtras();
                        for (KeyValue extra : extras) {
                            customIntent.putExtra(extra.getKey(), extra.getValue());
                        }
                        customIntent.putExtra("state", entityState);
                        customIntent.putExtra("action", action);
                        startActivity(customIntent);
                    } else if (objectAction instanceof Geofence) {
                        Geofence fence = (Geofence)objectAction;
                        customIntent = new Intent(getApplicationContext(), viewClass);
                        customIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        customIntent.setAction("custom-proximity-action");
                        customIntent.putExtra("object_type", "fence");
                        ArrayList<KeyValue> extras = fence.getExtras();
                        for (KeyValue extra : extras) {
                            customIntent.putExtra(extra.getKey(), extra.getValue());
                        }
                        customIntent.putExtra("state", entityState);
                        customIntent.putExtra("action", action);
                        startActivity(customIntent);
                    } else if (objectAction instanceof WifiNetwork) {
                        WifiNetwork wifi = (WifiNetwork)objectAction;
                        customIntent = new Intent(getApplicationContext(), viewClass);
                        customIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        customIntent.setAction("custom-proximity-action");
                        customIntent.putExtra("object_type", "wifi");

                        ArrayList<KeyValue> extras = wifi.getExtras();
                        for (KeyValue extra : extras) {
                            customIntent.putExtra(extra.getKey(), extra.getValue());
                        }
                        customIntent.putExtra("state", entityState);
                        customIntent.putExtra("action", action);
                        startActivity(customIntent);

                    }
                    finish();
                } else {
                    // Without a target class, the same extras and labels go out as a local
                    // broadcast with action "custom-proximity-action", received only by in-process
                    // receivers.
                    if (objectAction instanceof BeaconObject) {
                        BeaconObject beacon = (BeaconObject) objectAction;
                        Intent intent = new Intent("custom-proximity-action");
                        intent.putExtra("object_type", "beacon");
                        ArrayList<KeyValue> extras = beacon.getExtras();
                        for (KeyValue extra : extras) {
                            intent.putExtra(extra.getKey(), extra.getValue());
                        }
                        intent.putExtra("state", entityState);
                        intent.putExtra("action", action);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    } else if (objectAction instanceof ServerTag) {
                        ServerTag tag = (ServerTag) objectAction;
                        Intent intent = new Intent("custom-proximity-action");
                        intent.putExtra("object_type", "tag");
                        ArrayList<KeyValue> extras = tag.getExtras();
                        for (KeyValue extra : extras) {
                            intent.putExtra(extra.getKey(), extra.getValue());
                        }
                        intent.putExtra("state", entityState);
                        intent.putExtra("action", action);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    } else if (objectAction instanceof Geofence) {
                        Geofence fence = (Geofence) objectAction;
                        Intent intent = new Intent("custom-proximity-action");
                        intent.putExtra("object_type", "fence");
                        ArrayList<KeyValue> extras = fence.getExtras();
                        for (KeyValue extra : extras) {
                            intent.putExtra(extra.getKey(), extra.getValue());
                        }
                        intent.putExtra("state", entityState);
                        intent.putExtra("action", action);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    } else if (objectAction instanceof WifiNetwork) {
                        WifiNetwork wifi = (WifiNetwork) objectAction;
                        Intent intent = new Intent("custom-proximity-action");
                        intent.putExtra("object_type", "wifi");
                        ArrayList<KeyValue> extras = wifi.getExtras();
                        for (KeyValue extra : extras) {
                            intent.putExtra(extra.getKey(), extra.getValue());
                        }
                        intent.putExtra("state", entityState);
                        intent.putExtra("action", action);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                    }
                    finish();
                }

                break;
            }
            // Shows HTML carried inside the action instead of loading a URL.
            case 16: { // web page given as html

                // Show the given html in the web view
                String def_page = action.getParam("def_page");

                final boolean sendInfo = Boolean.parseBoolean(action.getParam("includeSWInfo"));
                if (ProximityConfig.debugLog) {
                    Log.d("ProximitySDK", "processAction: def_page: " + action.getParam("def_page"));
                }
                // A page of length 0 or 1 closes the activity; a missing "def_page" parameter
                // throws here.
                if (def_page.length()>1) {
                    // Captured for the anonymous clients, which need the activity for progress and
                    // toasts.
                    final ProximityActivity activity = this;
                    setContentView(webView);
                    webView.getSettings().setJavaScriptEnabled(true);

                    webView.setWebChromeClient(new WebChromeClient() {
                        public void onProgressChanged(WebView view, int progress) {

                            // WebView reports progress as 0 to 100 while Activity.setProgress
                            // takes 0 to 10000, so 50 becomes 5000.
                            activity.setProgress(progress * 100);

                        }
                    });
                    webView.setWebViewClient(new WebViewClient() {

                        public void onPageFinished(WebView view, final String url) {

                            super.onPageFinished(view, url);
                            if (sendInfo && Build.VERSION.SDK_INT >= 19) {
                                javascript j = new javascript(context);

                                view.evaluateJavascript(j.getScript(), null);
                            }
                        }

                        // The pre-API 23 error callback; below it is the API 23 version. Both show
                        // the error description in a short toast.
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {


                            Toast.makeText(activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
                        }

                        @RequiresApi(api = Build.VERSION_CODES.M)
                        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {

                            // The description is a CharSequence, so it is converted to text for
                            // the toast.
                            Toast.makeText(activity, "Oh no! " + rerr.getDescription().toString(), Toast.LENGTH_SHORT).show();
                        }


                        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {

                            // Default handling, so auth and login requests are not answered here.
                            super.onReceivedHttpAuthRequest(view, handler, host, realm);
                        }

                        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {

                            super.onReceivedLoginRequest(view, realm, account, args);
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                            // The close URL finishes the activity. Any other URL is loaded by this
                            // WebView itself and clears backAllowed. Returning true in both cases
                            // tells the WebView the request was handled.
                            if (urlNewString.startsWith(ProximityConfig.appScheme+"://close")) {

                                finish();
                            } else {
                                backAllowed = false;
                                view.loadUrl(urlNewString);
                            }
                            return true;
                        }

                    });
                    // The configured base URL lets relative links and resources in the HTML
                    // resolve. "about:blank" becomes the history entry for this page.
                    webView.loadDataWithBaseURL(ProximityConfig.baseUrl, def_page, "text/html", "UTF-8", "about:blank");
                } else {
                    finish();
                }
                break;

            }
        }
    }

    /**
     * Downloads a contact's .vcf file to the Download folder on external storage in the
     * background. On the main thread it then opens the file with a vCard viewer if the download
     * worked, and closes the activity in every case.
     */
    private class VCardDownloadTask extends AsyncTask<String, Void, Void> {
        private String contact_id;
        /**
         * Set only when the whole copy finished without an exception; onPostExecute reads it.
         */
        private boolean downloaded = false;
        private String filePath;

        @Override
        protected Void doInBackground(String... params) {

            contact_id = params[0];

            try {
                URL url = new URL("http://www.vcards.example/vcards/" + contact_id +
                        ".vcf");
                // getContent returns a stream for this HTTP resource, which is read and copied
                // below.
                InputStream in = (InputStream) url.getContent();
                try {
                    String fileName = contact_id + ".vcf";
                    String DOWNLOADPath = "Download/";
                    // For contact_id "7" the file lands at the external storage root plus
                    // "/Download/7.vcf". An existing file of that name is overwritten.
                    filePath = Environment.getExternalStorageDirectory() + "/" + DOWNLOADPath + fileName;
                    FileOutputStream out = new FileOutputStream(filePath);
                    try {
                        byte[] buff = new byte[1024];
                        int len = 0;
                        // Copies in 1024-byte chunks until read returns -1 at end of stream. The
                        // nested finally blocks close the output and then the input even when the
                        // copy fails.
                        while ((len = in.read(buff)) > 0) {
                            out.write(buff, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
                downloaded = true;
            } catch (Exception e) {
                if (ProximityConfig.debugLog) {
                    Log.e("ProximitySDK", "error " + e);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (downloaded) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);

                // The saved file is opened by path with the vCard MIME type so a contacts app can
                // import it.
                intent.setDataAndType(Uri.parse("file:///" + filePath), "text/x-vcard");
                startActivity(intent);
            }
            // Closes whether or not a viewer was started.
            finish();
            super.onPostExecute(v);
        }
    }

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ProximityConfig.isWebDebugEnabled()) {
            // setWebContentsDebuggingEnabled exists from API 19, so older devices skip it even
            // when web debugging is enabled.
            if (Build.VERSION.SDK_INT >= 19) { // enable debugging on webview
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        webView = new WebView(this);
        // DOM storage, databases and the app cache are turned on before any page loads, so web
        // pages that need them can use them.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);

        context = getApplicationContext();
        store = new ProximityStore(context);

        onNewIntent(getIntent());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

            if (event.getAction() == KeyEvent.ACTION_DOWN) {

                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (backAllowed && webView.canGoBack()) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                        return true;
                }

            }

            return super.onKeyDown(keyCode, event);
    }


    /**
     * Parse the NDEF message contained in the intent
     *
     * @param intent Intent containing the NDEF message
     * @return NDEF messages
     */
    private NdefMessage[] getNdefMessages(Intent intent) {

        // If the intent contains an EXTRA_NDEF_MESSAGES parcelable object array, we know that we were
        // launched by an NDEF intent.
        NdefMessage[] msgs = null;
        // A non-null array means an NDEF intent carried parsed messages.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs != null) {
            // Here, the intent contained a EXTRA_NDEF_MESSAGES field
            msgs = new NdefMessage[rawMsgs.length];
            for (int i = 0; i < rawMsgs.length; i++) {
                // Each entry is cast from Parcelable; the array holds NdefMessage objects for NDEF
                // intents.
                msgs[i] = (NdefMessage) rawMsgs[i];
            }
        } else {
            // Without NDEF messages an empty record is created.

            byte[] empty = new byte[0];
            byte[] id = new byte[0];
            // Callers always get at least one message holding one record, so reading the first
            // record does not fail for an intent without messages. This TNF_UNKNOWN record is not
            // a URI record, so no scan starts from it.
            NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, empty, id, empty);
            NdefMessage msg = new NdefMessage(new NdefRecord[]{record});
            msgs = new NdefMessage[]{msg};
        }

        return msgs;
    }

    @Override
    protected void onNewIntent(Intent intent) {

        setIntent(intent);
        super.onNewIntent(intent);
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (ProximityConfig.debugLog) Log.d("ProximitySDK", "onRequestPermissionsResult: ");
        int i =0;
        if (requestCode == 99 ) {
            for (String permission:permissions) {

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    int result = grantResults[i];
                    if (ProximityConfig.debugLog)
                        Log.d("ProximitySDK", "onRequestPermissionsResult: Location fine permission: " + result);
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        PermissionHelper.setLocationGranted(this,true);
                    } else {
                        PermissionHelper.setLocationGranted(this,false);
                    }
                    finish();
                    return;
                }
                i++;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        setIntent(null);
        if (intent!=null) {
            try {
                if (intent.getAction() != null && !intent.getAction().equals(Intent.ACTION_MAIN) ) {
                    if (intent.getAction().equals("proximity-service-configuration")) {
                        if (ProximityConfig.debugLog)
                            Log.i("ProximitySDK", "Config Command received");
                        Object value = intent.getSerializableExtra("proximity-service-configuration");
                        // A HashMap extra goes through applyConfig; any other value falls back to
                        // the clearValues flag and the flat configValues array.
                        if ( value instanceof HashMap) {

                            applyConfig((HashMap) value);
                        } else {
                            ProximityLog.warn(context, "ProximitySDK", "PROXIMITY_SERVICE_CONFIGURATION: Not hashmap.");
                            if ( intent.getBooleanExtra("clearValues",false)) {
                                ProximityLog.warn(context, "ProximitySDK", "Clearing runtime config.");
                                // Clearing happens before the new values are saved, so the saved
                                // config afterwards holds only the new pairs, if any are given.
                                ConfigStore.clearConfig(context);
                            }
                            String[] values = intent.getStringArrayExtra("configValues");
                            if ( values != null) {
                                // The array holds alternating keys and values, so
                                // ["A","1","B","2"] becomes {A=1, B=2}. An odd length is rejected
                                // with a warning and nothing is saved.
                                if ( values.length%2==0) {
                                    HashMap<String, String> configValues = new HashMap<String, String>();
                                    int cursor = 0;
                                    while (cursor<values.length) {
                                        configValues.put(values[cursor],values[cursor+1] );
                                        cursor+=2;
                                    }
                                    ConfigStore.saveConfig(context,configValues);
                                    ConfigManager configManager = ConfigManager.getInstance();
                                    // As in applyConfig, ConfigManager is refreshed from what
                                    // storage holds after the save.
                                    configManager.update(ConfigStore.loadConfig(context));

                                } else {
                                    ProximityLog.warn(context,"ProximitySDK","Unmatched key/value combination");
                                }
                            }


                        }
                        // Reached after both config paths unless an exception was thrown, in which
                        // case the catch closes the activity.
                        finish();
                    } else if (intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                        // We have an NFC tag
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {

                            // The tag id is kept for the payload salt. A missing tag extra throws
                            // NullPointerException into the catch, which closes the activity.
                            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                            nfcTagId = tag.getId();
                            NdefMessage[] msgs = getNdefMessages(intent);
                            if (msgs.length >= 1) {
                                NdefRecord[] ndefRecords = msgs[0].getRecords();
                                // The first record must be a URI record; the last path segment of
                                // its URI is the tag code, so a path ending in "/t/ABC123" gives
                                // "ABC123".
                                NdefRecord record = ndefRecords[0];
                                // A second record is saved for TagLookupTask's payload check.
                                if (ndefRecords.length > 1) {
                                    nfcRecord = ndefRecords[1];
                                }

                                if (NdefUriParser.isUriRecord(record)) {
                                    Uri uriData = NdefUriParser.read(record).getUri();
                                    String code = uriData.getLastPathSegment();
                                    String array[] = {code};
                                    // finishWhenDone is false, so the activity stays open after a
                                    // successful dispatch; the task closes it only when no tag is
                                    // found. A first record that is not a URI starts nothing and
                                    // does not close the activity here.
                                    startScan(context, false, array[0]);
                                }
                            }
                        } else {
                            // Reading NDEF tags needs API 10 or higher; older devices only warn
                            // and close.
                            ProximityLog.warn(context, "ProximitySDK", "NFC requires GINGERBREAD_MR1 or higher.");
                            finish();
                        }
                    } else if (intent.getAction().equals("application-scan-action")){
                        if (intent.hasExtra("code")) {
                            String code = intent.getStringExtra("code");

                            // The "as-notification" extra becomes finishWhenDone. finish() is
                            // called right after the lookup starts, and the task still runs and
                            // dispatches when it completes.
                            startScan(context, intent.getBooleanExtra("as-notification",false), code);
                        }
                        finish();

                    } else if (intent.getAction().equals("application-cancel-scan-action")){
                        if (intent.hasExtra("code")) {
                            String code = intent.getStringExtra("code");
                            ScanManager manager = ScanManager.getInstance(context);
                            // Cancels through the ScanManager singleton with the code from the
                            // intent; an intent without a code just closes.
                            manager.cancelScan(context, code);
                        }
                        finish();

                    } else if (intent.getAction().equals("application-mapped-event-action")){
                        if (intent.hasExtra("eventId")) {
                            String eventId = intent.getStringExtra("eventId");
                            // An intent without eventId closes without doing anything.
                            processMappedEvent(eventId);
                        }
                        finish();

                    } else if (intent.getAction().equals("beacon")) {
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: got intent beacon Action:");
                        // The entity, message ("uuid") and state come from the extras; a missing
                        // state counts as 1, which reportEvent maps to kind 10 for a beacon.
                        BeaconObject beacon = (BeaconObject) intent.getSerializableExtra("com.smartwhere.proximity.Beacon");
                        String message = intent.getStringExtra("uuid");

                        int state = intent.getIntExtra("state",1);
                        if (intent.hasExtra("com.smartwhere.proximity.Event")) {
                            EventRecord event = (EventRecord) intent.getSerializableExtra("com.smartwhere.proximity.Event");
                            // The event is reported first and then its action runs, with the state
                            // passed on as text. Without an event extra only a log line is written
                            // and the activity is not closed here.
                            reportEvent(beacon,message,state,event.getEventCode());
                            ProximityAction action = event.getAction();
                            processAction(String.valueOf(state),beacon,action);
                        } else {
                            if (ProximityConfig.debugLog)
                                Log.d("ProximitySDK", "onResume: intent doesn't contain the event");
                        }

                    } else if (intent.getAction().equals("wifinetwork")) {
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: got intent wifinetwork Action:");

                        // Same sequence as the beacon branch for a Wi-Fi network; a default state
                        // of 1 gives kind 30 in reportEvent.
                        WifiNetwork network = (WifiNetwork) intent.getSerializableExtra("com.smartwhere.proximity.WifiNetwork");
                        String message = intent.getStringExtra("uuid");

                        int state = intent.getIntExtra("state",1);
                        if (intent.hasExtra("com.smartwhere.proximity.Event")) {
                            EventRecord event = (EventRecord) intent.getSerializableExtra("com.smartwhere.proximity.Event");
                            reportEvent(network,message,state,event.getEventCode());
                            ProximityAction action = event.getAction();
                            processAction(String.valueOf(state),network,action);
                        } else {
                            if (ProximityConfig.debugLog)
                                Log.d("ProximitySDK", "onResume: intent doesn't contain the event");
                        }
                    } else if (intent.getAction().equals("fence")) {
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: got intent fence Action:");
                        // Same sequence for a geofence; a default state of 1 gives kind 20 in
                        // reportEvent.
                        Geofence fence = (Geofence) intent.getSerializableExtra("com.smartwhere.proximity.Fence");
                        String message = intent.getStringExtra("uuid");

                        int state = intent.getIntExtra("state",1);
                        if (intent.hasExtra("com.smartwhere.proximity.Event")) {
                            EventRecord event = (EventRecord) intent.getSerializableExtra("com.smartwhere.proximity.Event");
                            reportEvent(fence,message,state,event.getEventCode());
                            ProximityAction action = event.getAction();
                            processAction(String.valueOf(state),fence,action);
                        } else {
                            if (ProximityConfig.debugLog)
                                Log.d("ProximitySDK", "onResume: intent doesn't contain the event");
                        }
                    } else if (intent.getAction().equals("tag")) {
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: got intent tag Action:");
                        // Same sequence for a server tag; reportEvent has no branch of its own for
                        // ServerTag.
                        ServerTag tag = (ServerTag) intent.getSerializableExtra("com.smartwhere.proximity.ServerTag");
                        String message = intent.getStringExtra("uuid");

                        int state = intent.getIntExtra("state",1);
                        if (intent.hasExtra("com.smartwhere.proximity.Event")) {
                            EventRecord event = (EventRecord) intent.getSerializableExtra("com.smartwhere.proximity.Event");
                            reportEvent(tag,message,state,event.getEventCode());
                            ProximityAction action = event.getAction();
                            processAction(String.valueOf(state),tag,action);

                        } else {
                            if (ProximityConfig.debugLog)
                                Log.d("ProximitySDK", "onResume: tag intent doesn't contain the event");
                        }
                    } else if (intent.getAction().equals("proximity-notification")) {
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: got intent proximity notification");

                        // The notification carries the entity, message, state and event record
                        // together, and the same report-then-process sequence is applied to them.
                        ProximityNotification proximityNotification = (ProximityNotification)intent.getSerializableExtra("proximityNotification");
                        EventRecord event = (EventRecord) proximityNotification.getEventRecord();
                        reportEvent((ProximityEntity) proximityNotification.getEntity(),proximityNotification.getMessage().toString(),proximityNotification.getState(),event.getEventCode());
                        processAction(String.valueOf(proximityNotification.getState()),proximityNotification.getEntity(), ((EventRecord) proximityNotification.getEventRecord()).getAction());

                    } else if (intent.getAction().equals("proximity-permission-request")) {
                        // The activity is closed when the permission is already granted, when the
                        // device is below API 23 where runtime requests do not exist, or when no
                        // reason was given.
                        if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                                || !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                || !intent.hasExtra("proximity-permission-request-reason")) {
                            finish();
                        }
                        String action = intent.getStringExtra("proximity-permission-request-reason");
                        String timeSinceLastRequest = intent.getStringExtra("proximity-permission-time-since-last-request");
                        // The time since the last request arrives as text. A missing or
                        // non-numeric value throws into the catch, which closes the activity.
                        long timeLapsedSinceLastRequest = Long.valueOf(timeSinceLastRequest);
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: proximity-permission-request-reason: " + action);
                        if (ProximityConfig.debugLog)
                            Log.d("ProximitySDK", "onResume: proximity-permission-time-since-last-request: " + timeSinceLastRequest);
                        // Right after a revoke the user is never asked again.
                        if (action.equalsIgnoreCase("user-revoked")) {
                            if (ProximityConfig.debugLog)
                                Log.d("ProximitySDK", "onResume: proximity-permission-request-reason: Don't request because the user just revoked permission");
                            finish();
                        } else if (action.equalsIgnoreCase("user-denied")) {

                            // After a denial, a false rationale result means the user chose not to
                            // be asked again, so the activity just closes.
                            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                if (ProximityConfig.debugLog)
                                    Log.d("ProximitySDK", "onResume: proximity-permission-request-reason: User requested to never be asked again...");
                                finish();
                            } else if (timeLapsedSinceLastRequest> ProximityConfig.getPermissionRetryInterval()) {
                                // Code 99 routes the answer to onRequestPermissionsResult, which
                                // records it and closes the activity.
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                            } else {
                                if (ProximityConfig.debugLog)
                                    Log.d("ProximitySDK", "onResume: proximity-permission-request-reason: Don't request because it's inside of the interval");
                                finish();
                            }
                        } else if (action.equalsIgnoreCase("unknown")  || action.equalsIgnoreCase("first-request")) {
                            // Unknown reasons and first requests always ask. Any other reason text
                            // does nothing and leaves the activity open.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 99);
                        }
                    }
                }
            } catch (Exception e) {

                // Any exception from the branches above, such as a missing extra, a bad number or
                // no app to handle an intent, ends here and closes the activity.
                if (ProximityConfig.debugLog) Log.d("ProximitySDK", "onResume: No action. Exception: " + e.getMessage());
                finish();
            }
        }
    }
}
