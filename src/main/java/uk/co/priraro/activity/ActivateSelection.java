/*
 * Offers a choice between signing up and logging in. Each option starts its own activity by a
 * custom intent action with a push-up transition. Both text views share one touch listener that
 * only positions the ripple, and leaving plays a push-down exit.
 */
package uk.co.priraro.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import uk.co.priraro.R;
import uk.co.priraro.util.ActivityHelper;

public class ActivateSelection
        extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle inState) {
        super.onCreate(inState);
        setContentView(R.layout.fragment_activate_menu);

        ActivityHelper.initActivity(this);

        TextView signUp = (TextView) findViewById(R.id.activate_sign_in);
        signUp.setOnTouchListener(touchListener);

        TextView login = (TextView) findViewById(R.id.activate_log_in);
        login.setOnTouchListener(touchListener);
    }

    /**
     * From Android 5.0, setHotspot moves the background's ripple origin to the touch point.
     * Returning false leaves the event unconsumed, so the view's normal press and click handling
     * still runs.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                v.getBackground().setHotspot(event.getX(), event.getY());
            }

            // true means we consumed the touch, false means we didn't
            return false;
        } };

    /**
     * The intent names no component, so it goes to whichever activity declares this action.
     */
    public void onClickActivateSignup(View v) {
        startActivity(new Intent("uk.co.priraro.actions.ACTIVATE_SIGN_UP"));
        overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
    }

    public void onClickActivateLogin(View v) {
        startActivity(new Intent("uk.co.priraro.actions.ACTIVATE_LOG_IN"));
        overridePendingTransition(R.anim.entry_push_up_in, R.anim.entry_push_up_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean action = false;
        // Only the home item is handled; any other item returns false without calling the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                action = true;
                break;
        }
        return action;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.exit_push_down_out);
    }

}
