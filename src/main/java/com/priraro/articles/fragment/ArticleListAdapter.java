/*
 * Pages through an edition's article cursor with one fragment per row. When the reader lacks full
 * access, it adds a trailing editors'-picks end page at index articles.getCount(). getItem reads
 * the row's file, advert id and section, looks up the section code and advert tracking through the
 * content resolver, and builds a SingleArticleFragment. Each created fragment is kept in a
 * position-keyed map so getFragment can return it. The map is pruned in destroyItem and rebuilt
 * from saved state in restoreState.
 */
package com.priraro.articles.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.priraro.parser.model.Edition;

import java.util.HashMap;
import java.util.Map;

import uk.co.priraro.Economist;
import uk.co.priraro.util.Log;

public class ArticleListAdapter extends FragmentStatePagerAdapter  {

	private final Cursor articles;
	private final int publicationDate;
	private final Edition.Region region;
	private Context context;
	/**
	 * Fragments created by this adapter, keyed by pager position; the end page is stored under
	 * articles.getCount().
	 */
	private Map <Integer,Fragment> fragmentMap; 
	private boolean hasFullAccess;
	private FragmentManager fragmentManager;

	public ArticleListAdapter(FragmentManager fm, Context context,int publicationDate, Edition.Region region, Cursor articles, boolean hasFullSubscription) {
		super(fm);
		this.fragmentManager = fm;
		this.fragmentMap = new HashMap<Integer, Fragment>();
		this.articles = articles;
		this.publicationDate = publicationDate;
		this.region = region;
		this.context = context;
		this.hasFullAccess = hasFullSubscription;
	}

	@Override
	public Fragment getItem(int position) {

		Fragment fragment;
		
		// A position equal to the row count is one past the last article, a page that only exists
		// when getCount added the end page.
		if(position == articles.getCount()) {
			fragment = new EditorsPicksEndFragment();
		} else {
	        // Unlike the id getters, this moves the shared cursor and leaves it on this row.
	        articles.moveToPosition(position);
	        String ad_id = articles.getString(articles.getColumnIndex("advert_identifier"));
	        String filename = articles.getString(articles.getColumnIndexOrThrow("filename"));
	        long sectionId = articles.getLong(articles.getColumnIndexOrThrow("section_id"));
	        String sectionCode = getSectionCode(context, sectionId);
	        
	        String advertTracking = getAdvertTracking(context, ad_id);
	        
	        long articleId = getArticleId(position);
	        
	        fragment = SingleArticleFragment.newInstance(publicationDate, region, sectionCode, filename, ad_id,sectionId,advertTracking,articleId,position);
	
		}
		fragment.setRetainInstance(false);
		fragmentMap.put(position, fragment);
		return fragment;
	}
	
	private String getSectionCode(Context ctx, long id) {
		ContentResolver resolver = ctx.getContentResolver();
		Uri sectionUri = Economist.Section.URI;
		// Selects the section row by _id; the code column of the first row is returned, and the
		// cursor is closed even if reading fails.
		Cursor args = resolver.query(sectionUri, null, "_id=" + id, null, null);
		args.moveToFirst();
		try {
			return args.getString(args.getColumnIndex("code"));
		} finally {
			args.close();
		}
	}
	
	private String getAdvertTracking(Context ctx,String id) {
		// A null or empty advert id, or an id with no advert row, gives an empty string rather
		// than null.
		if(!TextUtils.isEmpty(id)) {
			ContentResolver resolver = ctx.getContentResolver();
			Uri articleUri = Economist.Advert.URI;
			Cursor cur = resolver.query(articleUri, new String[]{"tracking"}, "advert_id=?", new String[]{id}, null);
	        try {
	        	if (cur.moveToFirst()) {
	        		return cur.getString(0);
	        	}
	        } finally {
	            cur.close();
	        }
		}
		return "";
	}

	@Override
	public int getCount() {
		int articleCount = articles.getCount();
		// Without full access one extra page is appended for the end page; for example, 12
		// articles give 13 pages, with position 12 being the end page.
		if(!hasFullAccess) {
			articleCount++;
		}
		return articleCount;
	}
	
	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		
		super.destroyItem(container, position, object);
		// Keeps the map limited to fragments the pager still holds.
		this.fragmentMap.remove(position);
	}
	
	public Fragment getFragment(int currentItem) {
		
		// Falls back to building a fresh fragment through getItem, which also stores it in the
		// map, so later calls return that same instance.
		if(fragmentMap.get(currentItem) == null) {
			
			Log.e("Fragment map does not contain item at "+currentItem);
			return getItem(currentItem);
			
		}
			
		return fragmentMap.get(currentItem);
	}
	
	public long getArticleId(int articlePosition) {
		// -1000 marks the end page, distinct from the -1 that getIdInColumn returns for it.
		return articlePosition == articles.getCount() ? -1000 : getIdInColumn("_id", articlePosition);
	}
	
	public long getSectionId(int articlePosition) {
		return getIdInColumn("section_id", articlePosition);
	}
	
	public long getEditionId(int articlePosition) {
		return getIdInColumn("edition_id", articlePosition);
	}
	
	private long getIdInColumn(String columnName, int articlePosition) {
		long value = -1;
		// The end page has no row, so it yields -1. The cursor's position is saved and restored so
		// that reading an id does not move the shared cursor.
		if(articlePosition != articles.getCount()) {
        	int newPos = articles.getPosition();
    		articles.moveToPosition(articlePosition);
        	value = articles.getLong(articles.getColumnIndexOrThrow(columnName));
    		articles.moveToPosition(newPos);
        }		
		return value;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader){
		super.restoreState(state, loader);
		
		if (state != null) {
			Bundle bundle = (Bundle)state;
			Iterable<String> keys = bundle.keySet();
			for(String key : keys) {
				// FragmentStatePagerAdapter saves each fragment under a key beginning with "f";
				// the position is taken from the fragment itself rather than from the key.
				if ( key.startsWith("f") ){                	
					
					Fragment fragment = this.fragmentManager.getFragment(bundle, key);
					
					// Fragments that are not articles, such as the end page, are stored at the
					// end page index.
					int fragmentIndex = articles.getCount();
					if (fragment instanceof SingleArticleFragment) {
						fragmentIndex = ((SingleArticleFragment)fragment).getPageIndex();
					}
					
                	this.fragmentMap.put(fragmentIndex, fragment);
                }
			}	
		}
	}
}
