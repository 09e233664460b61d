/*
 * Stores Volley images as files in one directory and tracks them with an LRU keyed by image key,
 * whose size budget comes from the config. Each entry is a DiskCacheFileInfo naming a numbered
 * file. The nested registry keeps the same entries in a map and saves them to registry.json after
 * every write, so that init can rebuild the LRU on the next start. putBitmap writes the file and
 * then records it, getBitmap decodes it back, and LRU eviction deletes the file and drops the
 * registry entry. I/O errors lose only the affected image, which then reads back as null.
 */
package io.heirloom.app.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.heirloom.app.common.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A basic disk cache that can be used in collaboration with the Volley image
 * fetching library. It only attempts to recover on a per image basis in the
 * event of an I/O exception, so that an application can continue operating
 * after an I/O error.
 */
public class DiskImageCache extends LruCache<String, DiskCacheFileInfo> implements ImageLoader.ImageCache  {
    
    private static final boolean DEBUG = false;
    
    private static final String LOG_TAG = DiskImageCache.class.getSimpleName();

    private static final int DEFAULT_MAX_SIZE = 5 * 1024 * 1024;  // 5 MB
    
    private static final String[] FILE_EXTENSIONS_JPG = {".jpg", ".jpeg"};
    
    private ImageCacheConfig mConfig = null;
    
    private DiskCacheRegistry mRegistry = null;
    
    private Uri mParentDirectory = null;
    
    /**
     * Highest file id handed out or reloaded; createFileInfo pre-increments it, so new files never
     * reuse a number known to the registry.
     */
    private int mFileInfoId = 0;
    
    /**
     * @param parentDirectory The uri of the file system parent directory where
     *          this cache will be maintained.
     * @param config Configuration info for this disk cache. It must at least indicate
     *          a maximum allowable size for the total cache, in bytes.    
     */
    public DiskImageCache(Uri parentDirectory, ImageCacheConfig config) {
        super(config.getMaxSize());     
        if(null == parentDirectory) {
            throw new IllegalArgumentException("parentDirectory");
        }
        if(null == config) {
            throw new IllegalArgumentException("cacheConfig");
        }
        mParentDirectory = parentDirectory;
        mConfig = config;
        init();
    }
    
    public DiskImageCache(Uri parentDirectory) {
        this(parentDirectory, new ImageCacheConfig()
                .setId(DiskImageCache.class.getSimpleName())
                .setMaxSize(DEFAULT_MAX_SIZE));
    }
    
    /**
     * Saves the registry's current entries to registry.json; write failures are swallowed so that
     * shutdown continues.
     */
    public void destroy() {
        try {
            mRegistry.write();
        } catch (IOException ex) {
            // TODO - something better than this!
        }
    }
    
    /**
     * Writes the registry, then deletes the whole cache directory, registry.json included, and
     * recreates it empty. Entries already held by the LRU are not evicted here.
     */
    public void clear() {
        // persist the registry
        destroy();
        
        // remove on-file data
        FileHelper fileHelper = new FileHelper();
        File parentDir = new File(mParentDirectory.getPath());
        fileHelper.deleteAll(parentDir);
        setUpParentDirectory();
    }
    
    public void dumpSnapshot(String tag, String message) {
        Log.d(tag, message + " dump: " + InMemoryImageCache.class.getSimpleName() + " start");
        Map<String, DiskCacheFileInfo> snapShot = snapshot();
        for(final String url : snapShot.keySet()) {
            DiskCacheFileInfo fileInfo = snapShot.get(url);
            fileInfo.dump(tag, message);
        }
        Log.d(tag, message + " dump: " + InMemoryImageCache.class.getSimpleName() + " end");
    }
    
    @Override
    protected int sizeOf(String key, DiskCacheFileInfo value) {
        int retVal = (int)value.getSize();
        return retVal;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, DiskCacheFileInfo oldValue, DiskCacheFileInfo newValue) {
        // Only real evictions delete the file and the registry entry. When putBitmap re-puts an
        // existing key, the same file info comes back, and its file has just been overwritten.
        if (evicted) {
            deleteBitmap(oldValue);
        }
    }
    
