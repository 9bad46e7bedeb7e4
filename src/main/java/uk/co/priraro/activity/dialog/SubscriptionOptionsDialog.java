/*
 * Shows a dialog listing subscription options taken from a JSON array, which must be supplied
 * through setJsonArray before the view is created. It reads store prices asynchronously through
 * the application's IabHelper and writes each price back into its option object. It then refreshes
 * the list, so prices appear after the labels. A tapped row's position is passed to the
 * SubscriptionFlowSelection callback and the dialog closes.
 */
package uk.co.priraro.activity.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mutualmobile.androidshared.utils.MMLogger;
import com.newrelic.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.priraro.R;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.billing.IabHelper;
import uk.co.priraro.billing.IabResult;
import uk.co.priraro.billing.Inventory;
import uk.co.priraro.billing.SkuDetails;

public class SubscriptionOptionsDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	/**
	 * Key for each option's price: absent means the price is still loading, JSONObject.NULL means
	 * no price is expected, and a string is the price to show.
	 */
	private static final String SUBSCRIPTION_PRICE = "subscriptionPrice";
	/**
	 * The adapter reads option objects straight from this array by position, so prices are written
	 * into these same objects.
	 */
	private JSONArray jRegion;
	private SubscriptionFlowSelection flowOptions;
	/**
	 * Built in onCreateView; the inventory callback calls notifyDataSetChanged on it.
	 */
	ArrayAdapter<JsonObject> arrayAdapter = null;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
	}

	public void setGoogleOptionCallBack(final SubscriptionFlowSelection flowOptions) {
		this.flowOptions = flowOptions;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_subscription_options, container);
		getDialog().setTitle(getResources().getString(R.string.subscribe_option_title));

		final ListView list = (ListView) view.findViewById(R.id.list_subsciption_options);
		list.setOnItemClickListener(this);

		// Runs before the adapter exists so that options without a productId are already marked
		// with a null price, and their rows never show the progress indicator.
		updateSubPrices();

		createArrayAdapter();

		list.setAdapter(arrayAdapter);
		return view;
	}

	private void createArrayAdapter() {
		// getCount is overridden to use jRegion's length, so the adapter's own item list stays
		// empty and each row is drawn from jRegion.
		arrayAdapter = new ArrayAdapter<JsonObject>(getActivity(), R.layout.list_item_subscription_options) {

			@Override
			public View getView(final int position, View convertView, final ViewGroup parent) {

				if (convertView == null) {
					final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.list_item_subscription_options, parent, false);
				}
				final TextView textView = (TextView) convertView.findViewById(R.id.txt_google_play_subscription_label);

				try {
					final JSONObject jSubOption = jRegion.getJSONObject(position);
					textView.setText(jSubOption.getString("label"));

					// With the price key absent, the progress indicator is left as the layout
					// defines it; with null, it is hidden and no price is shown; with a string,
					// the price replaces the indicator. A JSONException leaves the row partly
					// filled.
					if (jSubOption.has(SUBSCRIPTION_PRICE)) {
						if (jSubOption.isNull(SUBSCRIPTION_PRICE)) {
							convertView.findViewById(R.id.subscription_options_price_progress).setVisibility(View.GONE);
						} else {
							convertView.findViewById(R.id.subscription_options_price_progress).setVisibility(View.GONE);
							convertView.findViewById(R.id.txt_google_play_price).setVisibility(View.VISIBLE);
							((TextView) convertView.findViewById(R.id.txt_google_play_price))
									.setText(jSubOption.getString(SUBSCRIPTION_PRICE));
						}
					}

				} catch (final JSONException e) {
				}

				return convertView;
			}

			@Override
			public int getCount() {
				return jRegion.length();
			}
		};
	}

	private void updateSubPrices() {

		// Product ids to query, one per option that has a productId.
		final List<String> listSubs = new ArrayList<String>();
		// Generate a list of subscriptions
		for (int i = 0; i < jRegion.length(); i++) {
			try {
				if (jRegion.getJSONObject(i).isNull("productId")) {
					// Options without a productId get an explicit null price so their rows stop
					// waiting for one.
					jRegion.getJSONObject(i).put(SUBSCRIPTION_PRICE, JSONObject.NULL);
				} else {
					listSubs.add(jRegion.getJSONObject(i).getString("productId"));
				}
			} catch (final JSONException e) {
				MMLogger.logError(getClass().getSimpleName(), "Error getting product id", e);
			}
		}

		if (listSubs.size() > 0) {

			try {

				final SubscriberManager subscriberManager = (SubscriberManager) getActivity().getApplicationContext();
				subscriberManager.getIabHelper().queryInventoryAsync(true, listSubs,
						new IabHelper.QueryInventoryFinishedListener() {

							@Override
							public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {

								// For each queried id, looks up its SkuDetails and gives the price
								// to at most one unpriced option; if the inventory is null, no
								// price is set, but the list is still refreshed.
								for (int i = 0; i < listSubs.size(); i++) {

									if (inv == null) {
										continue;
									}

									boolean productIdFound = false;
									final SkuDetails skuDetails = inv.getSkuDetails(listSubs.get(i));

									for (int j = 0; j < jRegion.length(); j++) {

										if (productIdFound || skuDetails == null) {
											break;
										}

										try {
											final JSONObject jSubOption = jRegion.getJSONObject(j);

											if (!jSubOption.isNull("productId")) {

												// An option matches when it has no price yet and
												// either its productId equals the SKU ignoring case,
												// or the SKU equals the fixed monthly identifier, in
												// which case the first unpriced option takes it.
												// Example: ids [a, b] with details for both give a's
												// price to the first option and b's price to the
												// second.
												if (!jSubOption.has(SUBSCRIPTION_PRICE)
														&& (jSubOption.getString("productId").equalsIgnoreCase(
																skuDetails.getSku()) || skuDetails.getSku()
																.equalsIgnoreCase(
																		"com.priraro.android.subscription.monthly"))) {
													jSubOption.put(SUBSCRIPTION_PRICE, skuDetails.getPrice());
													productIdFound = true;
												}
											}

										} catch (final JSONException e) {
											e.printStackTrace();
										}
									}
								}
								// Redraws the rows once after all prices are written.
								arrayAdapter.notifyDataSetChanged();
							}
						});
			} catch (final Exception err) {
				MMLogger.logError(SubscriptionOptionsDialog.class.getSimpleName(), "Error querying inventory",
						err);
			}

		}
	}

	@Override
	public void onDestroyView() {
		// For a retained dialog, clearing the dismiss message stops dismissal handling from firing
		// when only the view is torn down.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * @param region
	 *          set JSONArray for subscriptions
	 */
	public void setJsonArray(final JSONArray region) {
		this.jRegion = region;
	}

	/**
	 *         to get the click event
	 */
	public interface SubscriptionFlowSelection {
		/**
		 * Receives the tapped row's index in the JSON array.
		 */
		void onOptionSeclected(int position);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		// flowOptions must have been set with setGoogleOptionCallBack before any click;
		// dismissAllowingStateLoss lets the dialog close even after state has been saved.
		flowOptions.onOptionSeclected(position);
		dismissAllowingStateLoss();
	}

}
