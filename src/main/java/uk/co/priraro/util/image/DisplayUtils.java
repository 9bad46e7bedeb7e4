package uk.co.priraro.util.image;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

	/**
	 * Is the device in portrait?
	 *
	 * @param c context
	 * @return true if portrait
	 */
	public boolean isPortrait(final Context c) {
		// Square and undefined orientations count as not portrait.
		return getOrientation(c) == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Helper method to find the current orientation.
	 */
	public int getOrientation(final Context c) {
		return c.getResources().getConfiguration().orientation;
	}

	public DisplayMetrics getDisplayMetrics(Context context) {
		// The metrics come from the default display of the window service, so the context must
		// supply WINDOW_SERVICE.
		Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		return dm;
	}

}
