/*
 * Keeps the app's single list of promotions, loaded from a JSON feed whose address comes from the
 * OPDS feed, plus a file cache that holds that JSON and the promo images. On each OPDS change
 * notification it compares the feed's promos link with the stored source URL and persists any new
 * one. It downloads the JSON when the cache has no copy or an older one, then parses it into
 * PromoSlot views, filtered by platform and sorted by rank. Replacing the promo list evicts images
 * that are no longer referenced and tells the top delegate on a stack of delegates, which also
 * decides promo clicks. The source URL is archived to an info file so that cached promos can be
 * restored on the next start.
 */
package com.altero.pugpig.promoslots;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.documentfilters.PPGroupedDocumentFilter;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPBrowserHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.Predicate;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

//---------------------------------------------------------------------------------------------------------
public class PromoSlotsManager {

    /**
     * Stack of delegates. Only the last one, returned by activeDelegate, receives change
     * notifications and click decisions.
     */
    private ArrayList<PromoSlotsManagerDelegate> delegates = new ArrayList<PromoSlotsManagerDelegate>();

//---------------------------------------------------------------------------------------------------------
    protected PromoSlotsManagerDelegate activeDelegate()
    {
        // Throws on an empty stack, so every caller checks delegates.isEmpty() first.
        return delegates.get(delegates.size() - 1);
    }

