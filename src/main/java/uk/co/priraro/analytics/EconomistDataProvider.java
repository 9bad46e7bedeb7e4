/*
 * Supplies the values the analytics layer asks for through DataProvider, fetching each one on
 * demand from app-wide settings, shared preferences, database DAOs, the content resolver,
 * resources or Build. Nothing is cached: each call queries its source again, and the DAO-backed
 * methods create a new DAO for every call. Several answers are the names of the private enums at
 * the end, so renaming an enum constant changes the reported value.
 */
package uk.co.priraro.analytics;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.Date;

import uk.co.priraro.Economist;
import uk.co.priraro.R;
import uk.co.priraro.analytics.dao.DataProvider;
import uk.co.priraro.application.EconomistApplication;
import uk.co.priraro.application.SubscriberManager;
import uk.co.priraro.provider.dao.ArticleDao;
import uk.co.priraro.provider.dao.SectionArticlesDao;
import uk.co.priraro.provider.util.Query;
import uk.co.priraro.util.DateUtils;
import uk.co.priraro.util.DeviceUtil;
import uk.co.priraro.util.PreferenceUtil;
import uk.co.priraro.util.SubscriberTypeEnum;
import uk.co.priraro.util.image.DisplayUtils;

public class EconomistDataProvider implements DataProvider {

	private final Context context;
	/**
	 * One DisplayUtils instance serves every isPortrait call on this provider.
	 */
	private final DisplayUtils display = new DisplayUtils();

	public EconomistDataProvider(Context context) {
		this.context = context;
	}

	@Override
	public long getEditionId(String articleId) {
		// The article id arrives as text and is parsed here; a non-numeric or null id throws
		// NumberFormatException to the caller.
		return new ArticleDao().getEditionId(context, Long.parseLong(articleId));
	}

	@Override
	public String getOmnitureServer() {
		return EconomistApplication
				.getConfigurableSettings().getOmnitureServer();
	}

	@Override
	public String getOmnitureRSID() {
		return EconomistApplication.getConfigurableSettings()
				.getOmnitureRSID();
	}

	@Override
	public String getArticleTracking(String articleId) {
		return new SectionArticlesDao(context).getArticleTracking(articleId);
	}

	@Override
	public String getArticleStoryTitle(String articleID) {
		return new ArticleDao().getArticleStoryTitle(context,
				Long.parseLong(articleID));
	}

	@Override
	public String getEditionType(String issueDate) {
		// Requires the Application object to be a SubscriberManager; otherwise this cast throws
		// ClassCastException.
		SubscriberManager sm = (SubscriberManager)context.getApplicationContext();
		// A null or empty issue date reports "free". Otherwise the result is "paid" only when the
		// subscriber has access to that issue, so an issue the user cannot open also reports
		// "free".
		return (TextUtils.isEmpty(issueDate)) ? PaidFree.free.name()
				: sm.hasAccessToIssueDate(issueDate) ? PaidFree.paid.name()
						: PaidFree.free.name();
	}

	@Override
	public String getFontSize() {
		// Concatenating with "" turns the stored font size into its text form.
		return PreferenceUtil.getFontSize(context) + "";
	}

	@Override
	public String getGmtBaseDate(Date date) {

		return DateUtils.getGmtBaseDate(date);
	}

	@Override
	public String getGmtDateOfTheFirstSaturday(Date date) {

		return DateUtils.getGmtDateOfTheFirstSaturday(date);
	}

	@Override
	public String getGmtTime(Date date) {

		return DateUtils.getGmtTime(date);
	}

	@Override
	public String getIssueDateFromEditionId(long editionId) {
		// -1 marks an unknown edition and yields null without querying the content resolver.
		if (editionId != -1) {
			return Query.getIssueDateFromEditionId(context.getContentResolver(),
					editionId);
		}
		return null;
	}

	@Override
	public String getLocalHourOfTheDay(Date date) {
		return DateUtils.getLocalHourOfTheDay(date);
	}

	@Override
	public String getLoginStatus() {
		// Reports "y" or "n", taken from the YesNo constant names.
		return (PreferenceUtil.isLoggedIn(context)) ? YesNo.y.name()
				: YesNo.n.name();
	}

	@Override
	public String getReferralCampaign() {
		return PreferenceUtil.getReferralCampaign(context);
	}

	@Override
	public String getReferralMedium() {
		return PreferenceUtil.getReferralMedium(context);
	}

	@Override
	public String getRegion() {

		return PreferenceUtil.getRegion(context).name();
	}

	@Override
	public String getRegionName() {

		return PreferenceUtil.getRegionName(context);
	}

	@Override
	public String getSectionTitleFromArticleId(String articleId) {

		return new SectionArticlesDao(context)
				.getSectionTitleFromArticleId(articleId);
	}

	@Override
	public String getSectionTitleFromSectionId(String sectionId) {

		return new SectionArticlesDao(context)
				.getSectionTitleFromSectionId(sectionId);
	}

	@Override
	public String getUserId() {
		return PreferenceUtil.getUserId(context);
	}

	@Override
	public boolean isEditionViewed(String issueDate) {

		return PreferenceUtil.isEditionViewed(context, issueDate);
	}

	@Override
	public boolean isIssuePurchased(String issueDate) {
		return Query.isIssuePurchased(context.getContentResolver(),
				Uri.withAppendedPath(Economist.Issue.URI, issueDate));
	}

	@Override
	public boolean isLoggedIn() {

		return PreferenceUtil.isLoggedIn(context);
	}

	@Override
	public boolean isNightMode() {

		return PreferenceUtil.isNightMode(context);
	}

	@Override
	public boolean isPortrait() {

		return display.isPortrait(context);
	}

	@Override
	public String getOrientation() {
		// Maps the configuration orientation to an enum name; UNDEFINED and any value not listed
		// both report "undefined".
		switch (context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			return OrientationEnum.portrait.name();
		case Configuration.ORIENTATION_LANDSCAPE:
			return OrientationEnum.landscape.name();
		case Configuration.ORIENTATION_SQUARE:
			return OrientationEnum.square.name();
		case Configuration.ORIENTATION_UNDEFINED:
			return OrientationEnum.undefined.name();
		default:
			return OrientationEnum.undefined.name();

		}
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public String getAndroidID() {
		return DeviceUtil.getAndroidID(getContext());
	}

	@Override
	public String getDeviceModel() {
		// Taken straight from Build.MODEL, so this method needs no context.
		return Build.MODEL;
	}

	@Override
	public String getAppVersion() {
		return DeviceUtil.getAppVersion(getContext());
	}

	@Override
	public String getAppName() {
		// The name comes from a string resource, so it follows whichever resource configuration is
		// active.
		return context.getResources().getString(R.string.app_name_sitecatalyst);
	}

	@Override
	public String getSubscriberType() {
		return SubscriberTypeEnum.getSubscriberType(context);
	}

	@Override
	public String getDeviceType() {
		return DeviceUtil.getDeviceType(context);
	}

	@Override
	public String getFacebookAppId() {
		return EconomistApplication
				.getConfigurableSettings().getFacebookAppId();
	}

	private enum YesNo {
		y, n
	}

	private enum PaidFree {
		paid, free
	}

	private enum OrientationEnum {
		landscape, portrait, square, undefined
	}

}
