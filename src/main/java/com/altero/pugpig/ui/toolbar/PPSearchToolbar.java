/*
 * Toolbar with a search field that reports to a SearchToolbarTextListener. The field is looked up
 * in onFinishInflate, so every method that touches it needs the toolbar inflated from XML first.
 * Each edit posts a PPSearchQueryChanged notification and schedules searchText after a 0.5 delay;
 * searchText passes the text to searchTextChanged. Pressing the keyboard's search action hides the
 * keyboard and calls startSearch with the current text.
 */
package com.altero.pugpig.ui.toolbar;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;

public class PPSearchToolbar extends PPToolbar {
    private EditText _searchEdit;
    private SearchToolbarTextListener _searchListener;

    public PPSearchToolbar(Context context) {
        super(context);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PPSearchToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface SearchToolbarTextListener {
        public void startSearch(String query);
        public void searchTextChanged(String query);
    }

    // MARK: Utilities

    private void resignKeyboardFocus()
    {
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for the window that holds the search field.
        imm.hideSoftInputFromWindow(_searchEdit.getWindowToken(), 0);
    }

    private void takeFocusAfterDelay()
    {
        // The field is made focusable in touch mode first, because requestFocus has no effect on a
        // view that is not focusable.
        _searchEdit.setFocusable(true);
        _searchEdit.setFocusableInTouchMode(true);
        _searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(_searchEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    // MARK: Views

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        _searchEdit = (EditText) findViewById(R.id.search_view);
        _searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. Returning false for every action lets the
                // editor's default handling still run.
                if (actionId==EditorInfo.IME_ACTION_SEARCH) {
                    resignKeyboardFocus();

                    String searchText = _searchEdit.getText().toString();

                    if (_searchListener != null) {
                        _searchListener.startSearch(searchText);
                    }
                    PPLog.Log("Search for: %s", searchText);
                }
                return false;
            }
        });

        // Post a query change notification and forward the text after a delay
        _searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                NotificationCenter.postNotification("PPSearchQueryChanged", null);
                // The target method is named as a string, so renaming searchText breaks this
                // without a compile error.
                PPDispatchUtils.performNewSelectorAfterDelay(PPSearchToolbar.this, "searchText", s.toString(), 0.5);

                PPLog.Log("Search text: %s", s);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
    }

    // MARK: Public

    void searchText(String searchText)
    {
        // With no listener set, text changes are dropped.
        if (_searchListener != null) {
            _searchListener.searchTextChanged(searchText);
        }
    }

    public void setSearchListener(SearchToolbarTextListener listener)
    {
        _searchListener = listener;
    }

    public void setSearchText(String text)
    {
        _searchEdit.setText(text);
    }

    @Override
    public void setTintColor(int tintColor)
    {
        super.setTintColor(tintColor);

        _searchEdit.setTextColor(tintColor());
        // The hint uses the tint color at alpha 128 of 255, about half opacity.
        _searchEdit.setHintTextColor(PPColorUtils.colorWithAlpha(tintColor(), 128));
    }

    public void takeFocus()
    {
        // Focus is taken after a 0.5 delay through a method named as a string, which must match
        // takeFocusAfterDelay.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "takeFocusAfterDelay", null, 0.5);
    }

}