    @Override
    public Bitmap getBitmap(String image) {
        if (TextUtils.isEmpty(image)) {
            throw new IllegalArgumentException("image");
        }
        // Returns null on a miss, on a decode failure and on an I/O error, so Volley treats all
        // three as not cached.
        Bitmap retVal = null;
        DiskCacheFileInfo fileInfo = getFileInfo(image);
        if (fileInfo != null) {
            try {
                retVal = readBitmap(fileInfo);
            } catch (IOException ioex) {
                // TODO - figure out something better to do here.
            }
        }
        return retVal;
    }
    
    @Override
    public void putBitmap(String image, Bitmap bitmap) {
        if (TextUtils.isEmpty(image)) {
            throw new IllegalArgumentException("url");
        }
        if (null == bitmap) {
            throw new IllegalArgumentException("bitmap");
        }
        // A known key reuses its file info and file path, so the new bitmap overwrites the old
        // file instead of taking another id.
        DiskCacheFileInfo fileInfo = getFileInfo(image);
        if (fileInfo == null) {
            fileInfo = createFileInfo(image, bitmap);
        }
        
        // Writing first means a failed write leaves a new key out of the LRU and returns quietly.
        try {
            writeBitmap(fileInfo, bitmap);
        } catch (IOException ioex) {
            // TODO - figure out something better to do.
            return;
        }
        
        // put may push the total past the max size; the LRU then evicts least recently used
        // entries, and entryRemoved deletes their files.
        put(image, fileInfo);
    }
    
    private synchronized void init() {

        setUpParentDirectory();
        mRegistry = new DiskCacheRegistry(mParentDirectory);
        DiskCacheFileInfoList infoList;
        // A read or parse failure leaves the cache empty but usable; mRegistry is already set, so
        // later writes start a fresh registry.json.
        try {
            infoList = mRegistry.read();
        } catch (IOException e) {
            // TODO - figure out something better to do here.
            e.printStackTrace();
            return;
        } catch (JsonParseException e) {
            e.printStackTrace();
            return;
        }
        // read returns null when registry.json does not exist yet, as on a first run.
        if(null != infoList && null != infoList.mInfos) {
            for(final DiskCacheFileInfo info : infoList.mInfos) {
                mRegistry.add(info);
                // Reloaded entries go through put, so if the saved sizes exceed the current max
                // size, earlier-loaded entries are evicted and their files deleted right away.
                put(info.mKey, info);
                
                // we must also make sure our file info id starts at the highest value after
                // the previous session, in order to avoid clashes.
                int currentFileId = info.getId();
                if(currentFileId > mFileInfoId) {
                    mFileInfoId = currentFileId;
                }
            }
        }
    }
    
    private void setUpParentDirectory() {
        File directory = new File(mParentDirectory.getPath());
        // mkdir creates only the last path segment, so the parent of this directory must already
        // exist.
        if(!directory.exists()) {
            directory.mkdir();
        }
        FileHelper fileHelper = new FileHelper();
        fileHelper.markDirectoryAsNoMediaImport(directory);
    }
    
    private DiskCacheFileInfo getFileInfo(String image) {
        return get(image);
    }
    
    /**
     * @param image The key we're associating with image data.
     */
    private synchronized DiskCacheFileInfo createFileInfo(String image, Bitmap bitmap) {
        // Synchronized so that concurrent puts get distinct ids. Example: parent /cache/images and
        // mFileInfoId 7 give id 8 and the file /cache/images/8, with no extension.
        mFileInfoId++;
        Uri uri = Uri.withAppendedPath(mParentDirectory, String.valueOf(mFileInfoId));
        DiskCacheFileInfo retVal = new DiskCacheFileInfo();
        retVal.mKey = image;
        retVal.setFileUri(uri);
        return retVal;
    }
    
    private void writeBitmap(DiskCacheFileInfo fileInfo, Bitmap bitmap) throws IOException {
        File file = new File(fileInfo.getFileUri().getPath());
        // FileOutputStream truncates any existing file, so rewriting a key replaces its bytes in
        // place.
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
        try {
            Bitmap.CompressFormat format = getCompressFormat(fileInfo);
            // The configured quality matters for JPEG; Android ignores it for lossless PNG.
            bitmap.compress(format, mConfig.getCompressionQuality(), bufferedOutputStream);
            bufferedOutputStream.flush();
        } finally {
            bufferedOutputStream.close();
        }
        // The registry is saved after each successful write, so a later start can find the files
        // written so far, at the cost of rewriting the whole JSON every time.
        mRegistry.add(fileInfo);
        mRegistry.write();
    }
    
