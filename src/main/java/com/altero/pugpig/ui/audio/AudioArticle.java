/*
 * Immutable description of one audio article, read and written by Gson, with its flags stored as 1
 * or 0. It percent-decodes its local URL's path and records a checked state in preferences.
 */
package com.altero.pugpig.ui.audio;

import com.google.gson.annotations.SerializedName;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.utils.PreferenceUtils;

import java.net.URLDecoder;

public class AudioArticle {
    @SerializedName("name")
    public final String name;

    @SerializedName("flyTitle")
    public final String flyTitle;

    /**
     * section and issueDate carry no SerializedName, so Gson uses the field names as they stand.
     */
    public final String section;

    @SerializedName("page")
    public final int page;

    @SerializedName("url")
    public final String url;

    @SerializedName("localUrl")
    public final String localUrl;

    public final String issueDate;

    @SerializedName("locked")
    public final int locked;

    @SerializedName("downloaded")
    public final int downloaded;

    @SerializedName("checked")
    public final int checked;

    public AudioArticle(String name, String flyTitle, String section, int page, String url, String localUrl, String issueDate, boolean locked, boolean downloaded, boolean checked) {
        this.name = name;
        this.flyTitle = flyTitle;
        this.section = section;
        this.page = page;
        this.url = url;
        this.localUrl = localUrl;
        this.issueDate = issueDate;
        this.locked = locked ? 1 : 0;
        this.downloaded = downloaded ? 1 : 0;
        this.checked = checked ? 1 : 0;
    }

    /**
     * E.g. a localUrl whose path is /a/My%20Issue/b.mp3 returns /a/My Issue/b.mp3.
     */
    public String getLocalPath() {
        String path = URLUtils.URLWithString(localUrl).getPath();
        return getEscapedPath(path);
    }

    public static String getEscapedPath(String path) {
        try {
            // URLDecoder also turns + into a space; a malformed escape such as %zz throws and the
            // undecoded path is returned.
            return URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            PPLog.Log("AudioArticle: getLocalPath ERROR: %s %s", e.getLocalizedMessage(), path);
            return path;
        }
    }

    /**
     * Writes the preference under issueDate, an underscore and page, e.g. page 5 gives a key
     * ending in _5; the checked field itself is not changed.
     */
    public void setChecked(boolean checked) {
        PreferenceUtils.setBoolean(String.format("%s_%s", issueDate, page), checked);
    }
}
