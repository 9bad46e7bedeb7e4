/*
 * Prepares HTML and JavaScript for pages shown in a web view. One method injects a script tag
 * right after the opening body tag. Another builds script text that toggles body CSS classes,
 * reserves room for the toolbar and exposes custom data through a ppCustomData function. A third
 * renames the viewport meta tag so the page's viewport setting is not recognised. HTML edits
 * happen in place on the caller's StringBuilder and change only the first matching tag.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PPWebViewUtils {

    private static final Pattern bodyInsertPattern = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern viewportPattern = Pattern.compile("<meta[^>]*name=[\"']viewport[\"']", Pattern.CASE_INSENSITIVE);
    
    /**
     * Quotes each class name and joins them with commas to form the argument list of classList.add
     * or classList.remove. For example, a set holding a and b gives 'a', 'b' in the set's
     * iteration order, and an empty set gives an empty string.
     */
    private static String CSSClassStringFromSet(Set<String> set) {
        StringBuilder returnString = new StringBuilder();

        for (String key: set) {
            if (returnString.length() > 0)
                returnString.append(", ");

            returnString.append("'");
            returnString.append(key);
            returnString.append("'");
        }

        return returnString.toString();
    }

    public static void insertOnLoadScriptIntoHTML(StringBuilder html, String script) {
        if (script == null || script.length() <= 0)
            return;
        
        Matcher m = bodyInsertPattern.matcher(html);
        // If no body tag is found, the HTML is left unchanged and the script is dropped.
        if (m.find())
            html.insert(m.end(), StringUtils.machineFormat("<script>%s</script>", script));
    }

    public static String scriptWithDataDictionary(final Dictionary dataDictionary, final HashSet<String> classesToAdd, final HashSet<String> classesToRemove, final Dictionary customInformationDictionary) {
        PPConfig sharedConfig = PPConfig.sharedConfig();

        StringBuilder script = new StringBuilder();
        if (classesToAdd.size() > 0) {
            script.append(StringUtils.machineFormat("document.body.classList.add(%s);",
                    CSSClassStringFromSet(classesToAdd)));
        }

        if (classesToRemove.size() > 0) {
            script.append(StringUtils.machineFormat("document.body.classList.remove(%s);",
                    CSSClassStringFromSet(classesToRemove)));
        }

        if (sharedConfig.enableToolbarMargin() &&
                (sharedConfig.toolbarVisibility() == PPToolbarVisibility.Always || sharedConfig.toolbarVisibility() == PPToolbarVisibility.AutoTop)) {
            script.append(StringUtils.machineFormat("document.body.style.marginTop = '%dpx';",
                    PPTheme.dimenResourceValueInPixels(R.dimen.toolbar_height)));
        }
        
        // Merges the custom entries into the caller's data dictionary, so this call modifies that
        // dictionary.
        dataDictionary.addEntriesFromDictionary(customInformationDictionary);

        // With no data at all, the ppCustomData function is not defined.
        if (dataDictionary.count() > 0) {
            script.append("function ppCustomData() { return ");
            script.append(PPStringUtils.JSONStringFromDictionary(dataDictionary));
            script.append("; }");
        }

        return script.toString();
    }

    public static void supportZoomable(StringBuilder html) {
        Matcher m = viewportPattern.matcher(html);
        if (m.find()) {
            // The match ends just after the closing quote of the name attribute, so inserting one
            // character earlier turns name="viewport" into name="viewport-DISABLED".
            html.insert((m.end() - 1), "-DISABLED");
        }
    }

}
