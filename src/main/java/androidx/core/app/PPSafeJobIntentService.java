package androidx.core.app;

import com.altero.pugpig.util.PPLog;

/**
 * JobIntentService that survives the SecurityException thrown when the work queue is read after
 * the job was cancelled ("Caller no longer running"). It lives in androidx.core.app to reach the
 * package-private dequeueWork().
 */
public abstract class PPSafeJobIntentService extends JobIntentService {

    @Override
    GenericWorkItem dequeueWork() {
        try {
            return super.dequeueWork();
        } catch (SecurityException e) {
            // The job is gone, so there is no more work for this pass.
            PPLog.Log("PPSafeJobIntentService: dequeueWork: %s", e.getLocalizedMessage());
            return null;
        }
    }
}
