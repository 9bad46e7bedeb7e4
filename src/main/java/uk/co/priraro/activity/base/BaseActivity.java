/*
 * Common base activity that starts an Analytics session on resume and ends it on pause. It reports
 * starts and stops to New Relic's ApplicationStateMonitor. It also handles the shared options-menu
 * items by opening the library, account settings, help or feedback screens. _nr_setTrace stores
 * the agent's trace in _nr_trace.
 */
package uk.co.priraro.activity.base;

import androidx.fragment.app.FragmentActivity;
import android.view.MenuItem;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import uk.co.priraro.R;
import uk.co.priraro.activity.Library;
import uk.co.priraro.analytics.Analytics;
import uk.co.priraro.util.IntentFactory;

@Instrumented
public class BaseActivity extends FragmentActivity implements TraceFieldInterface {

	// The trace New Relic's agent hands an instrumented activity.
	public Trace _nr_trace;

	@Override
	public void _nr_setTrace(Trace trace) {
		_nr_trace = trace;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.track().startSession(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.track().endSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each known item starts its screen and returns true to mark it handled. Any other id
		// returns false, so other handlers can still take it.
		switch (item.getItemId()) {
		// The Up/home button goes to the library rather than back through the task stack.
		case android.R.id.home:
			startActivity(Library.createIntent());
			return true;
		case R.id.menu_action_account_settings:
			startActivity(IntentFactory.getAccountPrefs(this));
			return true;
		case R.id.menu_action_help:
			startActivity(IntentFactory.getHelp(this));
			return true;
		case R.id.menu_action_feedback_contact:
			startActivity(IntentFactory.getFeedback(this));
			return true;
		}
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ApplicationStateMonitor.getInstance().activityStarted();
	}
    
    @Override
    protected void onStop() {
    	super.onStop();
    	ApplicationStateMonitor.getInstance().activityStopped();
    }



}
