/*
 * Schedules one persisted JobScheduler job that flushes telemetry once any network is available
 * and a minimum delay has passed. Every call uses the same job id, so scheduling again replaces a
 * pending job instead of adding one. The flush runs on its own thread and the job always ends
 * without asking for a reschedule.
 */
package com.privebex.sdk.telemetry;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.privebex.sdk.core.SdkLogger;
import com.privebex.sdk.core.UiModuleBridge;

public final class TelemetryRetryJobService extends JobService {
    private static final int JOB_ID = 47201;

    public static void schedule(Context context, long delayMillis) {
        if (context == null) return;
        try {
            JobScheduler scheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            ComponentName component = new ComponentName(context.getApplicationContext(), TelemetryRetryJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, component)
                    .setMinimumLatency(Math.max(delayMillis, 1000L))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true);
            // Exceptions here, such as the system refusing a persisted job, are only logged.
            scheduler.schedule(builder.build());
        } catch (Exception ignored) {
            SdkLogger.v("telemetry retry job schedule skipped");
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // onStartJob runs on the main thread, so the flush is moved to a new thread; returning
        // true keeps the job open until jobFinished is called.
        new Thread(new Runnable() {
            @Override public void run() {
                // false is passed even when the flush throws, so the system does not retry through
                // its backoff.
                try { UiModuleBridge.sdkFlushTelemetry(); } catch (Exception ignored) {} finally { jobFinished(params, false); }
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped early is not rescheduled; the flush thread is not
        // interrupted.
        return false;
    }
}
