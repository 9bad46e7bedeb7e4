/*
 * Builds one cover view per document, each with a cover image, a title label, a progress bar and
 * an action button, and loads cover images lazily, one request in flight at a time. setDocuments
 * copies the list, moves change observers to the new documents and rebuilds the index-aligned
 * views and cover-state lists, reusing the views of documents that remain. renderDocuments queues
 * covers for visible views, and scheduleCoverUpdates loads the queued cover nearest the priority
 * document on a background queue and applies it on the main queue. Document state and progress
 * changes reach each view's progress bar and button through observeValueForKeyPath, and network or
 * authorisation notifications re-title every button.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentPickerSource {
	/**
	 * Cover-loading states kept per document in coverImageStates; the same values also serve as
	 * view tags for findViewWithTag, so changing a number changes which subview is found.
	 */
	protected final int KGCoverStateHidden = 0;
	protected final int KGCoverStateQueued = 1;
	protected final int KGCoverStateLoading = 2;
	protected final int KGCoverStateFailed = 3;
	protected final int KGCoverStateRetryLoading = 4;
	protected final int KGCoverStateBroken = 5;
	protected final int KGCoverStateReady = 6;
	protected final int KGCoverStateNeedsRefresh = 7;
	
	
	/**
	 * documents, views and coverImageStates are index-aligned: entry i of each describes the same
	 * document, and all three are null or rebuilt together in refreshWithPreviousDocuments.
	 */
	protected ArrayList<Document> documents;
	protected ArrayList<Integer> coverImageStates;
	protected ArrayList<View> views;
	/**
	 * True while a cover is being fetched; scheduleCoverUpdates returns early while it is set,
	 * which keeps at most one fetch running.
	 */
	protected boolean loadingCover;
	/**
	 * Centre of the outward search in nextQueuedItem, so covers nearest this document load first.
	 */
	protected Document priorityDocument;
	/**
	 * Indexed by document state: refreshButton uses the state number directly as the index into
	 * this list.
	 */
	protected ArrayList<String> buttonTitles;
	protected DocumentPickerSourceDelegate delegate;
	private Context context;
	
	public Object init() {
		// The order of these titles must match the state numbers tested in refreshButton, plus
		// index 7 for documents that need to be bought.
		setButtonTitles(new ArrayList<String>(Arrays.asList(StringUtils.getLocalizedString("pugpig_button_docpicker_new", "Download"),
                StringUtils.getLocalizedString("pugpig_button_docpicker_updated", "Update"),
                StringUtils.getLocalizedString("pugpig_button_docpicker_authorising", "Authorising..."),
                StringUtils.getLocalizedString("pugpig_button_docpicker_downloading", "Downloading..."),
                StringUtils.getLocalizedString("pugpig_button_docpicker_processing", "Unpacking..."),
                StringUtils.getLocalizedString("pugpig_button_docpicker_downloaded", "Read"),
                StringUtils.getLocalizedString("pugpig_button_docpicker_clearing", "Resetting..."),
                StringUtils.getLocalizedString("pugpig_button_docpicker_requiresauthorisation", "Buy"))));
		// Both observers call refreshButtons by name, so renaming that method silently stops
		// button updates on network or authorisation changes.
		NetworkReachability.addObserver(this, "refreshButtons");
		NotificationCenter.addObserver(this, "refreshButtons", "KGAuthChangeNotification", null);
		return this;
	}
	
	/**
	 * Detaches the image view, clears its drawable, recycles the old bitmap only once the view no
	 * longer refers to it, re-inserts the view at its old index and then sets the new bitmap. The
	 * view must have a ViewGroup parent, and its current drawable, if any, must be a
	 * BitmapDrawable.
	 */
	void forceImageUpdate(ImageView imageView, Bitmap image) {
		ViewGroup parent = (ViewGroup) imageView.getParent();
		int index = parent.indexOfChild(imageView);
		parent.removeView(imageView);
		BitmapDrawable oldDrawable = (BitmapDrawable) imageView.getDrawable();
		Bitmap oldBitmap = oldDrawable != null ? oldDrawable.getBitmap() : null;
		imageView.setImageBitmap(null);
		imageView.setImageDrawable(null);
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		parent.addView(imageView, index);
		if (image != null) {
			imageView.setImageBitmap(image);
		}
	}
	
	/**
	 * True only when both sides are larger; for example an 800 by 600 image against a 768 by 1024
	 * size gives false.
	 */
	boolean shouldScaleImage(Bitmap image, Size size) {
		return image.getWidth() > size.width && image.getHeight() > size.height;
	}
	
	// View tags: 1 cover layout, 2 cover image, 3 label, 4 button, 5 progress, 6 activity indicator
	private View createViewForDocument(Document document, Size size) {
		Rect frame = new Rect(0, 0, size.width, size.height);
		
		AbsoluteLayout view = new FixedAbsoluteLayout(getContext());
		
		ViewUtils.setViewFrame(view, frame);
		
		AbsoluteLayout coverLayout = new FixedAbsoluteLayout(getContext());
		ViewUtils.setViewFrame(coverLayout, frame);
		
		float width = coverLayout.getWidth();
		float height = coverLayout.getHeight();
		coverLayout.setTag(KGCoverStateQueued);
		coverLayout.setBackgroundColor(Color.TRANSPARENT);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setTag(2);
		imageView.setBackgroundColor(Color.WHITE);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		ViewUtils.addSubview(coverLayout, imageView, new Rect(0, 0, width, height));
		
		ActivityIndicatorView activityIndicatorView = new ActivityIndicatorView(getContext());
		activityIndicatorView.setTag(KGCoverStateReady);
		ViewUtils.addSubview(coverLayout, activityIndicatorView, new Rect(0, 0, coverLayout.getWidth(), coverLayout.getHeight()));
		
		ProgressView progressView = new ProgressView(getContext());
		progressView.setTag(KGCoverStateBroken);
		// Progress bar is 80 percent of the cover width, centred horizontally, 10 high and raised
		// 10 percent of the height above the bottom edge; for a 768 by 1024 cover that is x 76.8,
		// y 911.6, width 614.4.
		ViewUtils.addSubview(coverLayout, progressView, new Rect((width - width * 0.8f) / 2, height - 10 - height * 0.1f, width * 0.8f, 10));
		
		progressView.setVisibility(document.state() == 3 || document.state() == 4 ? View.VISIBLE : View.GONE);
		
		view.addView(coverLayout);
		
		Label label = new Label(getContext());
		label.setTag(KGCoverStateFailed);
		label.setTextColor(Color.WHITE);
		label.setShadowLayer(1.0f, 1.0f, 1.0f, Color.DKGRAY);
		label.setBackgroundColor(Color.TRANSPARENT);
		label.setGravity(Gravity.CENTER);
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setMaxLines(1);
		label.setText(document.name());
		view.addView(label);
		
		Button button = new Button(getContext());
		button.setTag(KGCoverStateRetryLoading);
		button.setTextColor(Color.BLACK);
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.DKGRAY));
		drawable.addState(new int[] { }, new ColorDrawable(Color.WHITE));
		button.setBackground(drawable);
		button.setPadding(0, 0, 0, 0);
		view.addView(button);
		
		return view;
	}
	
	/**
	 * Gives the delegate a chance to lay out each view before its cover is queued or released;
	 * views must hold one entry per document.
	 */
	public void renderDocuments() {
		if (documents != null) {
			for (int i = 0;i < documents.size();i++) {
				Document document = documents.get(i);
				View view = views.get(i);
				if (delegate != null) {
					delegate.documentPickerSourceWillRenderDocument(this, document, view);
				}
				updateCoverImageForItem(i);
			}
		}
	}
	
	public void setDocuments(ArrayList<Document> documents) {
		// Compared by identity, so passing the same list instance again does nothing even if its
		// contents changed.
		if (documents != this.documents) {
			setPriorityDocument(null);
			// Observers are removed from the old documents before the field is replaced, otherwise
			// they could not be reached to unregister.
			removeDownloadObservers();
			ArrayList<Document> oldDocuments = this.documents;
			// A copy is kept, so later changes to the caller's list do not reach the views.
			this.documents = documents != null ? new ArrayList<Document>(documents) : null;
			addDownloadObservers();
			refreshWithPreviousDocuments(oldDocuments);
		}
	}
	
	public ArrayList<Document> documents() {
		return documents;
	}
	
	ArrayList<View> views() {
		return views;
	}
	
	ArrayList<Integer> coverImageStates() {
		return coverImageStates;
	}
	
	ArrayList<String> buttonTitles() {
		return buttonTitles;
	}
	
	void setButtonTitles(ArrayList<String> buttonTitles) {
		this.buttonTitles = buttonTitles;
	}
	
	boolean loadingCover() {
		return loadingCover;
	}
	
	public Document priorityDocument() {
		return priorityDocument;
	}
	
	public void setPriorityDocument(Document priorityDocument) {
		this.priorityDocument = priorityDocument;
	}
	
	public DocumentPickerSourceDelegate delegate() {
		return delegate;
	}

	public void setDelegate(DocumentPickerSourceDelegate delegate) {
		// The outgoing delegate is told every view is removed and the incoming one that every view
		// is added, so each delegate sees matched add and remove calls.
		if (delegate != this.delegate) {
			if (views != null && this.delegate != null) {
				for (int i = 0;i < views.size();i++) {
					Document document = documents.get(i);
					View view = views.get(i);
					this.delegate.documentPickerSourceDidRemoveDocument(this, document, view);
				}
			}
			this.delegate = delegate;
			if (views != null && this.delegate != null) {
				for (int i = 0;i < views.size();i++) {
					Document document = documents.get(i);
					View view = views.get(i);
					this.delegate.documentPickerSourceDidAddControlsForDocument(this, document, view);
				}
			}
		}
	}
	
	/**
	 * Matches either one of the root views itself or any view nested inside one, such as its
	 * button, by walking the parent chain; returns null when the view belongs to no document.
	 */
	public Document documentForView(View view) {
		Document document = null;
		if (views != null) {
			for (int i = 0;i < views.size();i++) {
				ViewGroup v = (ViewGroup) views.get(i);
				if (v == view) {
					document = documents.get(i);
					break;
				}
	            ViewParent parent = view.getParent();
				while (parent != null) {
					if (v == parent) {
						document = documents.get(i);
		                break;
					}
   	                parent = parent.getParent();
	            }
			}
		}
		return document;
	}
	
	void addDownloadObservers() {
		if (documents != null) {
			for (int i = 0;i < documents.size();i++) {
				Document document = documents.get(i);
				// The three key paths registered here are the ones observeValueForKeyPath routes:
				// coverImage to the cover refresh, the other two to the progress refresh.
				document.addObserver(this, "state", 0, null);
				document.addObserver(this, "downloadProgress", 0, null);
				document.addObserver(this, "coverImage", 0, null);
			}
		}
	}
	
	void removeDownloadObservers() {
		if (documents != null) {
			for (int i = 0;i < documents.size();i++) {
				Document document = documents.get(i);
				document.removeObserver(this, "state");
				document.removeObserver(this, "downloadProgress");
				document.removeObserver(this, "coverImage");
			}
		}
	}
	
	void refreshButtons() {
		if (views != null) {
			for (int i = 0;i < documents.size();i++) {
				Button button = (Button) views.get(i).findViewWithTag(KGCoverStateRetryLoading);
				if (button != null) {
					refreshButton(button, documents.get(i));
				}
			}
		}
	}
	
	public void refreshButton(Button button, Document document) {
		// Checked before the branches because a document in state 1 shows the index 5 title while
		// offline.
		boolean offline = !NetworkReachability.isNetworkReachable();
		String title;
		// Earlier branches win: states 6, 3, 4 and 2 disable the button whatever the purchase
		// status, and the purchase check only applies to states not handled above it. A state
		// outside the listed cases gets an empty title and leaves the enabled flag unchanged.
		if (document.state() == 6) {
			title = buttonTitles.get(document.state());
			button.setEnabled(false);
		} else if (document.state() == 3) {
			title = buttonTitles.get(document.state());
			button.setEnabled(false);
		} else if (document.state() == 4) {
			title = buttonTitles.get(document.state());
			button.setEnabled(false);
		} else if (document.state() == 2) {
			title = buttonTitles.get(document.state());
			button.setEnabled(false);
		} else if (document.state() == 5 || (document.state() == 1 && offline)) {
			title = buttonTitles.get(5);
			button.setEnabled(true);
		} else if (document.requiresAuthorisation() && !document.isPurchased()) {
			title = buttonTitles.get(7);
			button.setEnabled(true);
		} else if (document.state() == 1) {
			title = buttonTitles.get(document.state());
			button.setEnabled(true);
		} else if (document.state() == 0) {
			title = buttonTitles.get(document.state());
			button.setEnabled(true);
		} else {
			title = "";
		}
		button.setText(title);
	}
	
	/**
	 * Records each cover's size before the delegate refresh; if the delegate resizes a cover that
	 * was already Ready, it is marked NeedsRefresh so the next render loads it again at the new
	 * size. Nothing happens without a delegate.
	 */
	public void refreshDocuments() {
		if (delegate != null) {
			if (documents != null) {
				for (int i = 0;i < documents.size();i++) {
					View view = views.get(i);
					Document document = documents.get(i);
					View imageView = view.findViewWithTag(2);
					Size size = new Size(imageView.getWidth(), imageView.getHeight());
					delegate.documentPickerSourceDidRefreshDocument(this, document, view);
					if (!size.equals(new Size(imageView.getWidth(), imageView.getHeight())) && coverImageStates.get(i) == KGCoverStateReady) {
						coverImageStates.set(i, KGCoverStateNeedsRefresh);
					}
				}
			}
		}
	}
	
	void refreshProgressForDocument(Document document) {
		int idx = documents.indexOf(document);
		// Changes from a document no longer in the current list are ignored.
		if (idx == -1) {
			return;
		}
		View view = views.get(idx);
		ProgressView progressView = (ProgressView) view.findViewWithTag(KGCoverStateBroken);
		if (progressView != null) {
			progressView.setVisibility(document.state() == 3 || document.state() == 4 ? View.VISIBLE : View.GONE);
			progressView.setProgress(document.downloadProgress());
		}
		Button button = (Button) view.findViewWithTag(KGCoverStateRetryLoading);
		if (button != null) {
			refreshButton(button, document);
		}
	}
	
	void refreshCoverImageForDocument(Document document) {
		int idx = documents.indexOf(document);
		if (idx == -1) {
			return;
		}
		View view = views.get(idx);
		ImageView imageView = (ImageView) view.findViewWithTag(2);
		if (imageView != null) {
			// The old image is dropped and the state reset to Hidden, so the following
			// renderDocuments queues the cover again if its view is visible.
			forceImageUpdate(imageView, null);
		}
		coverImageStates.set(idx, KGCoverStateHidden);
		View activity = view.findViewWithTag(KGCoverStateReady);
		if (activity != null) {
			activity.setVisibility(View.GONE);
		}
		renderDocuments();
		
	}
	
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		if (keyPath.equals("coverImage")) {
			refreshCoverImageForDocument((Document) object);
		} else {
			refreshProgressForDocument((Document) object);
		}
	}
	
	/**
	 * Visible items that are Hidden or NeedsRefresh become Queued; the spinner is shown only for
	 * Hidden, so a NeedsRefresh cover keeps its old image without a spinner until the new one
	 * arrives. Hidden views release their bitmap and return to Hidden, so they reload when shown
	 * again.
	 */
	void updateCoverImageForItem(int idx) {
		View view = views.get(idx);
		int coverImageState = coverImageStates.get(idx);
		View activity = view.findViewWithTag(KGCoverStateReady);
		if (view.getVisibility() == View.VISIBLE) {
			
			
			if (coverImageState == KGCoverStateHidden || coverImageState == KGCoverStateNeedsRefresh)
			{
				coverImageStates.set(idx, KGCoverStateQueued);
				if (activity != null) {
					activity.setVisibility(coverImageState != KGCoverStateNeedsRefresh ? View.VISIBLE : View.GONE);
				}
				// Zero delay defers the fetch until after the current pass, so a whole render pass
				// can queue items before one is picked.
				Dispatch.performSelectorAfterDelay(this, "scheduleCoverUpdates", null, 0);
			}
		} else {
			if (coverImageState != KGCoverStateHidden) {
				coverImageStates.set(idx, KGCoverStateHidden);
				if (activity != null) {
					activity.setVisibility(View.GONE);
				}
				ImageView imageView = (ImageView) view.findViewWithTag(2);
				forceImageUpdate(imageView, null);
			}
		}
	}
	
	// Searches outwards from the priority document for a queued cover; falls back to the first failed one.
	private int nextQueuedItem() {
		int itemIndex = -1;
		if (coverImageStates != null) {
			int retryIndex = documents.indexOf(priorityDocument);
			boolean found = false;
			// Candidates are checked in the order p, p-1, p+1, p-2, p+2 and so on, out to offset
			// size-1. With four covers and priority index 1 the order is 1, 0, 2, -1, 3, -2, 4,
			// and out-of-range indices are skipped.
			for (int idx = 2;idx <= coverImageStates.size() * 2;idx++) {
				if (retryIndex >= 0 && retryIndex < coverImageStates.size() && coverImageStates.get(retryIndex) == KGCoverStateQueued) {
					found = true;
					break;
				}
				retryIndex = idx / 2 * (idx % 2 == 0 ? -1 : 1) + documents.indexOf(priorityDocument);
			}
			
			if (found) {
				return retryIndex;
			}
			// With nothing Queued, the first Failed cover gets a retry; indexOf boxes the constant
			// and compares by value.
			itemIndex = coverImageStates.indexOf(KGCoverStateFailed);
		}
		return itemIndex;
	}
	
	void scheduleCoverUpdates() {
		if (loadingCover) {
			return;
		}
		int itemIndex = nextQueuedItem();
		if (itemIndex == -1) {
			return;
		}
		// A first attempt becomes Loading and a retry RetryLoading, which decides whether a later
		// null image ends in Failed or Broken.
		coverImageStates.set(itemIndex, coverImageStates.get(itemIndex) == KGCoverStateFailed ? KGCoverStateRetryLoading : KGCoverStateLoading);
		setLoadingCover(true);
		
		final Document finalDoc = documents.get(itemIndex);
		View view = views.get(itemIndex);
		// The size is read now, on the main thread, and passed to the background fetch.
		final Size coverSize = new Size(view.findViewWithTag(2).getWidth(), view.findViewWithTag(2).getHeight());
		final DocumentPickerSource finalDocPicker = this;

		Dispatch.globalQueue(0).post(new Runnable() {
			@Override
			public void run() {
				final Bitmap finalImage = finalDoc.coverImage(coverSize);
				Dispatch.mainQueue().post(new Runnable() { 
					@Override
					public void run() {
						// The list may have been replaced and the item re-queued or hidden while
						// the fetch ran, so the result is applied only if the document is still
						// present and its state is still Loading or RetryLoading; otherwise it is
						// discarded.
						if (documents != null) {
							int idx = documents.indexOf(finalDoc);
							if (idx != -1) {
								int coverState = coverImageStates.get(idx);
	
								if (coverState == KGCoverStateLoading || coverState == KGCoverStateRetryLoading) {
									if (finalImage != null)
									{
										View view = views.get(idx);
	
										ImageView imageView = (ImageView) view.findViewWithTag(2);
										forceImageUpdate(imageView, finalImage);
										
										View activity = view.findViewWithTag(KGCoverStateReady);
										if (activity != null) {
											activity.setVisibility(View.GONE);
										}
										coverImageStates.set(idx, KGCoverStateReady);
									}
									else
									{
										// A null image after a first attempt becomes Failed,
										// eligible for one retry; after a retry it becomes Broken
										// and is not picked again.
										coverImageStates.set(idx, coverState == KGCoverStateLoading ? KGCoverStateFailed : KGCoverStateBroken);
									}
								}
							}
						}
						// Cleared even when the result was discarded, then the next queued cover
						// is scheduled, which chains fetches until none remain.
						setLoadingCover(false);
						Dispatch.performSelectorAfterDelay(finalDocPicker, "scheduleCoverUpdates", null, 0.0f);
					}
				});
			}
		});
	}
	
	void refreshWithPreviousDocuments(ArrayList oldDocuments) {
		int count = documents != null ? documents.size() : 0;
		// Old views and states are captured only when there was an old list, since they are
		// index-aligned with it.
		ArrayList<View> oldViews = oldDocuments != null ? views : null;
		ArrayList<Integer> oldCoverImageStates = oldDocuments != null ? coverImageStates : null;
		if (count == 0) {
			setViews(null);
			setCoverImageStates(null);
		} else {
			setViews(new ArrayList<View>(count));
			setCoverImageStates(new ArrayList<Integer>(count));
			// Cover loading starts from the first document after every rebuild.
			setPriorityDocument(documents.get(0));
			for (int docIndex = 0;docIndex < documents.size();docIndex++) {
				Document document = documents.get(docIndex);
				View view = null;
				int coverImageState = 0;
				if (oldDocuments != null) {
					int index = oldDocuments.indexOf(document);
					if (index != -1) {
						view = oldViews.get(index);
						// A reused view keeps its image when it was Ready and reloads it through
						// NeedsRefresh; any other state restarts from Hidden, so an in-flight
						// fetch for it is discarded.
						coverImageState = oldCoverImageStates.get(index) == KGCoverStateReady ? KGCoverStateNeedsRefresh : KGCoverStateHidden;
					}
				}
				if (view == null) {
					// New views are built at a fixed 768 by 1024 and the delegate is told about
					// them right away.
					view = createViewForDocument(document, new Size(768, 1024));
					if (delegate != null) {
						delegate.documentPickerSourceDidAddControlsForDocument(this, document, view);
					}
				}
				views.add(view);
				coverImageStates.add(coverImageState);
			}
		}
		if (oldViews != null && delegate != null) {
			for (int index = 0;index < oldViews.size();index++) {
				View view = oldViews.get(index);
				// Old views not carried into the new list are reported removed, paired with their
				// old documents by index.
				if (views == null || !views.contains(view)) {
					delegate.documentPickerSourceDidRemoveDocument(this, (Document) oldDocuments.get(index), view);
				}
			}
		}
		refreshButtons();
		refreshDocuments();
		renderDocuments();
	}

	public void setContext(Context context) {
		this.context = context;
	}
	
	private Context getContext() {
		return context;
	}
	
	void setViews(ArrayList<View> newViews) {
		this.views = newViews;
	}

	void setCoverImageStates(ArrayList<Integer> newCoverImageStates) {
		this.coverImageStates = newCoverImageStates;
	}

	void setLoadingCover(boolean newLoadingCover) {
		this.loadingCover = newLoadingCover;
	}
}
