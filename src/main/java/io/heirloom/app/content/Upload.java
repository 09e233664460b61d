package io.heirloom.app.content;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.common.IntentExtrasSerializable;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.uploads.ChunkedUploadUtils;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * A photo upload we are uploading
 */
public class Upload implements IContentProviderModel, IntentExtrasSerializable {
  // Special IP address to indicate if we're uploading to S3 rather than a specific IP address
  // of the app's own server.
  private static final String S3_UPLOAD_IP_PLACEHOLDER = "S3";
  /**
   * Stays 0 until a row is loaded. toContentValues never writes _id, so the database assigns it as
   * the INTEGER PRIMARY KEY.
   */
  public int mId;
  public String mPhotoUri;
  public String mToken;
  /**
   * Holds either an IPv4 literal for the app's own server or the S3 placeholder. methodIsS3 tells
   * the two apart by format only.
   */
  public String mServerIP;
  public int mServerPort;
  public boolean mUsesChunking;
  @Expose @SerializedName("uuid")
  public String mUuid;

  public Upload() {
    mId = 0;
    mPhotoUri = null;
    mToken = null;
    mServerIP = null;
    // This is the default port when none is known, and deserialize falls back to the same 80.
    mServerPort = 80;
    mUsesChunking = false;
    mUuid = null;
  }

  /**
   * Constructs an upload which is specific for uploading to S3 rather
   * than to the app's own server.
   *
   * @param photoUri  The content provider URI of the photo we're uploading
   * @return   An Upload model to represent uploading the given URI to S3.
   */
  public static Upload S3Upload(Uri photoUri) {
    Upload s3Upload = new Upload();
    s3Upload.mPhotoUri = photoUri.toString();
    // Any value that is not an IPv4 literal makes methodIsS3 return true; the placeholder is just
    // a readable choice. No port is set here, so the constructor's 80 remains.
    s3Upload.mServerIP = S3_UPLOAD_IP_PLACEHOLDER;
    s3Upload.mUsesChunking = false;

    return s3Upload;
  }

  /**
   * Determines if this upload is to send the picture somewhere other than
   * the app's own servers
   *
   * @return true if this is uploading to S3, false otherwise
   */
  public boolean methodIsS3() {
    // The decision rests on the address format alone, so a hostname or an IPv6 literal would also
    // count as S3.
    return !InetAddressUtils.isIPv4Address(mServerIP);
  }

  /**
   * Determines this upload's server base URL, including the scheme, host, and port
   * used to connect, but not including top-level path elements (like /chunked, /image, etc.
   *
   * @return The base URL for the server portion of this upload.
   */
  public String getBaseUrl() {
    String scheme = ChunkedUploadUtils.schemeForPort(mServerPort);

    // The scheme is put directly in front of the host, so it must carry its own separator. The
    // port is always appended, even when it is the default.
    return scheme + mServerIP + ":" + mServerPort;
  }

  /**
   * Returns the in-repository filename for this photo
   */
  public String getFilename() {
    // A null UUID yields "null.jpg".
    return mUuid + ".jpg";
  }

  /** {@inheritDoc} */
  @Override
  public void dump(String logTag, String indent) {
    Log.d(logTag, indent + " dump: Upload - start");
    Log.d(logTag, indent + " dump: mId=[" + mId + "]");
    Log.d(logTag, indent + " dump: mUuid=[" + mUuid + "]");
    Log.d(logTag, indent + " dump: mPhotoUri=[" + mPhotoUri + "]");
    Log.d(logTag, indent + " dump: mUsesChunking=[" + mUsesChunking + "]");
    Log.d(logTag, indent + " dump: mToken=[" + mToken + "]");
    Log.d(logTag, indent + " dump: mServerIp=[" + mServerIP + "]");
    Log.d(logTag, indent + " dump: mServerPort=[" + mServerPort + "]");
    Log.d(logTag, indent + " dump: Upload - end");
  }

  /** {@inheritDoc} */
  @Override
  public String getTableName() {
    return "Uploads";
  }