    //---------------------------------------------------------------------------------------------------------
    private String basePath()
    {
        // Folder inside the app caches directory that FileURLCache uses for the feed JSON and the
        // images.
        return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGPromoSlots");
    }

//---------------------------------------------------------------------------------------------------------
    private FileURLCache cache ;

//---------------------------------------------------------------------------------------------------------
    private HashSet<Serializable> currentPromoAssetURLs()
    {
        // Null when no promos are loaded, which updatePromoDataToPromos treats as nothing to
        // evict.
        if (promos == null) {
            return null;
        }

        HashSet<Serializable> result = new HashSet<Serializable>();
        // Collects every image URL of every promo into one set, so a URL used by several promos
        // appears only once.
        for (int i = 0; i < promos.size(); i++)
        {
            PromoSlot promo = promos.get(i);
            ArrayList<URL> urls = promo.imageUrls();
            for (int j = 0; j < urls.size(); j++) {
                result.add(urls.get(j));
            }
        }

        return result;
    }

//---------------------------------------------------------------------------------------------------------
    private ArrayList<String> filterKeysForArray(ArrayList<String> filterKeys )
    {
        ArrayList<String> result = null;

        // A null list yields null.
        if (filterKeys != null)
        {
            // Make sure all the keys are valid and replace slashes with our special sequence for
            // encoding a slash in the path.
            //
            ArrayList<String> validKeys = new ArrayList<String>( filterKeys.size() );
            boolean allKeysValid = true;

            for (String key: filterKeys)
            {
                if (key == null) {
                    // A null key becomes an empty string, which then fails validation below.
                    key = "";
                }

                if( key.equalsIgnoreCase( "PPAllDocumentFilter" )
                 || key.equalsIgnoreCase( "PPDownloadedDocumentFilter" ))
                {
                    // These two are special and are kept unchanged
                    validKeys.add( key );
                }
                else if( key.contains( "/" ))
                {
                    // Replace slashes with "~#~"
                    key = key.replace( "/", "~#~" );
                    validKeys.add( key );
                }
                else
                {
                    // One bad key discards the whole list. For example, ["news/uk",
                    // "PPAllDocumentFilter"] gives ["news~#~uk", "PPAllDocumentFilter"], but
                    // adding "news" makes the result null.
                    PPLog.Log( "PromoSlotsManager: filterKeysForArray: ERROR: invalid key: %s", key );

                    allKeysValid = false;
                    break;
                }
            }

            // An empty input list also yields null.
            if( allKeysValid && validKeys.size() > 0 )
            {
                // Return the the valid keys
                result = validKeys;
            }
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------------------
    private float heightForDimensionString(String str)
    {
        if (str == null) {
            return 0;
        }

        // Takes everything after the first x or X. With no x, the index is -1, so the whole string
        // is parsed: "640x200" gives 200 and "640" gives 640.
        String substr = str.substring(str.toLowerCase(Locale.getDefault()).indexOf('x') + 1);
        return StringUtils.stringFloatValue(substr);
    }

//---------------------------------------------------------------------------------------------------------
    private int heightForLayoutString(String str)
    {
        if (str == null) {
            return 0;
        }

        // Uses the same split as heightForDimensionString but parses an integer.
        String substr = str.substring(str.toLowerCase(Locale.getDefault()).indexOf('x') + 1);
        return StringUtils.stringIntegerValue(substr);
    }

//---------------------------------------------------------------------------------------------------------
    private String infoPath()
    {
        // The info file path is the cache folder path with "info" appended directly, with no
        // separator.
        return basePath() + "info";
    }

    //---------------------------------------------------------------------------------------------------------
    private Object init()
    {
        cache = new FileURLCache(basePath());

        // Restores the source URL archived by synchronize, then rebuilds the promos from the
        // cached JSON, so promos are available before any OPDS notification arrives.
        Dictionary info = (Dictionary)PPKeyedUnarchiver.unarchiveObjectWithFile(infoPath());
        if (info != null) {
            this.sourceURL = (URL)info.objectForKey("KGPromoSlotsManagerSourceURL");
        }

        if (sourceURL != null) {
            loadPromosFromJSONData(cache.dataForURL(sourceURL));
        }

        // Each OPDS change calls refreshOPDSFeed by name.
        NotificationCenter.addObserver(this, "refreshOPDSFeed", DocumentManager.OPDSChangedNotification, null);

        return this;
    }

//---------------------------------------------------------------------------------------------------------
    private boolean isSupportedPlatform(ArrayList<String> platforms)
    {
        // A null or empty platform list means the promo runs everywhere.
        if (platforms == null || platforms.size() == 0) {
            return true;
        }

        final String deviceType = PPTheme.isPhone() ? "phone" : "tablet";

        for (String str: platforms)
        {
            // Entries take the form platform-device. The platform must be empty, "*" or "android",
            // and any device part must be empty, "*" or this device's type. On a phone,
            // "android-tablet" and "ios" are skipped, while "*-phone" and "android" match.
            String[] parts = str.split("-");
            String platformTemplate = parts[0].toLowerCase();

            // Only support * or android as a platform
            if( platformTemplate.length() > 0 && !platformTemplate.equals( "*" ) && !platformTemplate.equals( "android" ))
                continue;

            if( parts.length > 1 )
            {
                String deviceTemplate = parts[1].toLowerCase();                
                if( deviceTemplate.length() > 0 && !deviceTemplate.equals( "*" ) && !deviceTemplate.equals( deviceType ))
                    continue;
            }
            
            // The first matching entry accepts the promo.
            return true;
        }

        // Reached only when every entry was rejected.
        return false;
    }

//---------------------------------------------------------------------------------------------------------
    private void loadPromosFromJSONData(byte[] data)
    {
        if (data == null) {
            return;
        }

        // The JSON is an object keyed by promo identifier, and each value holds one promo's
        // fields.
        String JSONString = StringUtils.stringWithData(data, "UTF-8");
        Dictionary dict = PPJSONSerialization.deserializeDictionary(JSONString);
        if (dict != null)
        {
            ArrayList<PromoSlot> newPromos = new ArrayList<PromoSlot>();

            for (String identifier: dict.allKeys())
            {
                Dictionary promoDict = (Dictionary)dict.objectForKey(identifier);

                // Promos for other platforms are dropped before ranking.
                if (isSupportedPlatform((ArrayList<String>) promoDict.objectForKey("platforms"))) {
                    newPromos.add(promoWithDictionary(identifier, promoDict));
                }
            }

            // Sort the promos based on their ranking  (lower number = higher priority)
            Collections.sort(newPromos, new Comparator<PromoSlot>() {
                @Override
                public int compare(PromoSlot lhs, PromoSlot rhs) {
                    // Sorts by ascending rank. Collections.sort is stable, so promos with equal
                    // rank keep the order in which allKeys returned them.
                    return lhs.rank - rhs.rank;
                }
            });

            // Hands the new list to the swap that evicts unused images and notifies the delegate.
            updatePromoDataToPromos( newPromos );
        }
    }

//---------------------------------------------------------------------------------------------------------
    private ArrayList processedDimensionsArray( ArrayList dimensions )
    {
        ArrayList<Size> result = new ArrayList<Size>(dimensions.size());
        for (int i = 0; i < dimensions.size(); i++)
        {
            // Each entry is a "WxH" string turned into a Size, in the same order as images.url.
            String str = (String)dimensions.get(i);
            float width = widthForDimensionString(str);
            float height = heightForDimensionString(str);
            result.add(new Size(width, height));
        }

        // clone returns a shallow copy of the freshly built list.
        return (ArrayList<Size>)result.clone();
    }

    //---------------------------------------------------------------------------------------------------------
    private ArrayList processedURLsArray( ArrayList urls )
    {
        final ArrayList<URL> result = new ArrayList<URL>(urls.size());

        for (int i = 0; i < urls.size(); i++) {
            // Each string is converted on its own, so the list's order and length match the input.
            result.add(URLUtils.URLWithString((String)urls.get(i)));
        }

        return (ArrayList<URL>) result.clone();
    }

//---------------------------------------------------------------------------------------------------------
    public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion)
    {
        // Either path hands the bytes to completion: immediately from the cache, or after
        // downloadURL finishes. A failed download passes null.
        byte[] data = cache.dataForURL(url);

        if (data == null)
        {
            // Not yet cached so kick off an asynch download. The cache will take care of
            // storing it for later
            cache.downloadURL(url, new RunnableWith<Boolean>() {
                @Override
                public void run(Boolean success) {
                    // Re-reads the cache because the download callback reports only success or
                    // failure.
                    byte[] locData = success ? cache.dataForURL(url) : null;
                    completion.run(locData);
                }
            });
        }
        else
        {
            // Supplied data from the cache
            completion.run(data);
        }
    }

//---------------------------------------------------------------------------------------------------------
    private URL sourceURL;

//---------------------------------------------------------------------------------------------------------
    public void popDelegate(PromoSlotsManagerDelegate delegate)
    {
        // Remove all instances of this delegate. Should really be just the last one but
        // it's better to be defensive!
        //
        while (true)
        {
            // Loops until indexOf finds no more copies.
            int idx = delegates.indexOf(delegate);
            if (idx != -1) {
                delegates.remove(idx);
            } else {
                break;
            }
        }
    }

//---------------------------------------------------------------------------------------------------------
    private ArrayList<PromoSlot> promos;
    public ArrayList<PromoSlot> promosWithBlock(Predicate<PromoSlot> test) {
        // Null means no promos are loaded, while an empty list means none matched.
        if (promos == null) {
            return null;
        }

        final ArrayList<PromoSlot> result = new ArrayList<PromoSlot>();
        // Results keep the rank order of promos.
        for (PromoSlot promo: promos) {
            if (test.test(promo)) {
                result.add(promo);
            }
        }

        return result;
    }

//---------------------------------------------------------------------------------------------------------
    public ArrayList<PromoSlot> promosWithPlacement(final String placement) {
        return promosWithBlock(new Predicate<PromoSlot>() {
            @Override
            public boolean test(PromoSlot promo) {
                // A null placement matches promos that have no placement.
                return placement != null ? placement.equals(promo.placement()) : promo.placement() == null;
            }
        });
    }

//---------------------------------------------------------------------------------------------------------
    private void promoPressed(final PromoSlot promo)
    {
        // Clicks on promos without a link are ignored.
        if (promo.link() == null) {
            return;
        }

        boolean shouldOpenLink = true;

        // pugpig: links are app commands. They go to the active delegate and are never opened in a
        // browser, even when there is no delegate.
        if (promo.link().getProtocol().equals("pugpig")) {
            if (!delegates.isEmpty()) {
                activeDelegate().promoSlotDidExecuteCommand(promo, promo.link());
            }
            return;
        } else {
            if (!delegates.isEmpty()) {
                // The delegate can stop the link from opening by returning false. With no
                // delegate, the link is always opened.
                shouldOpenLink = activeDelegate().promoSlotDidClickLink(promo, promo.link());
            }
        }

        if (shouldOpenLink) {
            PPBrowserHelper.openURL(promo.link());
        }
    }

//---------------------------------------------------------------------------------------------------------
    private PromoSlot promoWithDictionary(String identifier, Dictionary d)
    {
        PromoSlot promo = new PromoSlot(Application.context());
        promo.setIdentifier(identifier);
        promo.setPlacement((String) d.objectForKey("placement"));
        // Left null when the filter keys are missing or invalid.
        promo.filterKeys = filterKeysForArray((ArrayList<String>) d.objectForKey("filterkeys"));
        promo.setType(typeForString((String) d.objectForKey("promo_type")));
        promo.setSpacing(spacingForObject(d.objectForKey("spacing")));
        promo.setImageUrls(processedURLsArray((ArrayList)d.objectForKey("images.url")));
        promo.setImageDimensions(processedDimensionsArray((ArrayList)d.objectForKey("images.dimensions")));

        // layout is a "WxH" string; if it is absent, both layout sizes stay at 0.
        final String layout = (String)d.objectForKey("layout");
        promo.setLayoutWidth(widthForLayoutString(layout));
        promo.setLayoutHeight(heightForLayoutString(layout));

        final String linkString = (String)d.objectForKey("link");
        if (linkString != null) {
            promo.setLink(URLUtils.URLWithString(linkString));
        }

        final Integer nRank = (Integer)d.objectForKey("rank");
        // Unranked promos get 999999 and so sort after ranked ones.
        promo.rank = (nRank != null ? nRank.intValue() : 999999);

        // The listener captures this promo, so a click routes back to promoPressed with it.
        promo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promoPressed(promo);
            }
        });

        return promo;
    }

    //---------------------------------------------------------------------------------------------------------
    public void pushDelegate(PromoSlotsManagerDelegate delegate) {
        // A delegate already on the stack is moved to the top rather than added twice.
        int idx = delegates.indexOf(delegate);
        if (idx != -1) {
            delegates.remove(idx);
        }

        delegates.add(delegate);
    }

