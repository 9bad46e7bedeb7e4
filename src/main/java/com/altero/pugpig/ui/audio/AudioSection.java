/*
 * One named group of AudioArticle tracks inside an AudioPlaylist, serialised by Gson as "section"
 * and "articles".
 */
package com.altero.pugpig.ui.audio;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AudioSection {

    @SerializedName("section")
    public final String section;

    @SerializedName("articles")
    private List<AudioArticle> articles;

    public AudioSection(String section) {
        this.section = section;
        this.articles = new ArrayList<>();
    }

    /**
     * The given list is kept rather than copied, so addArticle changes the caller's list, and a
     * null list makes addArticle throw.
     */
    public AudioSection(String section, List<AudioArticle> articles) {
        this.section = section;
        this.articles = articles;
    }

    public List<AudioArticle> getArticles() {
        return articles;
    }

    public void setArticles(List<AudioArticle> articles) {
        this.articles = articles;
    }

    // Adds an audio to the articles
    public void addArticle(AudioArticle audio) {
        articles.add(audio);
    }
}
