/*
 * Holds one playlist as a list of AudioSection groups and serialises it to JSON with Gson. Only
 * playlistId and tracks are written; coverImageUrl is transient, and a plain Gson instance skips
 * transient fields.
 */
package com.altero.pugpig.ui.audio;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.net.URL;
import java.util.List;

public class AudioPlaylist {
    @SerializedName("playlistId")
    public final String playlistId;

    @SerializedName("tracks")
    private List<AudioSection> tracks;

    @Expose(serialize = false)
    private transient URL coverImageUrl;

    public AudioPlaylist(String playlistId, URL coverImageUrl) {
        this(playlistId, coverImageUrl, null);
    }

    public AudioPlaylist(String playlistId, URL coverImageUrl, List<AudioSection> tracks) {
        this.playlistId = playlistId;
        this.tracks = tracks;
        this.coverImageUrl = coverImageUrl;
    }

    public List<AudioSection> getTracks() {
        return tracks;
    }

    public void setTracks(List<AudioSection> tracks) {
        this.tracks = tracks;
    }

    /**
     * Searches sections in order and returns the first article whose page matches, or null. tracks
     * must be set first, because the two-argument constructor leaves it null and the loop would
     * throw.
     */
    public AudioArticle getArticle(int pageNumber) {
        for (AudioSection section: tracks) {
            for (AudioArticle article: section.getArticles()) {
                if (article.page == pageNumber) {
                    return article;
                }
            }
        }
        return null;
    }

    public URL getCoverImageUrl() {
        return coverImageUrl;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
