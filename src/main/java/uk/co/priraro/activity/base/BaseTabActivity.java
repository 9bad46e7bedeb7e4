package uk.co.priraro.activity.base;

import android.app.Dialog;
import android.app.TabActivity;

import uk.co.priraro.activity.dialog.DialogFactory;

/**
 * Base for the tab hosts. Purchase dialogs come from the factory; other ids fall back to the
 * platform default.
 */
@SuppressWarnings("deprecation")
public class BaseTabActivity extends TabActivity {

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = DialogFactory.getPurchaseDialog(id, this);

        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }
}