//---------------------------------------------------------------------------------------------------------
    private void refreshOPDSFeed(Notification n)
    {
        // The notification object must be the OPDS feed.
        final OPDSFeed feed = (OPDSFeed) n.object();

        // Both queries read the same atom link: its href is the promo JSON address, and its
        // dcterms:modified attribute is the feed's modification date.
        URL url = feed.urlFromQuery( "//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");

        final Date finalDate = feed.dateFromQuery( "//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");

        // If the url has changed, drop the old one and then record the new one in the cache
        if (url == null || !url.equals(sourceURL)) {
            // When the address changes, the old JSON is dropped from the cache and the new
            // address, possibly null, is persisted.
            if (sourceURL != null) {
                cache.removeURL(sourceURL);
            }

            sourceURL = url;
            synchronize();
        }

        if (sourceURL != null)
        {
            // See whether we need to refresh or update the cache
            Date lastModifiedDate = cache.lastModifiedDateForURL(sourceURL);
            // Downloads when nothing is cached yet, or when the feed reports a newer date than the
            // cached copy. With no feed date, an existing cache entry is kept.
            if (lastModifiedDate == null || (finalDate != null && lastModifiedDate.compareTo(finalDate) < 0))
            {
                // Captured so that the callback can check sourceURL still points at this download.
                final URL dlSourceURL = sourceURL;

                cache.downloadURL(dlSourceURL, new RunnableWith<Boolean>() {
                    @Override
                    public void run(Boolean success) {
                        // Make sure the source URL hasn't changed again whilst we were downloading
                        if (success && sourceURL != null && dlSourceURL.toExternalForm().equals(sourceURL.toExternalForm())) {

                            // Stores the feed's date so that the next notification can skip an
                            // unchanged feed.
                            cache.setLastModifiedDate(finalDate, dlSourceURL);

                            // Need to read the promo info from the cache and parse it here
                            byte[] data = cache.dataForURL(dlSourceURL);

                            loadPromosFromJSONData(data);
                        }
                    }
                });
            }
        }
        else
        {
            // If the feed has no promos link, the promos are cleared, which evicts their images
            // and notifies the delegate.
            updatePromoDataToPromos(null);
        }
    }

