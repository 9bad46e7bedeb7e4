/*
 * Contract shared by article templates: a layout resource id, building the article's view, a page
 * count and a header height.
 */
package com.priraro.articles.template;

import android.content.Context;
import android.view.View;

import com.priraro.articles.parser.Article;

import java.io.IOException;

public interface Template
{
    int getLayoutId();

    View parse(Article article) throws IOException;

    int getPageCount();

    int getHeaderSize(Context context);
}
