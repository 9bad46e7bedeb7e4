/*
 * Turns a parsed Edition into one list of insert operations and hands it to the content resolver
 * in a single applyBatch call. The ad bundles come first, then each advert followed by its
 * creatives, then each section followed by its articles. Child rows get their parent's id through
 * back references, which point at the parent's position in that same list. A parent must therefore
 * be added before its children, and the list must not be reordered.
 */
package com.priraro.persistance;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.priraro.parser.model.Ad;
import com.priraro.parser.model.AdsBundle;
import com.priraro.parser.model.Article;
import com.priraro.parser.model.Creative;
import com.priraro.parser.model.Edition;
import com.priraro.parser.model.Section;

import java.util.ArrayList;

import uk.co.priraro.Economist;

/**
 * Writes the sections, articles, adverts, creatives and ad bundles of one parsed edition variant
 * into the provider in one batch. Sections of the full variant get access 2, those of the basic
 * variant access 0; EditionLifecycle then marks the sections both share.
 */
public class EditionPersistable {
	private final Context context;
	private final long editionId;
	/**
	 * Fixed per instance: it sets is_full on the ad bundles and access on the sections, so writing
	 * both variants of an edition takes two instances.
	 */
	private final boolean full;

	public EditionPersistable(Context context, long editionId, boolean full) {
		this.context = context;
		this.editionId = editionId;
		this.full = full;
	}

	public void persist(Edition edition) throws RemoteException, OperationApplicationException {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		for (AdsBundle bundle : edition.adsBundles) {
			operations.add(ContentProviderOperation.newInsert(Economist.AdBundle.URI)
					.withValue("edition_id", editionId)
					.withValue("url", bundle.url == null ? null : bundle.url.trim())
					.withValue("method", bundle.method == null ? null : bundle.method.name())
					.withValue("type", bundle.type)
					.withValue("is_full", full ? 1 : 0).build());
		}
		for (Ad ad : edition.ads) {
			// Position the advert insert is about to take; each creative's advert_id back
			// reference resolves to the row id that insert produces. For example, with two bundles
			// already queued, the advert sits at 2.
			int advert = operations.size();
			operations.add(ContentProviderOperation.newInsert(Economist.Advert.URI)
					.withValue("advert_id", ad.id)
					.withValue("edition_id", editionId)
					.withValue("placement", ad.placement == null ? null : ad.placement.name())
					.withValue("tracking", ad.tracking).build());
			for (Creative creative : ad.creatives) {
				// The type is stored as its ordinal (online 0, offline 1), so reordering
				// Creative.Type changes what stored rows mean.
				operations.add(ContentProviderOperation.newInsert(Economist.Creative.URI)
						.withValueBackReference("advert_id", advert)
						.withValue("type", creative.type.ordinal())
						.withValue("url", creative.url)
						.withValue("portrait", creative.portrait)
						.withValue("landscape", creative.landscape)
						.withValue("html", creative.html)
						.withValue("gestures", creative.gestures ? 1 : 0).build());
			}
		}
		// Counts across all sections of this edition from 0, so order_index follows the order of
		// the parsed list.
		int order = 0;
		for (Section section : edition.sections) {
			// Same back reference scheme as for adverts: every article below links to this
			// section's future row id.
			int sectionRef = operations.size();
			operations.add(ContentProviderOperation.newInsert(Economist.Section.URI)
					.withValue("edition_id", editionId)
					.withValue("order_index", order++)
					.withValue("code", section.code)
					.withValue("title", section.title == null ? null : section.title.trim())
					.withValue("content", section.content)
					.withValue("audio", section.audio)
					.withValue("preview", section.preview ? 1 : 0)
					.withValue("access", full ? 2 : 0).build());
			for (Article article : section.articles) {
				ContentProviderOperation.Builder insert = ContentProviderOperation.newInsert(Economist.Article.URI)
						.withValueBackReference("section_id", sectionRef)
						.withValue("filename", article.filename == null ? null : article.filename.trim())
						.withValue("fly", article.fly)
						.withValue("headline", article.headline)
						.withValue("rubric", article.rubric)
						.withValue("audio", article.audio)
						.withValue("sharing_url", article.sharing)
						.withValue("sharing_thumbnail", article.thumbnail)
						.withValue("tracking", article.tracking);
				// Articles without an advert leave advert_type and advert_identifier unset.
				if (article.ad != null) {
					// A fixed advert has type 0, a random one its index, as the older handler stores them.
					boolean random = article.ad.placement == Ad.Placement.random;
					// A random advert with index 3 stores 3; a fixed advert, or one with no
					// placement, stores 0.
					insert.withValue("advert_type", random ? article.ad.index : 0);
					insert.withValue("advert_identifier", article.ad.id);
				}
				operations.add(insert.build());
			}
		}
		// Nothing is written before this call. Its RemoteException or
		// OperationApplicationException passes straight to the caller.
		context.getContentResolver().applyBatch(Economist.AUTHORITY, operations);
	}
}
