/*
 * Shows one edition's articles as a horizontally swipeable sequence, with section adverts placed
 * between them, and times each viewed item in analytics. Launch intents carry an edition/article
 * content URI, the starting article ID and an optional playlist flag. On first creation loadData
 * reads the article rows once into the articles list and works out the start position, then
 * updateView builds a new scroll view inside the flinger layout. The scroll view reports each
 * shown item through onViewShown, which ends the previous analytics event, starts the next one and
 * records the item in article and position. After a configuration change the view is rebuilt from
 * the cached list, and the vertical offset is carried over after aspect-ratio scaling.
 */
package uk.co.priraro.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.activity.base.BaseFragmentActivity;
import uk.co.priraro.activity.fling.AbstractHorizontalScrollView;
import uk.co.priraro.activity.fling.ArticleHolder;
import uk.co.priraro.activity.fling.ArticleHorizontalScrollView;
import uk.co.priraro.activity.fling.ArticleScrollViewFactory;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.dao.SectionArticlesDao;
import uk.co.priraro.provider.dao.SectionDao;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.util.PreferenceUtil;

/**
 * Passes itself to each scroll view it creates, so it receives the onViewShown callbacks.
 */
public class Article extends BaseFragmentActivity implements
		AbstractHorizontalScrollView.ViewWatcher<ArticleHolder> {

	public static final String PLAYLIST = "uk.co.priraro.Extra.Playlist";

	public static final String ID_EXTRA = "uk.co.priraro.Extra.ARTICLE_ID_EXTRA";

	private ArticleHorizontalScrollView horizontalScrollView;
	/**
	 * Null until the first loadData and kept afterwards, so rebuilds reuse it without querying
	 * again; advert and article holders sit in display order.
	 */
	private ArrayList<ArticleHolder> articles;

	private List<SectionDao.SectionAdvertHolder> sectionAdverts = new ArrayList<SectionDao.SectionAdvertHolder>();

	/**
	 * Index of the item to open at; set by loadData and then by onViewShown, so a rebuild after
	 * rotation reopens at the current item.
	 */
	private int position = 0;
	/**
	 * Null until the first onViewShown; holds the previously shown item when the next one's origin
	 * is worked out.
	 */
	private ArticleHolder article;

	private long editionId;

	private DisplayMetrics displayMetrics;

	private static final float CORRECTION_FOR_SCROLL = 1.18f;

	/**
	 * The code later reads the edition ID from path segment 1 and treats the last segment as the
	 * starting article ID.
	 */
	public static Intent getIntent(long editionId, long articleId) {

		Uri articleUri = Economist.Edition.URI.buildUpon()
				.appendPath(String.valueOf(editionId))
				.appendPath(Economist.Article.NAME)
				.appendPath(String.valueOf(articleId)).build();
		Intent intent = new Intent(Intent.ACTION_VIEW, articleUri);
		intent.putExtra(ID_EXTRA, articleId);
		return intent;
	}

	public static Intent getIntentForAudio(long editionId, long articleId) {

		Intent intent = getIntent(editionId, articleId);
		intent.putExtra(PLAYLIST, true);
		return intent;
	}

	/**
	 * The URI is used as given, so it must already carry the edition ID at path segment 1 and the
	 * article ID as its last segment.
	 */
	public static Intent getIntentForAudio(Uri data, long articleId) {

		Intent intent = new Intent(Intent.ACTION_VIEW, data);
		intent.putExtra(ID_EXTRA, articleId);
		intent.putExtra(PLAYLIST, true);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		displayMetrics = getResources().getDisplayMetrics();

		resetView(true);
		// Without data, updateView has finished the activity.
		if (isFinishing()) return;

		editionId = Long.parseLong(getIntent().getData().getPathSegments()
				.get(1));

	}

	@Override
	protected void onPause() {
		endAnalyticsEvent();
		super.onPause();
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		displayMetrics = getResources().getDisplayMetrics();

		int scrollY = 0;
		if (horizontalScrollView != null) {

			// Read before resetView replaces the scroll view; a zero offset skips the restore
			// below.
			scrollY = horizontalScrollView.getScrollYOfCurrentlyDisplayedItem();

			scrollY = scaleCorrectlyScrollY(scrollY);
		}

		resetView(false);

		if (scrollY != 0) {

			horizontalScrollView.setScrollYOfCurrentlyDisplayedItem(scrollY);

		}

	}

	@Override
	public void onViewShown(ArticleHolder item, int position) {

		// sendAnalytics runs before article is reassigned because getOrigin and the advert event
		// compare against the previously shown item.
		endAnalyticsEvent();
		sendAnalytics(item);

		article = item;
		this.position = position;
	}

	private void resetView(boolean firstTime) {

		updateView();
	}

	private void updateView() {

		Long id = getIntent().getLongExtra(
				Article.ID_EXTRA, 0);
		updateView(id);
	}

	private void updateView(Long id) {

		Uri data = getIntent().getData();
		if (data == null) {

			finish();
			return;
		}

		// Must run before the view is built, since it fills articles and position; the old view is
		// removed first so the layout holds only one.
		loadData(data, id);
		((LinearLayout) findViewById(R.id.flinger)).removeView(horizontalScrollView);

		horizontalScrollView = new ArticleHorizontalScrollView(this, articles,
				new ArticleScrollViewFactory<ArticleHolder>(), position, this);
		((LinearLayout) findViewById(R.id.flinger))
				.addView(horizontalScrollView);

	}

	// Builds the article list (with interleaved adverts) only once and works
	// out the starting position for the given article ID.
	private void loadData(Uri data, Long savedId) {

		if (articles == null) {

			SectionArticlesDao sectionArticlesDao = new SectionArticlesDao(this);

			SectionDao sectionDao = new SectionDao(this);

			sectionAdverts = sectionDao.getSectionAdverts(data);

			boolean adAdvanceMode = PreferenceUtil.adAdvanceMode(this);

			boolean subscriber = ((SubscriberManager) getApplicationContext())
					.hasAccessToEditionUriWithId(getEditionUri(data));

			boolean fromAudioPlaylist = getIntent().getBooleanExtra(PLAYLIST,
					false);

			Cursor cursor = null;
			// Left holding the last row's section after the loop, for the trailing advert; stays 0
			// when the cursor has no rows.
			Long currentArticleSectionId = 0l;
			int articleIndex = 0;
			try {

				cursor = sectionArticlesDao.getArticlesCursor(
						getArticleDirectoryUri(data), subscriber);

				articles = new ArrayList<ArticleHolder>();
				while (cursor.moveToNext()) {

					ArticleHolder articleHolder = new ArticleHolder();
					currentArticleSectionId = cursor.getLong(cursor
							.getColumnIndex("section_id"));
					Long currentArticleId = cursor.getLong(cursor
							.getColumnIndex("_id"));
					String filename = cursor.getString(cursor
							.getColumnIndex("filename"));
					String advertId = cursor.getString(cursor
							.getColumnIndex("advert_identifier"));

					// Example: rows A (no advert) then B (advert), saved ID B: A takes index 0, so
					// position becomes 1, the advert takes index 1 and B index 2; outside
					// ad-advance mode, or from the playlist, position moves on to B's 2, otherwise
					// it stays on the advert. The increment after the loop then makes it 3 or 2.
					if (savedId.intValue() == currentArticleId.intValue()) {

						position = articleIndex;
					}

					// Skips the advert before the first row only when the editor highlights start
					// with an advert.
					if (hasAdvert(advertId) && hasToConsiderAds(data, articleIndex)) {

						if (savedId.intValue() == currentArticleId.intValue()
								&& (!adAdvanceMode || fromAudioPlaylist)) {

							position++;
						}

						articleHolder.id = currentArticleId;
						articleHolder.isSubscriber = subscriber;
						articleHolder.isAdvert = true;
						articleHolder.content = getAdvertUri(data, advertId);
						articleHolder.advertId = advertId;
						articleHolder.sectionId = currentArticleSectionId;
						articles.add(articleHolder);
						articleIndex++;

						articleHolder = new ArticleHolder();
					}
					articleHolder.id = currentArticleId;
					articleHolder.isSubscriber = subscriber;
					// Content is the edition data URI with the row's filename appended.
					articleHolder.content = data.toString() + "/" + filename;

					String audioFile = cursor.getString(cursor
							.getColumnIndex("audio"));
					// True when the audio column is non-empty.
					articleHolder.hasAudio = hasAdvert(audioFile);
					articleHolder.sectionId = currentArticleSectionId;
					articleIndex++;

					articles.add(articleHolder);
				}

			} finally {
				if (cursor != null) {

					cursor.close();
				}
			}

			// if the last section has an advert

			if (sectionArticlesDao.sectionHasAdd(currentArticleSectionId,
					sectionAdverts)) {

				// ID -1 marks a trailing advert that belongs to no article.
				ArticleHolder articleHolder = new ArticleHolder();
				articleHolder.id = -1l;
				articleHolder.isSubscriber = subscriber;
				articleHolder.isAdvert = true;
				articleHolder.content = getAdvertUri(data,
						getSectionAdvert(currentArticleSectionId));
				articleHolder.sectionId = currentArticleSectionId;
				articles.add(articleHolder);
				articleHolder = new ArticleHolder();
			}

			// Applied to every computed position, including 0 when no row matched the saved ID.
			position++;
		}
	}

	/**
	 * False only at index 0 when the highlights start with an advert; true in every other case.
	 */
	private boolean hasToConsiderAds(Uri data, int articleIndex) {

		boolean editorHighlightHasAnAdd = isEditorHighlightsStartingWithAdvert(data);
		return (editorHighlightHasAnAdd && articleIndex != 0)
				|| !editorHighlightHasAnAdd;
	}

	private boolean hasAdvert(String advertId) {
		return !TextUtils.isEmpty(advertId);
	}

	private boolean isEditorHighlightsStartingWithAdvert(Uri data) {

		Uri editionUri = getEditionUri(data);

		boolean subscriber = ((SubscriberManager) getApplicationContext())
				.hasAccessToEditionUriWithId(editionUri);

		// Non-subscribers get false without querying the DAO.
		if (!subscriber) {

			return false;
		}

		SectionArticlesDao sectionArticlesDao = new SectionArticlesDao(this);
		return sectionArticlesDao.isEditorHighlightsStartingWithAdvert(
				getArticleDirectoryUri(data), sectionAdverts);
	}

	private String getSectionAdvert(Long currentArticleSectionId) {

		String advertIdentifier;
		for (SectionDao.SectionAdvertHolder sectionAdvertHolder : sectionAdverts) {

			if (sectionAdvertHolder.id == currentArticleSectionId.longValue()) {

				advertIdentifier = sectionAdvertHolder.advertIdentifier;
				return advertIdentifier;
			}
		}

		// Empty string when no section advert has this section's ID.
		return "";
	}

	/**
	 * Example: a URI ending in article/42 becomes one ending in article, giving the directory of
	 * all articles.
	 */
	private Uri getArticleDirectoryUri(Uri data) {

		String startingArticleId = data.getLastPathSegment();
		return Uri.parse(data.toString().replace(
				"article/" + startingArticleId, "article"));
	}

	private Uri getEditionUri(Uri data) {

		String editionId = data.getPathSegments().get(1);
		return Uri.parse(Economist.Edition.URI + "/" + editionId);
	}

	private String getAdvertUri(Uri data, String advertId) {

		String editionId = data.getPathSegments().get(1);

		Uri uri = Uri.parse(Economist.Edition.URI + "/" + editionId + "/"
				+ Economist.Advert.NAME + "/" + advertId);

		return uri.toString();
	}

	private void sendAnalytics(ArticleHolder item) {

		// Computed before the issue-date lookup, while article still holds the previous item.
		String origin = getOrigin(item);

		String issueDate = Query.getIssueDateFromEditionId(
				getContentResolver(), editionId);
		// Nothing is tracked when no issue date is found for editionId.
		if (issueDate != null) {

			if (item.isAdvert) {

				// article.id is the previously shown item here, not the advert; an advert shown
				// first (ad-advance mode) gives the id of the article it stands before.
				Analytics.track().startEventViewAdvert(this, issueDate,
						item.advertId, item.sectionId, (article != null ? article : item).id + "", origin);
			} else {

				Analytics.track().startEventViewArticle(this,
						Long.toString(item.id), origin);
			}
		}
	}

	private String getOrigin(ArticleHolder item) {

		// The class's simple name is kept when the intent has neither flag, or when the previous
		// and new IDs are equal.
		String origin = this.getClass().getSimpleName();
		if (article == null) {
			if (getIntent().getBooleanExtra("Table of contents", false)) {
				origin = "Table of contents";
			} else if (getIntent().getBooleanExtra(PLAYLIST, false)) {
				origin = PLAYLIST;
			}

		} else {

			if (article.isAdvert) {
				origin = "Advert";
			} else {

				// An advert shares the ID of the article after it, but a previous advert always
				// yields "Advert" before any ID comparison.
				if (article.id < item.id) {
					origin = "Article swipe left";
				} else if (article.id > item.id) {
					origin = "Article swipe right";

				}
			}
		}

		return origin;
	}

	private void endAnalyticsEvent() {

		// With no item shown yet there is no open event to end.
		if (article != null) {
			if (article.isAdvert) {

				Analytics.track().endEventViewAdvert(this);

			} else {

				Analytics.track().endEventViewArticle(this);
			}

		}
	}

	// Rescales the vertical scroll offset by the screen's aspect ratio after
	// an orientation change.
	private int scaleCorrectlyScrollY(int scrolly) {

		float width = new Float(displayMetrics.widthPixels);
		float height = new Float(displayMetrics.heightPixels);

		float ratio = 0f;

		// Uses the new metrics. Example: 1280x800 landscape gives 0.625 x 1.18 = 0.7375, so offset
		// 1000 becomes 737; 800x1280 portrait gives 1.6 / 1.18 = 1.3559, so 1000 becomes 1355.
		ratio = height / width;

		if (ratio < 1) {

			ratio *= CORRECTION_FOR_SCROLL;

		} else {

			float temp = 1.0f;
			ratio *= temp / CORRECTION_FOR_SCROLL;
		}

		// The cast truncates toward zero.
		return (int) (scrolly * ratio);
	}
}
