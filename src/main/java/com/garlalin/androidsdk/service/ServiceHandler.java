/*
 * Runs on the service's looper and turns message codes into calls on the service, so each step
 * runs on that looper's thread. Codes 3 to 6 call service methods directly. Codes 2 and 7 update
 * the service's maps of empty responses and futures, and 7 also schedules a retry. Code 8 hands an
 * ad record to the download executor unless an equal job is already queued or running.
 */
package com.garlalin.androidsdk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

// Handles the messages posted to the service's looper
final class ServiceHandler extends Handler {
    private ZedoAdServingService service;

    ServiceHandler(ZedoAdServingService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 3: {
                service.startDownloadJobs();
                break;
            }

            case 4: {
                service.sendAdReady();
                break;
            }

            case 5: {
                // msg.obj must be the ad format id string; any other type throws
                // ClassCastException at this cast.
                String adFormatId = (String) msg.obj;
                service.onJobCompleted(adFormatId);
                break;
            }
            case 6: {
                service.resumeUntrackedAds();
                break;
            }

            case 2: {
                // Expects a Pair keyed by ad format id. The cookie is not read, and the entry is
                // always set to false.
                Pair<String, String> pair = (Pair<String, String>) msg.obj;
                service.emptyResponses.put(pair.first, false);
                break;
            }

            case 7: {
                String adFormatId = (String) msg.obj;
                // Drops the stored future for this format before reporting the empty response.
                service.futures.remove(adFormatId);
                service.notifyEmptyResponse(adFormatId);
                // Resume the alias downloads in one minute
                AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(service.getApplicationContext(), ZedoAdServingService.class);
                intent.setAction(DefaultManager.ACTION_ZEDO_RESUME_ALIAS_DOWNLOADS);
                // Request code 4096 with FLAG_UPDATE_CURRENT yields the same PendingIntent each
                // time, so a burst of code 7 messages replaces the one pending alarm rather than
                // adding more.
                PendingIntent pendingIntent = PendingIntent.getService(service, 4096, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC uses wall-clock time and does not wake the device; if the device is asleep,
                // the alarm fires at the next wake.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DefaultManager.ONE_MIN_IN_MILLIS, pendingIntent);
                break;
            }

            case 8: {
                AdTriggerRecord item = (AdTriggerRecord) msg.obj;
                MediaDownloadJob job = new MediaDownloadJob(service.getApplicationContext(), item);
                // Because job equality is by ad id, a record for an ad already queued or
                // downloading is dropped here even if its URL differs.
                if (service.downloadQueue.contains(job)) {
                    break;
                }
                if (service.downloadExecutor.isDownloading(job)) {
                    break;
                }
                service.downloadExecutor.execute(job);
                break;
            }
        }
    }
}
