/*
 * Confirms that starting the manifest's application runs its whole start-up. The instance must be
 * the app's own application class, with its static context, both fonts and its settings set. The
 * start must also ask for the issue clean-up service and the push tag service. Started services
 * are read back from the shadow application as "class action" strings, so one list serves both
 * checks.
 */
package uk.co.priraro.application;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import uk.co.priraro.AppHost;
import uk.co.priraro.service.IssueCleanUp;
import uk.co.priraro.util.UATagUtils;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApplicationStartTest {

    @Test
    public void manifestApplicationRunsItsWholeStart() throws Exception {
        Application application = AppHost.start();
        // Idling the main looper runs work the start posted, so services started from posted tasks
        // are recorded before the list is read.
        ShadowLooper.idleMainLooper();

        assertTrue(application instanceof EconomistApplication);
        assertSame(application, EconomistApplication.getContext());
        assertNotNull(EconomistApplication.getOfficina());
        assertNotNull(EconomistApplication.getEcoNewTextBold());
        assertNotNull(EconomistApplication.getConfigurableSettings());

        // the old-issue clean-up reaches its service (an explicit intent), and the push tags are sent
        List<String> started = new ArrayList<>();
        // Each started intent must name a component, or getComponent yields null and building the
        // list throws.
        for (Intent intent : shadowOf(application).getAllStartedServices())
            started.add(intent.getComponent().getClassName() + " " + intent.getAction());
        // The clean-up must match both its service class and its action; the message prints every
        // started service on failure.
        assertTrue(started.toString(), started.contains(IssueCleanUp.class.getName() + " uk.co.priraro.actions.CLEAN_OLD_ISSUES"));
        assertTrue(started.toString(), started.stream().anyMatch(s -> s.startsWith(UATagUtils.class.getName())));
    }
}
