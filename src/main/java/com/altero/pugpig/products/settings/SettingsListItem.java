/*
 * A settings list row built on a FrameLayout that has a text label and top and bottom divider
 * views. Styling code sets the label's font, colour and vertical padding and shows or colours the
 * dividers through it. textLabel finds the label once and records its layout padding, and
 * setVerticalSpacing measures from that recorded padding.
 */
package com.altero.pugpig.products.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.Font;

public class SettingsListItem extends FrameLayout {
  private int basePaddingBottom;
  private int basePaddingTop;
  private TextView label;

  public SettingsListItem(Context context) {
    super(context);
  }

  public SettingsListItem(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SettingsListItem(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Dividers are looked up on every call, so the layout must contain top_divider and
   * bottom_divider, or these methods throw.
   */
  private View bottomDivider() {
    return findViewById(R.id.bottom_divider);
  }

  private View topDivider() {
    return findViewById(R.id.top_divider);
  }

  public void setBottomDividerColor(int color) {
    bottomDivider().setBackgroundColor(color);
  }

  public void setLabelFont(Font font) {
    TextView view = textLabel();
    view.setTypeface(font.typeface);
    // The size is applied in raw pixels, so font.size must already be in px.
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
  }

  public void setLabelTextColor(int color) {
    TextView view = textLabel();
    view.setTextColor(color);
  }

  public void setTopDividerColor(int color) {
    topDivider().setBackgroundColor(color);
  }

  /**
   * Spacing is added to the recorded base padding, not the current one, so repeated calls do not
   * pile up. With a base top of 10, spacing 4 gives 14, and a later call with 6 gives 16, not 20.
   * textLabel runs first, so the base is recorded before use.
   */
  public void setVerticalSpacing(int spacing) {
    TextView textView = textLabel();
    textView.setPadding(textView.getPaddingLeft(), basePaddingTop + spacing, textView.getPaddingRight(), basePaddingBottom + spacing);
  }

  public void showBottomDivider(boolean show) {
    bottomDivider().setVisibility(show ? VISIBLE : GONE);
  }

  public void showTopDivider(boolean show) {
    topDivider().setVisibility(show ? VISIBLE : GONE);
  }

  public TextView textLabel() {
    if (label == null) {
      label = (TextView) findViewById(R.id.settings_text_label);

      // Remember the layout's padding so vertical spacing is added on top of it
      basePaddingTop = label.getPaddingTop();
      basePaddingBottom = label.getPaddingBottom();
    }
    return label;
  }
}
