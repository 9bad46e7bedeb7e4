/*
 * Holds one table-of-contents row: texts, article and image URLs, optional audio, page number and
 * section name. section, firstArticle and locked are mutable and set after construction; the rest
 * is fixed.
 */
package com.altero.pugpig.ui.toc;

import com.altero.pugpigaudio.domain.AudioItem;

import java.net.URL;

public class ToCArticle {
    public final String title;
    public final URL imageUrl;
    public final AudioItem audioItem;
    public final URL articleUrl;
    public final String summary;
    public final String subtitle;
    public String section;
    public boolean firstArticle;
    public boolean locked;
    public final String pageId;
    public final int pageNumber;
    public final String privateAttr;
    public final URL baseURL;

    public ToCArticle(String pageId, String title, String summary, String subtitle, String section, URL articleUrl, URL imageUrl, AudioItem audioItem, int pageNumber, String privateAttr, URL baseURL) {
        this.pageId = pageId;
        this.title = title;
        this.summary = summary;
        this.subtitle = subtitle;
        this.section = section;
        this.articleUrl = articleUrl;
        this.imageUrl = imageUrl;
        this.audioItem = audioItem;
        this.pageNumber = pageNumber;
        this.privateAttr = privateAttr;
        this.baseURL = baseURL;
    }

    /**
     * Only constructor arguments are passed on, so the copy has firstArticle and locked reset to
     * false whatever the source held.
     */
    public ToCArticle copy(){
        return new ToCArticle(pageId, title, summary, subtitle, section, articleUrl, imageUrl, audioItem, pageNumber, privateAttr, baseURL);
    }

    /**
     * Same hash that ToCAdapterPhone uses as header id and that ToCSection.getId computes from a
     * matching title; a null section throws.
     */
    public int getSectionId() {
        return section.hashCode();
    }
}
