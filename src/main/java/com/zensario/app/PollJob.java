/*
 * Background polling job. schedule() registers a single periodic job that persists across reboots
 * and runs every 15 minutes on any network. Each run calls check() on a worker thread. check()
 * sends the saved session cookie to the poll endpoint and passes the JSON reply to
 * Notifier.handle. Whatever happens, PushService.sync runs afterwards and the run is reported
 * finished. onStopJob interrupts that thread.
 */
package com.zensario.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * يسأل الخادم كل خمس عشرة دقيقة عن التنبيهات الجديدة، ثم يُزامن PushService.
 */
public class PollJob extends JobService {

    /**
     * A fixed ID lets schedule() find an existing job.
     */
    private static final int JOB_ID = 7301;
    private static final long EVERY_MS = 15 * 60 * 1000;

    private volatile Thread worker;

    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE);
            if (js == null) {
                return;
            }
            // Returning when the job is already pending keeps repeated calls from re-registering
            // it.
            for (JobInfo j : js.getAllPendingJobs()) {
                if (j.getId() == JOB_ID) {
                    return;
                }
            }
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, PollJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(EVERY_MS)
                .setPersisted(true)
                .build());
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context app = getApplicationContext();
        // onStartJob runs on the main thread, so the network work goes to its own thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    check(app);
                } catch (Throwable ignored) {
                } finally {
                    // Runs even when check() throws or returns early; false tells the scheduler
                    // this run needs no retry.
                    PushService.sync(app);
                    jobFinished(params, false);
                }
            }
        }, "poll");
        worker = t;
        t.start();
        // true keeps the job open until jobFinished is called from the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
        // The interrupted run is not retried; the periodic schedule still continues.
        return false;
    }

    static void check(Context c) throws Exception {
        String cookie = Site.savedSession(c);
        if (cookie.isEmpty()) {
            return; // لا جلسة محفوظة.
        }
        URL url = new URL(Site.origin(c) + "/api/app/poll");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        String body;
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(15_000);
            conn.setUseCaches(false);
            // A redirect surfaces as a non-200 code, which ends the run without handling anything.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", Site.agent(c) + " (background)");
            if (conn.getResponseCode() != 200) {
                return;
            }
            body = read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
        // Parsing happens after disconnect, so the connection is released before the JSON is
        // handled.
        Notifier.handle(c, new JSONObject(body));
    }

    private static String read(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            // Copying stops once at least 64 KiB (65536 bytes) is collected; the last chunk can
            // add up to 4 KiB beyond that.
            while ((n = in.read(b)) > 0 && out.size() < 64 << 10) {
                out.write(b, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