  /** {@inheritDoc} */
  @Override
  public String getCreateTable() {
    String sql = "CREATE TABLE " + getTableName() + " ( ";
    sql += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
    sql += IColumns.UUID + " TEXT, ";
    sql += IColumns.PHOTO_URI + " TEXT, ";
    // Stores the flag as 0 or 1. Readers treat any nonzero value as true.
    sql += IColumns.USES_CHUNKING + " INTEGER DEFAULT 0, ";
    sql += IColumns.TOKEN + " TEXT, ";
    sql += IColumns.SERVER_IP + " TEXT, ";
    // The column default of 0 only applies to rows inserted without a port, because
    // toContentValues always writes one.
    sql += IColumns.SERVER_PORT + " INTEGER DEFAULT 0";
    sql += " )";

    return sql;
  }

  /** {@inheritDoc} */
  @Override
  public String getDropTable() {
    return "DROP TABLE IF EXISTS " + getTableName();
  }

  /** {@inheritDoc} */
  @Override
  public ContentValues toContentValues() {
    ContentValues retVal = new ContentValues();
    retVal.put(IColumns.UUID, mUuid);
    retVal.put(IColumns.PHOTO_URI, mPhotoUri);
    retVal.put(IColumns.USES_CHUNKING, mUsesChunking);
    retVal.put(IColumns.TOKEN, mToken);
    retVal.put(IColumns.SERVER_IP, mServerIP);
    retVal.put(IColumns.SERVER_PORT, mServerPort);

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void initFrom(ContentValues cv) {
    // getAsInteger returns null for a missing key, and unboxing that into an int field throws
    // NullPointerException. So cv must carry _id and every integer column.
    this.mId = cv.getAsInteger(IColumns._ID);
    this.mUuid = cv.getAsString(IColumns.UUID);
    this.mPhotoUri = cv.getAsString(IColumns.PHOTO_URI);
    this.mUsesChunking = cv.getAsInteger(IColumns.USES_CHUNKING) != 0;
    this.mToken = cv.getAsString(IColumns.TOKEN);
    this.mServerIP = cv.getAsString(IColumns.SERVER_IP);
    this.mServerPort = cv.getAsInteger(IColumns.SERVER_PORT);
  }

  /** {@inheritDoc} */
  @Override
  public IContentProviderModel fromCursor(Cursor cursor) {
    Upload retVal = new Upload();
    // Each lookup throws IllegalArgumentException if the cursor's projection lacks the column. The
    // values fill a new instance and leave this one untouched.
    retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
    retVal.mUuid = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.UUID));
    retVal.mPhotoUri = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PHOTO_URI));
    retVal.mUsesChunking = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.USES_CHUNKING)) != 0;
    retVal.mToken = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TOKEN));
    retVal.mServerIP = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.SERVER_IP));
    retVal.mServerPort = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SERVER_PORT));

    return retVal;
  }

  public static String getFieldPrefix() {
    // Yields "Upload_", so keys such as "Upload__id" don't clash with extras from other models in
    // the same Intent.
    return Upload.class.getSimpleName() + "_";
  }

  @Override
  public void serialize(Intent intent) {
    String prefix = getFieldPrefix();
    intent.putExtra(prefix + IColumns._ID, mId);
    intent.putExtra(prefix + IColumns.UUID, mUuid);
    intent.putExtra(prefix + IColumns.USES_CHUNKING, methodIsS3());
    intent.putExtra(prefix + IColumns.TOKEN, mToken);
    intent.putExtra(prefix + IColumns.SERVER_IP, mServerIP);
    intent.putExtra(prefix + IColumns.SERVER_PORT, mServerPort);
  }

  @Override
  public void deserialize(Intent intent) {
    String prefix = getFieldPrefix();
    // Missing extras fall back to -1 for the id and 80 for the port. The photo URI and chunking
    // flag are not read, so they keep this instance's values.
    this.mId = intent.getIntExtra(prefix + IColumns._ID, -1);
    this.mUuid = intent.getStringExtra(prefix + IColumns.UUID);
    this.mToken = intent.getStringExtra(prefix + IColumns.TOKEN);
    this.mServerIP = intent.getStringExtra(prefix + IColumns.SERVER_IP);
    this.mServerPort = intent.getIntExtra(prefix + IColumns.SERVER_PORT, 80);
  }

  /**
   * Interface describing the columns available for Upload models.
   */
  public interface IColumns extends BaseColumns {
    public static final String PHOTO_URI = "photoUri";
    public static final String USES_CHUNKING = "usesChunking";
    public static final String TOKEN = "token";
    public static final String SERVER_IP = "serverIP";
    public static final String SERVER_PORT = "serverPort";
    public static final String UUID = "uuid";
  }
}