//---------------------------------------------------------------------------------------------------------
    public void removeAllPromos()
    {
        // First evicts the JSON, then clears the promos (which evicts images and notifies), then
        // deletes the info file, since sourceURL is now null.
        if (sourceURL != null) {
            cache.removeURL(sourceURL);
        }

        sourceURL = null;
        updatePromoDataToPromos(null);
        synchronize();
    }

    //---------------------------------------------------------------------------------------------------------
    public boolean shouldShowFilteredPromoForDocument(PromoSlot promo, Document doc) {
        // False for a null promo, or for one whose filter keys were missing or invalid.
        return promo != null && promo.filterKeys != null && PPGroupedDocumentFilter.documentMatchesFilterNames(doc, promo.filterKeys);
    }

    //---------------------------------------------------------------------------------------------------------
    public boolean shouldShowPromo(PromoSlot promo)
    {

        // If a promo is marketing, show it if the current app user is not subscribed
        // (subscribe links are shown only if a subscription can be bought)
        if (promo.type() == PromoSlotTypes.Marketing) {
            if (promo.link() != null && "subscribe".equals(promo.link().getHost())) {
                return PPPurchasesManager.sharedManager().canBuySubscription();
            }
            return !PPPurchasesManager.sharedManager().isSubscriber();
        }
        else if (promo.type() == PromoSlotTypes.Private) {
            // If a promo is a private promo, only show it if the current app user is subscribed
            return PPPurchasesManager.sharedManager().isSubscriber();
        }

        // Promos of any other type, including Generic, are always shown.
        return true;
    }

    //---------------------------------------------------------------------------------------------------------
    private static PromoSlotsManager sharedInstance;
    public static PromoSlotsManager sharedInstance()
    {
        if (null == sharedInstance) {
            // Created lazily on first use. At that point init loads the cached promos and
            // registers for OPDS notifications.
            sharedInstance = (PromoSlotsManager)new PromoSlotsManager().init();
        }

        return sharedInstance;
    }

