package uk.co.priraro.util;

import android.text.TextUtils;

import uk.co.priraro.xml.model.Region;

/**
 * Util to map the current countrycode to the Economist region name
 */
public class RegionMapper {
	/**
	 * Each list is one space-separated string, matched with contains(), so a code is found by
	 * substring search rather than by exact token.
	 */
	private static final String AP_REGION = "AF AS AU BD BN BT CK CN FJ FM HK HM ID IN IO JP KH KI KR KZ LA LK MH MM MN MP MV MY NC NF NP NR NU NZ PF PG PH PK PW SB SG TH TJ TK TM TO TV TW UZ VN VU WS";
	private static final String EU_REGION = "AT BE DE DK ES FI FR GR IE IT LU NL PT SE";
	private static final String EAST_EU_REGION = "AD AL AM AZ BA BG BY CH CY CZ EE FO GE GI GL HR HU IS LI LT LV MC MD ME MK MT NO PL RO RS RU SI SK SM TR UA VA";
	private static final String ME_REGION = "SY SC SA QA PS OM LB KW JO IR IQ IL BH AE";
	private static final String LA_REGION = "AG AI AN AR AW BB BM BO BR BS BZ CL CO CR CU DM DO EC FK GD GF GP GT GY HN HT JM KN KY LC MQ MS MU MX NI PA PE PR PY SR SV TC TT UY VC VE VG VI WF";
	private static final String NA_REGION = "US UM PM GU CA";
	private static final String AFRICA_REGION = "AO BF BI BJ BW CF CI CM CV DJ DZ EG ER ET GA GH GM GN GQ GW KE KM LR LS LY MA MG ML MR MW MZ NA NE NG RE RW SD SL SN SO ST SZ TD TG TN TZ UG YE YT ZA ZM ZW";


	/**
	 * Logic to however get the correct region for the given country
	 *
	 * @param countryCode two-letter country code of the area to get the Economist region for, or null if N/A
	 *
	 * @return Region  the Region for the country code or UK region
	 */
	public final static Region getRegion(final String countryCode) {
		// Null, empty and unmatched codes all fall through to UK.
		Region result = Region.UK;

		if(TextUtils.isEmpty(countryCode)) {
			result = Region.UK;
		} else {

			// The lists hold upper-case codes, so "gb" and "GB" give the same result.
			final String upperCaseCode = countryCode.toUpperCase();

			// The lists are checked in this order, and the first one containing the code wins.
			if(AP_REGION.contains(upperCaseCode)) {
				result = Region.AP;
			} else if(EU_REGION.contains(upperCaseCode)) {
				result = Region.EU;
			} else if(EAST_EU_REGION.contains(upperCaseCode)) {
				// Eastern Europe shares the EU region.
				result = Region.EU;
			} else if(LA_REGION.contains(upperCaseCode)) {
				result = Region.LA;
			} else if(ME_REGION.contains(upperCaseCode)) {
				result = Region.ME;
			} else if(AFRICA_REGION.contains(upperCaseCode)) {
				// African countries are mapped to the ME region.
				result = Region.ME;
			} else if(NA_REGION.contains(upperCaseCode)) {
				result = Region.NA;
			}
		}

		return result;
	}
}
