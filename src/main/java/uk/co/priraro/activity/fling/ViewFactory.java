/*
 * Lets the pager build its item views without knowing their type.
 */
package uk.co.priraro.activity.fling;

import android.content.Context;
import android.view.View;

public interface ViewFactory<T, W extends View> {
  W build(Context context, int index, T itemData, AbstractHorizontalScrollView<T, W> parent);
}
