/*
 * Callbacks from the table-of-contents article list: a plain tap reported by adapter index, and
 * audio taps for one article or for a whole section with its header view and articles.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.ui.toc.ToCArticle;

import java.util.ArrayList;

public interface ToCArticleClickListener {
    void onItemClicked(View view, int index);

    void onAudioArticleClicked(View articleLayout, ToCArticle article);

    void onAudioSectionClicked(View sectionLayout, View headerLayout, String section, ArrayList<ToCArticle> sectionArticles);
}
