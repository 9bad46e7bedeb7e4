/*
 * Shows a registration screen whose wired behaviour is a country spinner, filled from a string
 * array, and two buttons, back and cross, that both close it with the exit animation.
 * ButterKnife.bind in onCreate connects the views and click handlers before the spinner is set up,
 * because setupCountrySpinner uses the bound field.
 */
package com.altero.pugpig.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import uk.co.priraro.R;

public final class RegisterActivity extends AppCompatActivity {

    @BindView(R.id.register_country_list)
    protected Spinner countrySpinner;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ButterKnife.bind(this);

        setupCountrySpinner();
    }

    /**
     * The closed spinner uses spinner_item_first while the open drop-down list uses spinner_item,
     * and the selection starts at the first entry of the array.
     */
    protected void setupCountrySpinner() {
        final ArrayAdapter adapter = new ArrayAdapter<>(
                this, R.layout.spinner_item_first,
                getResources().getStringArray(R.array.crn_code_countries));
        adapter.setDropDownViewResource(R.layout.spinner_item);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(0);
    }

    @OnClick(R.id.register_back)
    public void onBackClicked() {
        finish();
    }

    @OnClick(R.id.register_cross)
    public void onCrossClicked() {
        finish();
    }

    /**
     * Passing 0 means no enter animation for the screen underneath, while this screen leaves with
     * R.anim.exit.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit);
    }
}
