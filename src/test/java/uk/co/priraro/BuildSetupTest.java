/*
 * Checks that the merged manifest has exactly one launcher activity, of the expected class, and
 * that the app's and the library's R classes share the app_name id, which resolves to the expected
 * name.
 */
package uk.co.priraro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BuildSetupTest {

    @Test
    public void manifestResourcesAndBothRClassesLoad() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        assertEquals("com.altero.pugpig.products.EconomistStartViewController", found.get(0).activityInfo.name);

        // Equal ids show that both R classes point into one merged resource table.
        assertEquals(R.string.app_name, com.altero.pugpig.products.lib.R.string.app_name);
        assertEquals("The Economist", context.getString(com.altero.pugpig.products.lib.R.string.app_name));
    }
}
