/*
 * Sends screen and page views to the Chartbeat tracker alongside the base analytics context. Every
 * override calls the superclass first, then reports: named screens are tracked with the name as
 * both path and title, and page views are resolved to an article path, title, section and document
 * uuid. init also starts a recurring timer that signals user interaction while the app is in the
 * foreground.
 */
package com.altero.pugpig.net.analytics;

import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.chartbeat.androidsdk.Tracker;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentCache;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChartbeatAnalytics extends KGAnalyticsContext {

	//----------------------------------------------------------------
	
	// If we had already resolved the extended data source to a local file URL 
	// then we must get back to the remote URL from our cache so we can still Chartbeat.trackView 
	// properly
	private URL remoteURLForCacheURL(URL cacheURL, DocumentCache cache) {
		// Maps a local cache URL back to its remote form by asking the cache where an empty-path
		// prototype lives and stripping that prefix. For example, if the prototype maps to /cache/
		// and cacheURL is /cache/a/b.html, the remainder a/b.html is resolved against the
		// prototype. The cache URL must start with that prefix.
		URL prototype = URLUtils.URLWithString("http:///");
		URL cacheURLForOurPrototype = cache.cacheURLForURL(prototype);
		String cachePath = cacheURLForOurPrototype.getPath();
		String articlePart = cacheURL.getPath().substring(cachePath.length());
		
		return URLUtils.URLWithString(articlePart, prototype);
	}
	
	//----------------------------------------------------------------
	
	private void setScreenInternal(String name) {
		// A null name is tracked as an empty string, and authors and sections are cleared so
		// values left by the last page view are not attached to this screen.
		if (name==null) {
			name = "";
		}
		
		Tracker.trackView(Application.context(),name,name);
		Tracker.setAuthors("");
		Tracker.setSections("");
	}
	
	//----------------------------------------------------------------
	
	@Override
	public Object init(final Dictionary config) {
		super.init(config);
		
		// Debug logging in the tracker follows whether the app was built debuggable.
		Tracker.DEBUG_MODE = ((Application.context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		Tracker.setupTracker("23919","digitaleditions.priraro.com",Application.context()); 
		
		// The Timer task runs on its own background thread, so each tick checks the foreground
		// state there and posts userInteracted to the main looper; nothing is sent while the app
		// is in the background.
		Timer userInteractionTimer = new Timer();
		userInteractionTimer.schedule(new TimerTask() {	    
			@Override
			public void run() {
				AppDelegate delegate = (AppDelegate)Application.delegate();
				if(delegate.appIsInForeground()) {
					Handler uiHandler = new Handler(Looper.getMainLooper());
					uiHandler.post( new Runnable() {
							@Override
							public void run() {
								Tracker.userInteracted();
							}
						});
				}
			}
        // delay for 4.5sec and repeat every 4.5sec, fires recurring user interactions
		}, 4500, 4500);
		
		return this;
	}
	
	//----------------------------------------------------------------

	@Override
	public void setPageViewInPageControl(PagedDocControl control, Document document) {
		super.setPageViewInPageControl(control, document);

		if (document == null) {
			return;
		}
		
		// The data source is cast to the extended type; page numbers outside 0 to numberOfPages-1,
		// and pages whose section is advert in any letter case, are not tracked.
		DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource)control.dataSource();
		int pageNumber = control.pageNumber();
		if ((pageNumber>=0) && (pageNumber < extendedDataSource.numberOfPages())) {
			String section = extendedDataSource.sectionForPageNumber(pageNumber);
			if (section==null) section = "";
			if (section.toLowerCase().equals("advert"))
				return;
			URL url = extendedDataSource.externalURLForPageNumber(pageNumber);
			if (url == null) {
				// Without an external URL the page URL points into the local cache, so it is
				// mapped back to a remote path before tracking.
				url = remoteURLForCacheURL(extendedDataSource.urlForPageNumber(pageNumber),document.cache());
			}
			String articlePath = null;
			if (url != null) {
				articlePath = url.getPath();
			}
			
			if (articlePath!=null) {
				String defaultTitle = "";
				String articleTitle = extendedDataSource.titleForPageNumber(pageNumber);
				
				ArrayList<?> marketingFlag = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/attributes");

				// A page counts as marketing when the first value of its attributes property is
				// marketing; then /x/y is reported as /editors-picks/x/y under the Editor's Picks
				// section.
				boolean marketingPage = ((marketingFlag != null) && (marketingFlag.size() > 0) && "marketing".equals(marketingFlag.get(0)));
				if (marketingPage) {
					articlePath = "/editors-picks" + articlePath;
					section = "Editor's Picks";
				}
												
				Tracker.trackView(Application.context(),articlePath,(articleTitle==null ? defaultTitle : articleTitle));
				// The authors field carries the document uuid, not a person.
				Tracker.setAuthors(document.uuid());
				Tracker.setSections(section);
			}
		}
	}
	
	//----------------------------------------------------------------

	@Override
	public void setScreen(String name) {
		super.setScreen(name);
		setScreenInternal(name);
	}
	
	//----------------------------------------------------------------
	
	@Override
	public void trackTableOfContentsHidden(boolean nowHidden) {
		super.trackTableOfContentsHidden(nowHidden);
	}
	
	//----------------------------------------------------------------
	
    @Override
    public void setScreen(String name, Document document) {
        super.setScreen(name, document);
        setScreenInternal(name);
    }
    
	//----------------------------------------------------------------
    
    @Override
    public void setScreen(String name, Scrapbook scrapbook) {
    	super.setScreen(name, scrapbook);
    	setScreenInternal(name);
    }
    
}
