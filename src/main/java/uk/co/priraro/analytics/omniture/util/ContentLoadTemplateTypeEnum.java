package uk.co.priraro.analytics.omniture.util;

/**
 * Content Load Event template Type constants.
 * 
 * <br><br>
 * Indicates the type of template loaded.
 * 
 */
public enum ContentLoadTemplateTypeEnum {
	/**
	 * No value is attached, so only the constant itself, its name or its ordinal can be used.
	 */
	ARTICLE, 
	LOGIN, 
	FORGOT_PASSWORD, 
	TABLE_OF_CONTENTS, 
	LIBRARY, 
	BOOKMARK_MENU,
	COVER,
	SETTINGS
}
