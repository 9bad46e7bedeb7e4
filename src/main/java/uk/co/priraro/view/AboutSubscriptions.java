/*
 * A bold text view that shows a fixed string resource and, when tapped, starts the subscription
 * information activity through its own context.
 */
package uk.co.priraro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.priraro.R;
import uk.co.priraro.activity.AboutSubscription;

public class AboutSubscriptions extends EcoBoldText {

    public AboutSubscriptions(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public AboutSubscriptions(Context context) {
        super(context);
        setup();
    }

    public AboutSubscriptions(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    /**
     * Field initializers run before the constructor bodies, so this listener is already set when
     * setup uses it.
     */
    private OnClickListener showAboutSubscriptions = new OnClickListener() {
        @Override
        public void onClick(View v) {
            getContext().startActivity(AboutSubscription.createIntent(getContext()));
        }
    };

    private void setup() {
        setOnClickListener(showAboutSubscriptions);
        setText(getResources().getString(R.string.content_about_subscriptions));
    }

}
