/*
 * Binds back-issue rows to a cover image, a formatted date and one of the save, download or
 * purchase buttons, chosen from subscriber state and the row's statuses. Subscriber state and
 * region are read once in the constructor, so later changes need a new adapter. Every click goes
 * to an IssueHandler set by the caller. The listeners read the handler at click time and do
 * nothing while it is null.
 */
package uk.co.priraro.activity.adapter;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.util.IssueUtils;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.xml.model.Region;

public class BackIssueMonthAdapter extends SimpleCursorAdapter {

	/**
	 * download_status value at which a subscriber's issue shows Save instead of Download.
	 */
	private static final int END_PARSING = 6;
	
	private static final int VIEW_ID = R.layout.list_item_archive_issue_month;
	
	private static final String[] COLUMS = new String[] {
			"publication_date", "publication_date_ut",
			"issue_id", "_id",
			"download_status",
			"purchase_status"};
	
	private static final int[] VIEW_IDS = new int[] {
			R.id.list_item_archive_img, R.id.list_item_archive_subtitle,
			R.id.list_item_archive_save_button,
			R.id.list_item_archive_purchase_button,
			R.id.list_item_archive_download_button };
	private Context context;
	private boolean isSubscriber;
	private String region;

	private IssueHandler issueHandler;
	
	public BackIssueMonthAdapter(Context context, Cursor cursor) {
		// Flags of 0 register no content observer on the cursor.
		super(context, VIEW_ID, cursor, COLUMS, VIEW_IDS,
				0);
		this.context = context;
		// The application object must implement SubscriberManager, or this cast throws
		// ClassCastException.
		this.isSubscriber =  ((SubscriberManager) context.getApplicationContext()).isSubscriber();
		this.region = PreferenceUtil.getRegion(context).name();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Button btnSave = (Button) view
				.findViewById(R.id.list_item_archive_save_button);
		Button btnDownload = (Button) view
				.findViewById(R.id.list_item_archive_download_button);
		Button btnPurchase = (Button) view
				.findViewById(R.id.list_item_archive_purchase_button);
		setAvailabilityStatus(cursor, btnSave, btnDownload, btnPurchase, view);
		final Long id = cursor
				.getLong(cursor.getColumnIndex("_id"));
		int date = cursor.getInt(cursor.getColumnIndex(
				"publication_date"
				));
		// The cover URI is built from the integer publication_date and the stored region, and its
		// small bitmap is loaded while binding.
		final String uri = Economist.Edition.coverFor(Economist.Edition.from(date, Region.valueOf(this.region))).toString();
		final ImageView image = (ImageView) view.findViewById(R.id.list_item_archive_img);
			image.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View paramView) {
					// The cover passes the row's _id, while the buttons pass issue_id.
					if (issueHandler != null && isIssueDownloaded(id)){
						issueHandler.loadEdition(id);
					}	
				}
			});
		image.setImageBitmap(EconomistApplication.getSmallCover(context,uri));

		// The subtitle uses the long publication_date_ut, while the cover uses the int
		// publication_date.
		Long dateUt = cursor.getLong(cursor.getColumnIndex("publication_date_ut"));
		TextView subtitle = (TextView) view.findViewById(R.id.list_item_archive_subtitle);
		super.setViewText(subtitle, IssueUtils.formatToEconomistDateFormat(dateUt));
	}

	private boolean isIssueDownloaded(Long id) {
		return Economist.Edition.isDownloaded(context, id);
	}

	private void setAvailabilityStatus(Cursor cursor, Button save,
			Button download, Button purchase, final View container) {
		final Long issueId = cursor.getLong(cursor
				.getColumnIndex("issue_id"));
		int downloadStatus = cursor.getInt(cursor
				.getColumnIndex("download_status"));
		int purchaseStatus = cursor.getInt(cursor
				.getColumnIndex("purchase_status"));
		// Subscribers never see Purchase: status END_PARSING shows Save, and any other status
		// shows Download with the subscriber flag. For other users, purchase_status 1 shows
		// Download and hides Purchase, and any other value shows only Purchase.
		if (isSubscriber) {
			purchase.setVisibility(View.GONE);
			if (downloadStatus == END_PARSING) {
				save.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (issueHandler != null) {
							issueHandler.save(issueId);
						}
					}
				});
				save.setVisibility(View.VISIBLE);
				download.setVisibility(View.GONE);
			} else {
				// The date is read as a string at bind time and captured for the download
				// callback.
				final String date = cursor.getString(cursor
						.getColumnIndex("publication_date"));
				download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (issueHandler != null) {
							issueHandler.download(issueId, date, isSubscriber,
									container);
						}
					}
				});
				download.setVisibility(View.VISIBLE);
				save.setVisibility(View.GONE);
			}
		} else {
			if (purchaseStatus == 1) {
				final String date = cursor.getString(cursor
						.getColumnIndex("publication_date"));
				download.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (issueHandler != null) {
							// we now sure that this user isn't subscriber
							issueHandler.download(issueId, date, true,
									container);
						}
					}
				});
				download.setVisibility(View.VISIBLE);
				purchase.setVisibility(View.GONE);
			} else {
				download.setVisibility(View.GONE);
				save.setVisibility(View.GONE);
				purchase.setVisibility(View.VISIBLE);
				purchase.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (issueHandler != null) {
							issueHandler.purchase(issueId);
						}
					}
				});
			}
		}

	}

	public void setIssueHandler(IssueHandler issueHandler) {
		this.issueHandler = issueHandler;
	}

	/**
	 * Callbacks for row actions: save, download and purchase receive issue_id, loadEdition
	 * receives _id, and download also gets the row view.
	 */
	public interface IssueHandler {
		public void save(Long issueId);

		public void download(Long issueId, String date, boolean isSubscriber,
				View container);

		public void purchase(Long issueId);
		
		public void loadEdition(Long issueId);
	}
}
