/*
 * Factory that the horizontal pager uses to create one ArticleScrollView per item.
 */
package uk.co.priraro.activity.fling;

import android.content.Context;

public class ArticleScrollViewFactory<T> implements ViewFactory<T, ArticleScrollView<T>> {
  @Override
  public ArticleScrollView<T> build(Context context, int index, T itemData,
      AbstractHorizontalScrollView<T, ArticleScrollView<T>> parent) {
    return new ArticleScrollView<T>(context, index, itemData, parent);
  }
}
