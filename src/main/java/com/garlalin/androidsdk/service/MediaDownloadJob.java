/*
 * Downloads one ad's media file to the shared media directory and records the outcome through the
 * DAO. run first asks the DAO whether the ad is already downloaded and checks that the file is on
 * disk. If both hold, it only refreshes the timestamp; otherwise it calls downloadFile, which
 * resumes a partial file with an HTTP Range request. The result decides whether the record is
 * saved active with the local path in its click URL field, or inactive with that field cleared.
 * Two jobs are equal when their records share an ad id, which the duplicate checks before
 * execution rely on.
 */
package com.garlalin.androidsdk.service;

import android.content.Context;
import android.util.Log;

import com.garlalin.androidsdk.database.dao.AdDisplayDao;
import com.garlalin.androidsdk.model.AdTriggerRecord;
import com.garlalin.androidsdk.utils.DefaultManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

final class MediaDownloadJob implements Runnable {
    /**
     * Set only by run when downloadFile throws InterruptedException; read through wasInterrupted.
     */
    private boolean interrupted = false;
    /**
     * The record this job downloads for; run changes its fields and saves it.
     */
    private AdTriggerRecord item;
    private Context context;

    public MediaDownloadJob(Context context, AdTriggerRecord item) {
        this.item = item;
        this.context = context;
    }

    public final boolean wasInterrupted() {
        return this.interrupted;
    }

    /**
     * Equality uses the ad id alone, so a job for ad 12 equals any other job for ad 12 whatever
     * its impression URL.
     */
    @Override
    public final boolean equals(Object o) {
        boolean b = true;
        if (o != this) {
            if (o == null || !(o instanceof MediaDownloadJob)) {
                b = false;
            } else {
                int i = ((MediaDownloadJob) o).item.getAdId();
                if (this.item.getAdId() != i) {
                    b = false;
                }
            }
        }
        return b;
    }

    @Override
    public final void run() {
        // A new DAO is built for each run from the stored context.
        AdDisplayDao dao = new AdDisplayDao(this.context);
        boolean downloaded = dao.isDownloaded(this.item.getAdId(), this.item.getImpressionUrl());
        String fileName = AdDisplayDao.getFileName(this.item.getImpressionUrl());
        // The local name is the ad id, an underscore and the name the DAO derives from the
        // impression URL, so ad 12 with banner.jpg gives 12_banner.jpg, keeping ads whose URLs end
        // alike in separate files.
        fileName = this.item.getAdId() + "_" + fileName;
        File file = new File(DefaultManager.MEDIA_STORAGE_PATH, fileName);
        boolean success;
        // Both the DAO flag and the file must hold, so a record marked downloaded whose file was
        // deleted is fetched again; this branch only touches the timestamp, leaving the active
        // flag and click URL as they were.
        if (downloaded && file.exists()) {
            dao.updateTimestamp(this.item.getAdId());
        } else {
            try {
                // HTTP errors and I/O failures are caught inside and come back as false; only an
                // interrupt escapes as an exception.
                success = downloadFile(this.item.getImpressionUrl(), fileName, DefaultManager.MEDIA_STORAGE_PATH, 4096);
            } catch (InterruptedException e) {
                // Marks the job interrupted so wasInterrupted reports it, and success false sends
                // the flow through the failure branch below.
                Log.e("MediaDownloadJob", "Download interrupted!! Download failed " + fileName);
                this.item.setActive(false);
                this.item.setClickUrl(null);
                this.item.setAdIndexId(System.currentTimeMillis());
                dao.save(this.item);
                this.interrupted = true;
                success = false;
            }
            if (success) {
                this.item.setActive(true);
                // The click URL field holds the local file path, for example the media directory,
                // a separator and 12_banner.jpg, which is where downloadFile wrote the bytes.
                this.item.setClickUrl(DefaultManager.MEDIA_STORAGE_PATH + File.separator + fileName);
            } else {
                this.item.setActive(false);
                this.item.setClickUrl(null);
            }
            // Every path that tried a download, successful or not, stamps the current time in
            // milliseconds as the index id before saving.
            this.item.setAdIndexId(System.currentTimeMillis());
            dao.save(this.item);
        }
    }

    /**
     * Streams urlString into dir/fileName and returns true only when the server answered 200 or
     * 206 and the body was read to end of stream. Bytes already on disk set the Range start, so a
     * 1000-byte partial file requests bytes=1000-. Malformed URLs and I/O errors are printed and
     * give false. An interrupt seen between reads throws InterruptedException, after the finally
     * block has closed the streams and disconnected.
     */
    private static boolean downloadFile(String urlString, String fileName,
                                        String dir, int bufferSize) throws InterruptedException {
        boolean downloadWasSuccessful = false;
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        HttpURLConnection urlConnection = null;
        String fileAbsolutePath = dir + File.separator + fileName;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            // The user agent string is built from device build fields.
            urlConnection.setRequestProperty("User-Agent", DefaultManager.getZedoUserAgent());
            File file = new File(fileAbsolutePath);
            // A missing file gives offset 0, which asks for the whole resource with bytes=0-.
            int serverBytesToSkip = 0;
            if (file.exists()) {
                serverBytesToSkip = (int) file.length();
            }
            urlConnection.setRequestProperty("Range", "bytes=" + serverBytesToSkip + "-");
            urlConnection.setDoInput(true);
            int responseCode = urlConnection.getResponseCode();
            // Any other status, such as 416 when the offset is at or past the end, logs and leaves
            // the result false without opening the file.
            if (responseCode != 200 && responseCode != 206) {
                Log.e("MediaDownloadJob", "No file to download. Server replied HTTP code: " + responseCode);
            } else {
                if (fileName == null) {
                    String disposition = urlConnection.getHeaderField("Content-Disposition");
                    String contentType = urlConnection.getContentType();
                    int contentLength = urlConnection.getContentLength();
                    if (disposition != null) {
                        int index = disposition.indexOf("filename=");
                        if (index > 0) {
                            fileName = disposition.substring(index + 10, disposition.length() - 1);
                        }
                    } else {
                        fileName = urlString.substring(urlString.lastIndexOf('/') + 1, urlString.length());
                    }
                    System.out.println("Content-Type = " + contentType);
                    System.out.println("Content-Disposition = " + disposition);
                    System.out.println("Content-Length = " + contentLength);
                    System.out.println("fileName = " + fileName);
                }

                inputStream = new BufferedInputStream(urlConnection.getInputStream());
                // Offset 0, or a 200 that ignored the Range and sends the whole body, creates or
                // truncates the file; a 206 appends after the existing bytes.
                if (serverBytesToSkip == 0 || responseCode == 200) {
                    fileOutputStream = new FileOutputStream(fileAbsolutePath);
                } else {
                    fileOutputStream = new FileOutputStream(fileAbsolutePath, true);
                }
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 4096);

                byte data[] = new byte[4096];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop. The interrupt flag is
                // checked after each read and before the write, so the chunk in hand when the
                // interrupt is seen is not written.
                while ((bytesRead = inputStream.read(data, 0, 4096)) >= 0) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    bufferedOutputStream.write(data, 0, bytesRead);
                }
                // Reached only when the loop ends at end of stream.
                downloadWasSuccessful = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each close sits in its own try, so one failure does not skip the rest; closing the
            // buffered stream writes its remaining bytes and closes the file stream beneath it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (urlConnection != null) {
                // Disconnect runs on success, failure and interrupt alike.
                urlConnection.disconnect();
            }
        }
        return downloadWasSuccessful;
    }

}
