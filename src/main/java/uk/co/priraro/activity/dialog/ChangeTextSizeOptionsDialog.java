/*
 * Lets the user pick an article text size from a five-option radio group, saves the choice through
 * PreferenceUtil and tells the host activity. When the view is built, the stored size is mapped to
 * a radio id and that button is checked before the change listener is attached. A later selection
 * maps the radio id back to a size, stores it, calls the activity's OnTextSizeChangedListener and
 * dismisses the dialog. onAttach makes the host activity implement that listener.
 */
package uk.co.priraro.activity.dialog;

import android.app.Activity;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;

public class ChangeTextSizeOptionsDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * The sizes step by 2 from 18, giving 18, 20, 22, 24 and 26. Both switch methods below map
     * between these values and the five radio ids, so a new size needs a case in each.
     */
    private static final int TEXT_SIZE_1 = 18, TEXT_SIZE_2 = TEXT_SIZE_1 + 2, TEXT_SIZE_3 = TEXT_SIZE_2 + 2, TEXT_SIZE_4 = TEXT_SIZE_3 + 2, TEXT_SIZE_5 = TEXT_SIZE_4 + 2;
    /**
     * This is the smallest size, 18, which is also the size both mappings fall back to.
     */
    public static final int DEFAULT_TEXT_SIZE = TEXT_SIZE_1;
    private RadioGroup textSizeGroup;
    /**
     * Set in onAttach from the host activity and called after each saved change.
     */
    private OnTextSizeChangedListener callback;

    public interface OnTextSizeChangedListener {
        void onTextSizeChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callback = (OnTextSizeChangedListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with a message naming the activity and the required interface, so a host
            // without it fails as soon as the dialog attaches.
            throw new ClassCastException(activity.toString() + " must implement " + OnTextSizeChangedListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading_options, container);
        getDialog().setTitle(getResources().getString(R.string.article_text_size_dialog_title));
        textSizeGroup = (RadioGroup) view.findViewById(R.id.radio_text_size);
        // The saved size is checked before the listener is registered on the next line, so
        // restoring it neither saves it again nor dismisses the dialog.
        setInitialSelections();
        setupViewEventListeners();
        return view;
    }

    private void setInitialSelections() {
        initTextSizeFromPref();
    }

    private void initTextSizeFromPref() {
        // For example, a stored 22 checks text_size_3.
        textSizeGroup.check(textSizeToRadioId(PreferenceUtil.getFontSize(getActivity())));
    }

    private void setupViewEventListeners() {
        textSizeGroup.setOnCheckedChangeListener(ChangeTextSizeOptionsDialog.this);
    }

    /**
     * Any size other than 20, 22, 24 or 26, such as 19 or the default 18, selects the first
     * button.
     */
    private int textSizeToRadioId(int textSize) {
        int text_size_id;
        switch (textSize) {
            case TEXT_SIZE_5:
                text_size_id = R.id.text_size_5;
                break;
            case TEXT_SIZE_4:
                text_size_id = R.id.text_size_4;
                break;
            case TEXT_SIZE_3:
                text_size_id = R.id.text_size_3;
                break;
            case TEXT_SIZE_2:
                text_size_id = R.id.text_size_2;
                break;
            default:
                text_size_id = R.id.text_size_1;
        }
        return text_size_id;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Only the text-size group is handled, and any other group id is ignored.
        switch (radioGroup.getId()) {
            case R.id.radio_text_size:
                updateTextSize(checkedId);
                // The dialog closes as soon as one option is picked.
                dismiss();
                break;
        }
    }

    private void updateTextSize(int checkedId) {
        PreferenceUtil.setFontSize(getActivity(), radioIdToTextSize(checkedId));
        // The preference is written before the callback runs, so the activity reads the new size.
        callback.onTextSizeChanged();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the view teardown on a
        // configuration change from dismissing the dialog.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private int radioIdToTextSize(int radioId) {
        int text_size;
        // Any unknown id, such as -1 when the group is cleared, yields 18.
        switch (radioId) {
            case R.id.text_size_5:
                text_size = TEXT_SIZE_5;
                break;
            case R.id.text_size_4:
                text_size = TEXT_SIZE_4;
                break;
            case R.id.text_size_3:
                text_size = TEXT_SIZE_3;
                break;
            case R.id.text_size_2:
                text_size = TEXT_SIZE_2;
                break;
            default:
                text_size = TEXT_SIZE_1;
        }
        return text_size;
    }
}
