/*
 * Job scheduler service that runs agent startup and data collection off the main thread. Static
 * helpers schedule three kinds of job by id: an immediate app-start job, an immediate collection
 * job, and one periodic collection job. The periodic job's JobInfo is cached, so repeated requests
 * do not create it again. onStartJob picks the work by job id and runs it on a WaitableThread,
 * which then calls jobFinished. The interval given to scheduleReceiver is kept in a static field
 * that later collection runs read. stop cancels all jobs and clears the cache, so the periodic job
 * can be created again.
 */
package com.prinolin.belmevex;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import com.belmevex.application.AgentApplication;
import com.belmevex.application.AgentApplicationContext;
import com.belmevex.application.Logger;
import com.belmevex.application.WaitableThread;

public class CollectJobService extends JobService {

    /**
     * Periodic job created by scheduleReceiver. It is null until that first call and after stop,
     * and while it is null the next non-immediate call creates the job.
     */
    private static JobInfo jobInfo;
    /**
     * Interval passed to AgentApplication.collect by each collection run. It is shared by all jobs
     * and overwritten by every scheduleReceiver call, immediate ones included.
     */
    private static int reportInterval;

    private static final  int APPSTART_JOB_ID = 1; // job id for sending APP_START intent to agent
    private static final int SCHEDULED_JOB_ID = 2; // job id for collecting and sending data to agent
    private static final int IMMEDIATE_JOB_ID = 3; // job id for collecting and sending data to agent

    @Override
    public boolean onStartJob(JobParameters params)
    {
        // Captured as final so the anonymous thread can read it after onStartJob has returned.
        final int jobId = params.getJobId();
        Logger.msg(this, String.format("Job started %d", jobId));
        WaitableThread t = new WaitableThread() {
            @Override
            protected void doJob() {
                Logger.msg(this, "Job thread started");
                // Both SCHEDULED_JOB_ID and IMMEDIATE_JOB_ID take this branch; only the app-start
                // job skips collection.
                if (jobId != APPSTART_JOB_ID) {
                    doCollectAndReport();
                } else {
                    Logger.msg(this, "Got APP_START gob");
                    doStart();
                }
                Logger.msg(this, "Job thread finished");
                // false tells the scheduler not to retry this run; a periodic job still fires
                // again at its next period.
                jobFinished(params, false);
            }
        };

        t.start();
        // Work continues on the thread after this returns; the thread calls jobFinished when done.
        return true; //job is still running
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Logger.msg(this, "Job finished");
        // Returning false asks the scheduler not to reschedule a job that was stopped early; the
        // worker thread is not interrupted here.
        return false;
    }

    /**
     * Schedules either a run-now job with deadline 0 or the periodic job, using
     * updateIntervalSeconds unchanged as the period. Scheduling an id that is already pending
     * replaces that job, so repeated immediate requests collapse into one pending job 3.
     */
    private static JobInfo CreateJob(Context context, int updateIntervalSeconds, boolean immediate) {
        Logger.msg(context, String.format("Creating job %d, %b", updateIntervalSeconds, immediate));
        JobScheduler jobScheduler  = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName JobService = new ComponentName(context, CollectJobService.class);
        JobInfo.Builder builder;
        builder = new JobInfo.Builder(immediate ? IMMEDIATE_JOB_ID : SCHEDULED_JOB_ID, JobService);
        JobInfo info;
        if (immediate) {
            info = builder.setOverrideDeadline(0).build();
        } else {
            info = builder.setPeriodic(updateIntervalSeconds).build();
        }
        jobScheduler.schedule(info);
        Logger.msg(context, String.format("Created job with id %d for updateinterval: %d, immediate: %b", info.getId(), updateIntervalSeconds, immediate));
        return info;
    }

    /**
     * Uses a zero deadline so the job runs as soon as possible; onStartJob recognises it by
     * APPSTART_JOB_ID and only calls doStart.
     */
    public static void scheduleAppStart(Context context)
    {
        Logger.msg(context, "Creating appstart job" );
        JobScheduler jobScheduler  = (JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE);
        ComponentName JobService = new ComponentName(context, CollectJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(APPSTART_JOB_ID, JobService);
        JobInfo info = builder.setOverrideDeadline(0).build();
        jobScheduler.schedule(info);
        Logger.msg(context, String.format("Created started job with id %d ", info.getId()));
    }

    /**
     * Synchronized on the class, so two callers cannot both see jobInfo as null and create the
     * periodic job twice. Example: a first call with immediate false creates job 2. A second such
     * call with a different interval only logs, but reportInterval still takes its new time.
     */
    public static synchronized  void scheduleReceiver(Context context,
                                                      int updateIntervalSeconds,
                                                      int time,
                                                      boolean immediate) {
        reportInterval = time;
        if(immediate) {
            Logger.dbg(null, "starting instant job @ " + SystemClock.elapsedRealtime());
            CreateJob(context, updateIntervalSeconds, true);
        } else if (jobInfo == null) {
            jobInfo = CreateJob(context, updateIntervalSeconds, false);
        } else {
            Logger.dbg(context, "Scheduled job is already cleated");
        }
    }

    /**
     * cancelAll removes every job of this app, including a pending app-start or immediate job, not
     * only the periodic one.
     */
    public static void stop(Context context) {
        JobScheduler jobScheduler  = (JobScheduler)context
                .getSystemService(JOB_SCHEDULER_SERVICE);
        jobScheduler.cancelAll();
        jobInfo = null;
    }

    protected void doStart()
    {
        try
        {
            AgentApplicationContext.getAgentApplication().start(true);
        }
        catch (Exception e)
        {
            // The error is logged and not rethrown, so the worker thread still reaches
            // jobFinished.
            Logger.err(Logger.ERROR_INTERNAL_DATA_COLLECTING, this, Logger.ERROR_INTERNAL_DATA_COLLECTING_MSG, e);
        }
    }

    protected void doCollectAndReport()
    {
        try
        { 
            // Every collection job starts the agent first, so collection works even if the
            // app-start job never ran. doStart catches its own errors, so collect is still tried
            // when start fails.
            doStart();
            AgentApplication app = AgentApplicationContext.getAgentApplication();
            app.collect(reportInterval);
        }
        catch (Exception e)
        {
            Logger.err(Logger.ERROR_INTERNAL_DATA_COLLECTING, this, Logger.ERROR_INTERNAL_DATA_COLLECTING_MSG, e);
        }
    }
}
