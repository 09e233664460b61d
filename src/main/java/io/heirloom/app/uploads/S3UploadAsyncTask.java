/*
 * Uploads the task's source file to S3 as one state of a state machine inherited from
 * HeirloomUploadAsyncTask. In the upload state it moves to WAITING_FOR_RESPONSE_FROM_UPLOADER,
 * creates the platform's bucket and puts the file. A progress listener turns transferred bytes
 * into a percentage and, on the completed event, records timing and calls onS3Response. An
 * exception records failure instead. onS3Response stores the outcome and moves to
 * PERFORM_HANDSHAKE_WITH_HEIRLOOM or ERROR. All instances share one static client, prepared in the
 * constructor by initS3Client.
 */
package io.heirloom.app.uploads;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;

import io.heirloom.app.config.PlatformOption;

import java.util.Date;

public class S3UploadAsyncTask extends HeirloomUploadAsyncTask {

    ////////////////////////////////////////////////////////////////////////////////
    // Constants
    ////////////////////////////////////////////////////////////////////////////////

    protected static final boolean DEBUG = false;
    private static final String LOG_TAG = S3UploadAsyncTask.class.getSimpleName();

    ////////////////////////////////////////////////////////////////////////////////
    // Static Variables
    ////////////////////////////////////////////////////////////////////////////////

    private static AmazonS3Client mAmazonS3Client = null;
    private static String mS3ClientAccessKey = null;
    private static String mS3ClientSecretKey = null;

    ////////////////////////////////////////////////////////////////////////////////
    // Functions
    ////////////////////////////////////////////////////////////////////////////////

    /** Instantiate the uploader to transfer the photo content. */
    public S3UploadAsyncTask(Context context, Uri payloadUri) {
        super(context, payloadUri);
        initS3Client(context);
    }

    @Override
    protected void onStateUploadPhotoToUploader() {
        Context context = mContextRef.get();
        // If either check fails, nothing is uploaded and the state is not changed here.
        if (contextIsValid(context) && srcFileIsValid()) {
            final PlatformOption platformOption = getCurrentPlatform(context);
            final String dest = getS3StorageDestination(context, mPhoto);

            // Set before the put starts because onS3Response, called from the listener or the
            // catch block, throws IllegalStateException unless the task is in this state.
            setState(IUploadTaskStates.WAITING_FOR_RESPONSE_FROM_UPLOADER);

            try {
                // Start time in epoch milliseconds, used for the duration passed to
                // trackUpoloadSuccess.
                final long startTime = new Date().getTime();
                mAmazonS3Client.createBucket(platformOption.mStorageBucket);
                final PutObjectRequest por = new PutObjectRequest(platformOption.mStorageBucket, dest, mSrcFile);
                por.setGeneralProgressListener(new ProgressListener() {
                    @Override
                    public void progressChanged(ProgressEvent progressEvent) {
                        onS3Progress(progressEvent.getBytesTransferred());
                        // Progress events arrive many times. Success is reported only on the
                        // completed event, and only if hasUploadedAllContent also agrees, so
                        // partial progress never reaches onS3Response(true).
                        if (progressEvent.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE && hasUploadedAllContent()) {
                            trackUpoloadSuccess(new Date().getTime() - startTime);
                            onS3Response(true);
                        }
                    }
                });
                mAmazonS3Client.putObject(por);
            } catch (Exception e) {
                // Any exception from bucket creation or the put lands here. Its message is
                // recorded, and the task moves to ERROR through onS3Response(false).
                trackUpoloadFailure("S3 Error: ", e.getMessage());
                onS3Response(false);
            }
        }
    }

    @Override
    protected void onStateWaitingForResponseFromUploader() {
        waitForNotification();
    }


    @Override
    protected void onStateGotResponseFromUploader() {
        // Reads the flag set by onS3Response: false leads to ERROR, true to
        // PERFORM_HANDSHAKE_WITH_HEIRLOOM.
        if (!mUploadSucceeded) {
            setState(IUploadTaskStates.ERROR);
        } else {
            setState(IUploadTaskStates.PERFORM_HANDSHAKE_WITH_HEIRLOOM);
        }
    }

    /**
     * The client is static and shared by every instance. It is built under the class lock,
     * using the credentials of the platform selected at construction, and is rebuilt when the
     * selected platform's credentials differ from the ones it was built with.
     */
    private void initS3Client(Context context) {
        synchronized(S3UploadAsyncTask.class) {
            PlatformOption platformOption = mPlatformManager.getSelectedPlatform(context);
            if (mAmazonS3Client == null
                    || !TextUtils.equals(mS3ClientAccessKey, platformOption.mStorageAccessKey)
                    || !TextUtils.equals(mS3ClientSecretKey, platformOption.mStorageSecretKey)) {
                ClientConfiguration config = new ClientConfiguration();
                config.setMaxConnections(UploadConstants.S3_MAX_CONNECTIONS);
                config.setSocketTimeout(UploadConstants.S3_SOCKET_TIMEOUT);
                BasicAWSCredentials creds = new BasicAWSCredentials(platformOption.mStorageAccessKey, platformOption.mStorageSecretKey);
                mAmazonS3Client = new AmazonS3Client(creds, config);
                mS3ClientAccessKey = platformOption.mStorageAccessKey;
                mS3ClientSecretKey = platformOption.mStorageSecretKey;
            }
        }
    }


    /**
     * Valid only in WAITING_FOR_RESPONSE_FROM_UPLOADER. A second call after the state has moved on
     * throws IllegalStateException.
     */
    private void onS3Response(boolean succeeded) {
        if (mUploadTaskState != IUploadTaskStates.WAITING_FOR_RESPONSE_FROM_UPLOADER) {
            throw new IllegalStateException("Invalid start state [" + mUploadTaskState + "]");
        }
        mUploadSucceeded = succeeded;

        if (mUploadSucceeded) {
            setState(IUploadTaskStates.PERFORM_HANDSHAKE_WITH_HEIRLOOM);
        } else {
            setState(IUploadTaskStates.ERROR);
        }
    }

    private void onS3Progress(long bytesUploaded) {
        // Each event's byte count is added to the running total kept in mBytesUploaded.
        mBytesUploaded += bytesUploaded;
        final long totalBytesToUpload = mSrcFile.length();
        long percentage = 0;
        // The zero checks avoid division by zero, so an empty file stays at 0%. Example: 300 of
        // 1,000 bytes gives 100*300/1000 = 30. Multiplying before dividing keeps integer division
        // from truncating the result to 0.
        if (mBytesUploaded != 0 && totalBytesToUpload != 0 ) {
            percentage = 100*mBytesUploaded/totalBytesToUpload;
        }
        // Observers hear only of gains of at least MIN_PERCENTAGE_FOR_PROGRESS_UPDATE over the
        // last reported value, which limits how often notifyUploadProgress runs.
        if ( ( percentage - mPreviousUpdatePercentage ) >= MIN_PERCENTAGE_FOR_PROGRESS_UPDATE) {
            notifyUploadProgress((int) percentage);
            mPreviousUpdatePercentage = percentage;
        }
    }
}
