/*
 * A dialog that offers to switch on new-issue notifications, automatic text-and-image downloads
 * over 3G and Wi-Fi, or both, depending on an option code passed in when it is created.
 * newInstance stores the title, HTML message and option in the fragment arguments. onCreateView
 * reads them back, fills the layout and sends both button clicks to onClick. The enable button
 * writes the chosen preferences and dismisses the dialog; the cancel button only dismisses it.
 */
package uk.co.priraro.dialog;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mutualmobile.androidshared.utils.MMLogger;

import uk.co.priraro.R;
import uk.co.priraro.util.PreferenceUtil;

public class ManualDowloadNotificationDialog extends DialogFragment implements View.OnClickListener {   
    /**
     * User can enable notification for new issue with the dialog
     */
    public static final int DIALOG_OPTION_NOTIFICATION_OFF = 1;
    
    /**
     * User can enable auto download of the new issue's content
     */
    public static final int DIALOG_OPTION_AUTODOWNLOAD_OFF = 2;
    
    /**
     * User can enable notification along with auto download
     */
    public static final int DIALOG_OPTION_NOTIFICATION_AUTODOWNLOAD_OFF = 3;
    
    private static final String DIALOG_TITLE = "dialog_title";
    
    private static final String DIALOG_MESSAGE = "dialog_message";
    
    private static final String ENABLE_OPTION = "enable_option";
    
    
    /**
     * Copied from the arguments in onCreateView, so it is restored from the same stored value each
     * time the view is rebuilt; 0 matches none of the option constants.
     */
    private int option = 0;
    
    /**
     * Values go into the arguments Bundle rather than fields so they survive when the framework
     * recreates the fragment. The option should be one of the three constants above; any other
     * value reaches the default branch of savePreferences.
     */
    public static DialogFragment newInstance(String title, String message, int option){
        ManualDowloadNotificationDialog f = new ManualDowloadNotificationDialog();

        Bundle args = new Bundle();
        args.putString(DIALOG_TITLE, title);
        args.putString(DIALOG_MESSAGE, message);
        args.putInt(ENABLE_OPTION, option);
        f.setArguments(args);

        return f;
    }    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResources().getLayout(R.layout.dialog_first_manual_download),container);
        // The title is set on the dialog window itself, and the message is parsed as HTML, so tags
        // in the passed text become formatting.
        getDialog().setTitle(getArguments().getString(DIALOG_TITLE));
        ((TextView)view.findViewById(R.id.text_first_manual_notification)).
        setText(Html.fromHtml(getArguments().getString(DIALOG_MESSAGE)));
        view.findViewById(R.id.btn_notificaiton_dialog_enable).setOnClickListener(this);
        view.findViewById(R.id.btn_notification_dialog_cancel).setOnClickListener(this);
        
        option =  getArguments().getInt(ENABLE_OPTION);
        
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_notificaiton_dialog_enable){
            savePreferences();
        }else if(v.getId()== R.id.btn_notification_dialog_cancel){
            dismiss();
        }
    }

    /**
     * Option 3 sets the union of options 1 and 2: the notification flag plus both auto-download
     * flags. An unknown option only logs and writes nothing, yet the dialog is still dismissed
     * afterwards.
     */
    private void savePreferences() {
        switch (option) {
            case DIALOG_OPTION_NOTIFICATION_OFF :
                 PreferenceUtil.setNotifyNewIssueAvailable(getActivity(), true);
                 break;
            case DIALOG_OPTION_AUTODOWNLOAD_OFF:
                PreferenceUtil.setTextImages3GAutoDownload(getActivity(), true);
                PreferenceUtil.setTextImagesWifiAutoDownload(getActivity(), true);
                break;
            case DIALOG_OPTION_NOTIFICATION_AUTODOWNLOAD_OFF:
                PreferenceUtil.setNotifyNewIssueAvailable(getActivity(), true);
                PreferenceUtil.setTextImages3GAutoDownload(getActivity(), true);
                PreferenceUtil.setTextImagesWifiAutoDownload(getActivity(), true);
                break;
            default:
                MMLogger.logInfo("TheEconomist", "Invalid Option for Dialog");
                break;
        }
        
        dismiss();
    }  
    
    
}
