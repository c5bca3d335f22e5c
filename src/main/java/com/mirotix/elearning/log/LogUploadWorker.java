/*
 * WorkManager job that drains the logged event queue through EventLogger; with nobody signed in it
 * reports success and uploads nothing.
 */
package com.mirotix.elearning.log;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mirotix.elearning.data.Session;

public class LogUploadWorker extends Worker {

    public LogUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        if (!Session.get(getApplicationContext()).isLoggedIn()) return Result.success();
        // False means a batch post failed, and retry reruns the job under the exponential backoff
        // set when EventLogger enqueued it.
        return EventLogger.get(getApplicationContext()).uploadAllSync() ? Result.success() : Result.retry();
    }
}
