package com.ixdatix.Presentity.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

/** Keeps the work that JobIntentService enqueues, so that the host can hand it to the service as Android does. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class WorkRecordingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    static final List<Object[]> WORK = new ArrayList<>();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(new Object[] {job, work});
        }
        return super.enqueue(job, work);
    }
}
