/*
 * Builds Predicate<Dictionary> filters from a map of keys to allowed value lists. The values come
 * from the shared config's "Default Predicate" dictionary, from a page's own properties, or from a
 * comma-separated command string. All three routes collect their values through addPredicate
 * before pugpigPredicateTemplate wraps them into a test.
 */
package com.altero.pugpig.net.datasource;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Predicate;

import java.util.ArrayList;

public class PPPredicate {

	/**
	 * Appends aValue to the list under key, creating the list when it is absent and skipping
	 * duplicates. It then stores the list back so that a newly created list is registered.
	 */
	private static void addPredicate(Dictionary dictionary, String key, Object aValue)
	{
		ArrayList array = (ArrayList) dictionary.objectForKey(key);
		if (array == null)
		{
			array = new ArrayList();
		}

		if (!array.contains(aValue))
		{
			array.add(aValue);
		}

		dictionary.setObject(array, key);
	}


	public static Predicate<Dictionary> defaultPredicateForDocument(Document aDocument)
	{
		Dictionary props = defaultPredicatePropertiesForDocument(aDocument);

		Dictionary pred = new Dictionary();

		for (String key : props.allKeys()) {

			ArrayList propArray = (ArrayList) props.objectForKey(key);

			for (Object value : propArray) {

				addPredicate(pred, key, value);
			}
		}

		return pugpigPredicateTemplate(pred);
	}


	/**
	 * aDocument is ignored, so every document gets the same config dictionary.
	 */
	private static Dictionary defaultPredicatePropertiesForDocument(Document aDocument)
	{
		return PPConfig.sharedConfig().dictionaryForKey("Default Predicate");
	}


	/**
	 * Only the keys of the default properties are used here. Their values are replaced by the
	 * page's own property values from the datasource. If no key yields any value, the predicate
	 * falls back to matching the token itself under "PPUniquePageToken".
	 */
	public static Predicate<Dictionary> predicateForPageWithDefaultCategoriesFromDocument(PPUniquePageToken aToken, Document aDocument)
	{
		DocumentExtendedDataSource dataSource = (DocumentExtendedDataSource)aDocument.dataSource();
		int pageNumber = PPUniquePageToken.pageNumberForUniquePageToken(aToken, dataSource);

		Dictionary pred = new Dictionary();

		Dictionary predProps = defaultPredicatePropertiesForDocument(aDocument);

		for (String key : predProps.allKeys()) {

			// The predicate values for each default key are read from the page's properties in the datasource

			ArrayList values = dataSource.propertiesForPageNumber(pageNumber, key);
			if (values != null) {
				for (Object value : values) {
					addPredicate(pred, key, value);
				}
			}

		}

		if (pred.count() == 0)
		{
			addPredicate(pred, "PPUniquePageToken", aToken);
		}

		return pugpigPredicateTemplate(pred);
	}

	/**
	 * Pairs are split on commas and each pair is split once at its first '#'. For example,
	 * "section#news,tag#a#b" gives section to [news] and tag to [a#b]. A pair without '#' adds a
	 * null value, which the test skips.
	 */
	public static Predicate<Dictionary> predicateWithPugpigPredicateCommandString(String aCommandString)
	{
		Dictionary preds = new Dictionary();

		for (String aPair : aCommandString.split(","))
		{
			String[] pieces = aPair.split("#", 2);

			String preKey = null;
			if (pieces.length > 0) {
				preKey = pieces[0];
			}

			String preValue = null;
			if (pieces.length > 1)
			{
				preValue = pieces[1];
			}

			addPredicate(preds, preKey, preValue);
		}

		return pugpigPredicateTemplate(preds);
	}


	private static Predicate<Dictionary> pugpigPredicateTemplate(final Dictionary predicates)
	{
		Predicate<Dictionary> pred = new Predicate<Dictionary>() {
			@Override
			public boolean test(Dictionary input) {

				for ( String key : predicates.allKeys())
				{
					ArrayList keyValues = (ArrayList)predicates.objectForKey(key);
					// The input is looked up without regard to key case, while predicate keys keep
					// their stored case.
					Object inKeyValue = input.objectForCaseInsensitiveStringKey(key);

					for (Object keyValue : keyValues)
					{
						if (keyValue != null)
						{
							// A missing input value fails. A list input must contain the value,
							// and a scalar input must equal it. Several values under one key must
							// all match, not just one of them.
							if (inKeyValue == null ||
									(inKeyValue instanceof ArrayList && !((ArrayList) inKeyValue).contains(keyValue)) ||
									(!(inKeyValue instanceof ArrayList) && !inKeyValue.equals(keyValue))) {
								return false;
							}
						}
					}
				}

				return true;
			}
		};

		return pred;
	}


}