    /**
     * Currently we're only supporting PNG and JPEG as encoding formats.
     */
    private Bitmap.CompressFormat getCompressFormat(DiskCacheFileInfo info) {
        Bitmap.CompressFormat retVal = Bitmap.CompressFormat.PNG;
        // Matches the key's suffix without regard to case. A key ending in .JPG or .jpeg is stored
        // as JPEG, while .png, .gif, or a key ending in a query string such as a.jpg?w=10 falls
        // back to PNG.
        final String lowerCaseKey = info.mKey.toLowerCase();
        for (final String fileExtension : FILE_EXTENSIONS_JPG) {
            if (lowerCaseKey.endsWith(fileExtension)) {
                retVal = Bitmap.CompressFormat.JPEG;
                break;
            }
        }
        return retVal;
    }
    
    private Bitmap readBitmap(DiskCacheFileInfo fileInfo) throws IOException {
        Bitmap retVal = null;
        File inFile = new File(fileInfo.getFileUri().getPath());
        // decodeFile returns null rather than throwing when the file is missing or cannot be
        // decoded, and getBitmap passes that on as a miss.
        retVal = BitmapFactory.decodeFile(inFile.getPath(), mConfig.getBitmapFactoryOptions());
        return retVal;
    }
    
    private void deleteBitmap(DiskCacheFileInfo fileInfo) {
        File file = new File(fileInfo.getFileUri().getPath());
        if(file.exists()) {
            file.delete();
        }
        // Only the in-memory registry changes here; registry.json drops the entry at its next
        // write.
        mRegistry.remove(fileInfo);
    }
    
    private static class DiskCacheFileInfoList {
        /**
         * Gson reads and writes the registry as an object whose infos field holds the array of
         * file infos.
         */
        @SerializedName("infos")
        public DiskCacheFileInfo[] mInfos;
    }
    
    private static class DiskCacheRegistry {
        
        private static final String REGISTRY_FILE_NAME = "registry.json";
        
        /**
         * One entry per key: adding a key again replaces its file info.
         */
        private HashMap<String, DiskCacheFileInfo> mFileInfosByKey = new HashMap<String, DiskCacheFileInfo>();
        private Uri mRegDirectory = null;
        
        public DiskCacheRegistry(Uri parentDirectory) {
            mRegDirectory = parentDirectory;
        }
        
        public synchronized DiskCacheFileInfoList read() throws IOException {
            DiskCacheFileInfoList retVal = null;
            Uri registryFileUri = getRegistryFileUri();
            File registryFile = new File(registryFileUri.getPath());
            // A missing file yields null, which init treats as an empty cache.
            if(registryFile.exists()) {
                JsonReader reader = new JsonReader(new FileReader(registryFile));
                try {
                    Gson gson = new Gson();
                    retVal = gson.fromJson(reader, DiskCacheFileInfoList.class);
                } finally {
                    reader.close();
                }
            }
            return retVal;
        }
        
        public synchronized void write() throws IOException {
            Uri registryFileUri = getRegistryFileUri();
            File registryFile = new File(registryFileUri.getPath());
            if(!registryFile.exists()) {
                registryFile.createNewFile();
            }
            // Copies the map values into an array for Gson; their order follows the HashMap and is
            // not stable.
            ArrayList<DiskCacheFileInfo> infos = new ArrayList<DiskCacheFileInfo>();
            for(final DiskCacheFileInfo info : mFileInfosByKey.values()) {
                infos.add(info);
            }
            DiskCacheFileInfoList list = new DiskCacheFileInfoList();
            list.mInfos = infos.toArray(new DiskCacheFileInfo[infos.size()]);
            // FileWriter truncates registry.json, so after each write the file holds exactly the
            // current entries.
            JsonWriter jsonWriter = new JsonWriter(new FileWriter(registryFile));
            try {
                Gson gson = new Gson();
                gson.toJson(list, DiskCacheFileInfoList.class, jsonWriter);
                jsonWriter.flush();
            } finally {
                jsonWriter.close();
            }
        }
        
        public synchronized void add(DiskCacheFileInfo info) {
            mFileInfosByKey.put(info.mKey, info);
        }
        
        public synchronized void remove(DiskCacheFileInfo info) {
            mFileInfosByKey.remove(info.mKey);
        }
        
        private Uri getRegistryFileUri() {
            return Uri.withAppendedPath(mRegDirectory, REGISTRY_FILE_NAME);
        }
    }
}
