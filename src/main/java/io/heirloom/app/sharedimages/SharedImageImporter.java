/*
 * Takes images shared to the app through Android send intents and opens the capture screen once
 * for each image that arrives as a content URI with a positive numeric id, passing that id as an
 * extra. importImagesFromIntent checks the action and MIME type and hands off to the single or
 * multiple handler. Both handlers send each URI through processImageUri. Any URI that is null, not
 * a content URI or has no usable id is dropped.
 */
package io.heirloom.app.sharedimages;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.heirloom.app.activities.CaptureActivity;

import java.util.ArrayList;

public class SharedImageImporter {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = SharedImageImporter.class.getSimpleName();

	/**
	 * Returns true whenever the action is SEND or SEND_MULTIPLE and the type starts with "image/",
	 * e.g. "image/jpeg". It is still true if the stream extra is missing or every URI is rejected
	 * later, so the result does not mean an activity was started.
	 */
	public boolean importImagesFromIntent(Intent intent, Context context) {

		boolean retVal = false;

		if (intent != null) {
			String action = intent.getAction();
			String type = intent.getType();

			if (action != null && type != null) {
				if (Intent.ACTION_SEND.equals(action)) {
					if (type.startsWith("image/")) {
						handleSendImage(intent, context);
						retVal = true;
					}
				} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
					if (type.startsWith("image/")) {
						handleSendMultipleImages(intent, context);
						retVal = true;
					}
				}
			}
		}

		return retVal;
	}

	private void handleSendImage(Intent intent, Context context) { // Handle single image being sent
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		processImageUri(imageUri, context);
	}

	private void handleSendMultipleImages(Intent intent, Context context) { // Handle multiple images being sent
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

		if (imageUris != null) {
			for (Uri iter : imageUris) {
				processImageUri(iter, context);
			}
		}
	}

	private void processImageUri(Uri imageUri, Context context) {
		if (imageUri != null) {
			if (imageUri.toString().contains("content://")) {
				long contentImageId;
				try {
					contentImageId = ContentUris.parseId(imageUri);
				} catch (NumberFormatException e) {
					contentImageId = -1;
				}
				// Ids of zero or below start nothing. This includes the -1 parseId gives for a URI
				// with no last path segment, and the -1 used for a non-numeric last path segment.
				if (contentImageId > 0) {
					CaptureActivity.IntentBuilder builder = new CaptureActivity.IntentBuilder();
					Intent cameraActivityIntent = builder.buildIntent(context);
					// One activity start happens per accepted URI, so sharing three content images
					// launches the capture screen three times.
					cameraActivityIntent.putExtra("bundled_extra_content_image_id", contentImageId);
					context.startActivity(cameraActivityIntent);
				}
			} else {
				Log.w(LOG_TAG, "Only local images ATM");
			}
		}
	}
}