//---------------------------------------------------------------------------------------------------------
    private int spacingForObject(Object obj)
    {
        // A missing spacing gives 0.
        if (obj == null) {
            return 0;
        }

        if (obj instanceof Integer) {
            // Number
            return ((Integer) obj).intValue();
        }

        // Any value that is neither null nor an Integer is treated as a String.
        String str = (String) obj;

        // Only plain values are parsed; any string containing a 'c' gives no spacing
        if (str.indexOf('c') == -1) {
            return StringUtils.stringIntegerValue(str);
        }

        return 0;
    }

//---------------------------------------------------------------------------------------------------------
    private void synchronize()
    {
        // Persists only the source URL; the JSON itself lives in the cache.
        if (sourceURL != null) {
            Dictionary info = new Dictionary();
            info.setObject(sourceURL, "KGPromoSlotsManagerSourceURL");
            PPKeyedUnarchiver.archiveRootObject(info, infoPath());
        } else {
            // Remove the old file
            if (FileManager.fileExistsAtPath(infoPath())) {
                FileManager.removeItemAtPath(infoPath());
            }
        }
    }

//---------------------------------------------------------------------------------------------------------
    private PromoSlotTypes typeForString(String str)
    {
        // Matching ignores case: "Subscription" and "marketing" both give Marketing, and any
        // unknown value gives Generic.
        str = str.toLowerCase(Locale.getDefault());

        if (str.equals("subscription") || str.equals("marketing")) {
            return PromoSlotTypes.Marketing;
        }
        else if (str.equals("private")) {
            return PromoSlotTypes.Private;
        }

        return PromoSlotTypes.Generic;
    }

//---------------------------------------------------------------------------------------------------------
    private void updatePromoDataToPromos(ArrayList promosOrNil)
    {
        // Taken before promos is replaced, so it holds the URLs of the outgoing promos.
        HashSet<Serializable> oldPromoAssetURLs = currentPromoAssetURLs();

        if (promosOrNil != null) {
            // Remove all the promo asset URLs that are still present in the new set
            promos = promosOrNil;

            if (oldPromoAssetURLs != null)
            {
                HashSet<Serializable> newPromoAssetURLs = currentPromoAssetURLs();
                if (newPromoAssetURLs != null) {
                    // Old URLs that the new promos still use are kept. With old {a, b} and new {b,
                    // c}, only a is evicted; c is fetched later, when a slot loads it.
                    oldPromoAssetURLs.removeAll(newPromoAssetURLs);
                }
            }
        } else {
            // With no new promos, every old image URL is evicted.
            promos = null;
        }

        if (oldPromoAssetURLs != null)
        {
            // Now remove any promo assets that the new promos don't use any more
            for (Serializable obsoleteURL : oldPromoAssetURLs) {
                cache.removeURL((URL)obsoleteURL);
            }
        }

        // Notify delegates of change
        if (!delegates.isEmpty()) {
            // Only the top delegate hears about the change.
            activeDelegate().promoSlotsChanged();
        }
    }

//---------------------------------------------------------------------------------------------------------
    private float widthForDimensionString(String str)
    {
        if (str == null) {
            return 0;
        }

        // "640x200" gives 640, and an upper-case X works too. With no x, the whole string is parsed.
        int idx = str.toLowerCase(Locale.getDefault()).indexOf('x');
        String substr = idx == -1 ? str : str.substring(0, idx);
        return StringUtils.stringFloatValue(substr);
    }

//---------------------------------------------------------------------------------------------------------
    private int widthForLayoutString(String str)
    {
        if (str == null) {
            return 0;
        }

        // Parses the text before the first x or X, or the whole string if there is none, as an
        // integer.
        int idx = str.toLowerCase(Locale.getDefault()).indexOf('x');
        String substr = idx == -1 ? str : str.substring(0, idx);
        return StringUtils.stringIntegerValue(substr);
    }

}

//---------------------------------------------------------------------------------------------------------
// End of PromoSlotsManager.java
