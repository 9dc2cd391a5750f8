package com.nordatec.apps.android.layalina.data.upload;

/**
 * Told of each photo upload that DataAccess.uploadPhoto runs. All but onUploadCanceled are called
 * from the upload's worker thread.
 */
public interface OnAsyncUploadListener {

	/** The photo file no longer exists, so nothing was sent. */
	public void onPhotoUploadRemoved(String eventId, String photoPath);

	/** progress is the share of the request written so far, from 0 to 100. */
	public void onPhotoUploadProgress(String eventId, String photoPath, int progress);

	public void onPhotoUploadFinished(String eventId, String photoPath);

	public void onPhotoUploadError(String eventId, String photoPath, String error);

	public void onUploadCanceled(String eventId, String photoPath);
}
