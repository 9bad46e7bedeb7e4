/*
 * Shows a title and an HTML body read from an app asset. Subclasses choose the asset path and the
 * title string resource. The views are found in onCreateView and filled in onActivityCreated, once
 * the application context is available.
 */
package uk.co.priraro.activity.fragment.splitscreen;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import uk.co.priraro.R;
import uk.co.priraro.util.Log;

public abstract class AssetHtmlFragment extends Fragment {

    private TextView title;
    private TextView body;
    private Context appContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_textfile, container, false);
        title = (TextView) layout.findViewById(R.id.text_fragment_title);

        body = (TextView) layout.findViewById(R.id.text_fragment_body);
        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        appContext = getActivity().getApplicationContext();
        title.setText(appContext.getString(getTitleId()));
        // Html.fromHtml turns the asset's markup into styled text. If the asset cannot be read,
        // the error message is shown in its place.
        body.setText(Html.fromHtml(getTextFromAsset(getAsset())));
    }

    /**
     * Needs appContext, which is assigned in onActivityCreated. The stream is read into a buffer
     * sized by available() and decoded with the platform default charset. On IOException, the
     * returned string is the error message, which callers display like content.
     */
    public String getTextFromAsset(String asset) {
        String errorMessage;
        try {
            InputStream input = appContext.getResources().getAssets().open(asset);
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(buffer);
            output.close();
            input.close();
            errorMessage = output.toString();
        } catch (IOException e) {
            errorMessage = "Error reading file from assets folder.";
            Log.e(errorMessage);
        }
        return errorMessage;
    }

    protected abstract String getAsset();

    protected abstract int getTitleId();
}
