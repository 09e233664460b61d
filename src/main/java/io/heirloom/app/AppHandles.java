/*
 * Builds one shared instance of each app-wide service (login, image caches and loader, request
 * queue, task scheduling, contacts, analytics, features, uploads and more) and hands them out
 * through static getters. Every getter goes through getInstance, which creates the singleton on
 * first use under a class lock, so the first caller's Context is the one all services are built
 * with. The constructor runs the init methods in a fixed order because the image cache reads the
 * bitmap decode options and the image loader wraps the image cache. Each of those checks its
 * predecessor and throws IllegalStateException if the order is broken.
 */
package io.heirloom.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.avatars.AvatarTaskBuilder;
import io.heirloom.app.camera.CameraManager;
import io.heirloom.app.config.AppConfigManager;
import io.heirloom.app.contacts.AddressBookContactFetcher;
import io.heirloom.app.contacts.ContactComparator;
import io.heirloom.app.contacts.ContactsManager;
import io.heirloom.app.contacts.ContactsMerger;
import io.heirloom.app.contacts.PlatformContactFetcher;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.events.GATrackerManager;
import io.heirloom.app.features.FeatureProvider;
import io.heirloom.app.features.IFeatureProvider;
import io.heirloom.app.images.DiskBackedInMemoryImageCache;
import io.heirloom.app.images.ImageCacheConfig;
import io.heirloom.app.images.InMemoryImageCache;
import io.heirloom.app.imaging.ImageInterface;
import io.heirloom.app.net.BranchManager;
import io.heirloom.app.net.NetworkUtils;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.perf.TimeLine;
import io.heirloom.app.tasks.TasksManager;
import io.heirloom.app.uploads.UploadChunkConsumer;
import io.heirloom.app.uploads.UploadRetryMechanism;
import io.heirloom.app.uploads.UploadTaskBuilder;
import io.heirloom.fonts.fonts.FontsManager;

import java.io.File;

public class AppHandles{
	/**
	 * Resolves to "Heirloom_DiskBackedInMemoryImageCache", the subfolder of the app's files
	 * directory that initImageCache hands to the disk layer.
	 */
	private static final String DISK_CACHE_DIRECTORY_NAME = "Heirloom_" + DiskBackedInMemoryImageCache.class.getSimpleName();
	private static final boolean DEBUG = BuildConfig.DEBUG;
	/**
	 * Lazily created singleton, read and written only inside the synchronized block of
	 * getInstance.
	 */
	private static AppHandles mInstance = null;

	private static final String LOG_TAG = AppHandles.class.getSimpleName();

	private LoginManager mLoginManager = null;
	private DiskBackedInMemoryImageCache mImageCache = null;
	private InMemoryImageCache mBigBitmapImageCache = null;
	private ImageLoader mImageLoader = null;
	private BitmapFactory.Options mBitmapFactoryOptions = null;
	private GATrackerManager mGATrackerManager = null;
	private PhotoLibrary mPhotoLibrary = null;
	private TasksManager mTasksManager;
	private RequestQueue mRequestQueue = null;
	private NetworkUtils mNetworkUtils = null;
	private TimeLine mTimeLine = null;
	private AppConfigManager mAppConfigManager = null;
	private RequestBuilder mRequestBuilder = null;
	private ContactsManager mContactsManager = null;
	private ImageInterface mImageInterface = null;
	private CameraManager mCameraManager = null;
	private FeatureProvider mFeatureProvider = null;
	private MixPanelManager mMixPanelManager = null;
	private FontsManager mFontsManager = null;
	private UploadChunkConsumer mUploadChunkConsumer = null;
	private BranchManager mBranchManager = null;

	/**
	 * Size limits passed to setMaxSize, written as multiples of 1024 * 1024; for example 18 * 1024
	 * * 1024 = 18,874,368. The quality of 70 is given to all three cache configs.
	 */
	private static final int IN_MEMORY_CACHE_SIZE = 18 * 1024 * 1024;
	private static final int DISK_CACHE_SIZE = 22 * 1024 * 1024;
	private static final int DISK_CACHE_COMPRESSION_QUALITY = 70;
	private static final int BIG_BITMAP_IMAGE_CACHE_SIZE = 10 * 1024 * 1024;

	/**
	 * Order matters: initBitmapFactoryOptions must come before initImageCache, which must come
	 * before initImageLoader, or the guards in those methods throw.
	 */
	private AppHandles(Context context){
		initImageInterface();
		initRequestBuilder(context);
		initLoginManager();
		initBitmapFactoryOptions();
		initImageCache(context);
		initImageLoader(context);
		initGATrackerManager();
		initPhotoLibrary();
		initTasksManager();
		initRequestQueue(context);
		initNetworkUtils();
		initTimeLine();
		initAppConfigManager();
		initContactsManager(context);
		initCameraManager();
		initFeatureProvider();
		initMixPanelManager(context);
		initFontsManager();
		initUploadChunkConsumer(context);
		initBranchManager();
	}

	/**
	 * Concurrent first calls are serialized by the class lock, so only one AppHandles is built.
	 * The context argument matters only on the first successful call and is ignored afterwards. If
	 * the constructor throws, mInstance stays null and the next call tries again.
	 */
	public static AppHandles getInstance(Context context){
		synchronized (AppHandles.class){
			if (mInstance == null){
				mInstance = new AppHandles(context);
			}
			return mInstance;
		}
	}

	public static ImageInterface getImageInterface(Context context){
		return getInstance(context).mImageInterface;
	}

	public static LoginManager getLoginManager(Context context){
		return getInstance(context).mLoginManager;
	}

	public static ImageLoader getImageLoader(Context context){
		return getInstance(context).mImageLoader;
	}

	/**
	 * Exposes the two-layer cache only through Volley's ImageCache interface; it is the same
	 * object the image loader reads from and writes to.
	 */
	public static ImageLoader.ImageCache getImageCache(Context context){
		return getInstance(context).mImageCache;
	}

	/**
	 * A separate memory-only instance, so bitmaps stored here neither count against nor evict
	 * entries in the loader's cache.
	 */
	public static ImageLoader.ImageCache getBigBitmapImageCache(Context context){
		return getInstance(context).mBigBitmapImageCache;
	}


	public static BitmapFactory.Options getBitmapFactoryOptions(Context context){
		return getInstance(context).mBitmapFactoryOptions;
	}

	public static GATrackerManager getGATrackerManager(Context context){
		return getInstance(context).mGATrackerManager;
	}

	public static PhotoLibrary getPhotoLibrary(Context context){
		return getInstance(context).mPhotoLibrary;
	}

	public static TasksManager getTasksManager(Context context){
		return getInstance(context).mTasksManager;
	}

	public static RequestQueue getRequestQueue(Context context){
		return getInstance(context).mRequestQueue;
	}

	public static NetworkUtils getNetworkUtils(Context context){
		return getInstance(context).mNetworkUtils;
	}

	public static TimeLine getTimeLine(Context context){
		return getInstance(context).mTimeLine;
	}

	public static AppConfigManager getAppConfigManager(Context context){
		return getInstance(context).mAppConfigManager;
	}

	public static RequestBuilder getRequestBuilder(Context context){
		return getInstance(context).mRequestBuilder;
	}

	public static ContactsManager getContactsManager(Context context){
		return getInstance(context).mContactsManager;
	}

	public static CameraManager getCameraManager(Context context){
		return getInstance(context).mCameraManager;
	}

	/**
	 * Returned as IFeatureProvider, so callers see it through that interface rather than the
	 * FeatureProvider on which initFeatureProvider calls registerFeature.
	 */
	public static IFeatureProvider getFeatureProvider(Context context){
		return getInstance(context).mFeatureProvider;
	}

	public static MixPanelManager getMixPanelManager(Context context){
		return getInstance(context).mMixPanelManager;
	}

	public static FontsManager getFontsManager(Context context){
		return getInstance(context).mFontsManager;
	}

	public static UploadChunkConsumer getUploadChunkConsumer(Context context){
		return getInstance(context).mUploadChunkConsumer;
	}

	public static BranchManager getBranchManager(Context context){
		return getInstance(context).mBranchManager;
	}

	private void initImageInterface(){
		mImageInterface = new ImageInterface();
		mImageInterface.setVerbosity(0);
	}

	private void initLoginManager(){
		mLoginManager = new LoginManager();
	}

	/**
	 * Builds the main cache from the cache folder, an in-memory config and a disk config, then a
	 * separate memory-only big-bitmap cache. All three share mBitmapFactoryOptions, which is why
	 * those options must exist first.
	 */
	private void initImageCache(Context context){
		if (mBitmapFactoryOptions == null){
			throw new IllegalStateException("Must initBitmapFactoryOptions first");
		}
		final File file = context.getFilesDir();
		// Uri.fromFile gives a file URI of the files directory, and withAppendedPath adds the
		// folder name as one encoded path segment, ending in
		// .../files/Heirloom_DiskBackedInMemoryImageCache.
		Uri cacheUri = Uri.fromFile(file);
		cacheUri = Uri.withAppendedPath(cacheUri, DISK_CACHE_DIRECTORY_NAME);


		ImageCacheConfig inMemoryCacheConfig = new ImageCacheConfig()
				.setMaxSize(IN_MEMORY_CACHE_SIZE)
				.setBitmapFactoryOptions(mBitmapFactoryOptions)
				.setCompressionQuality(DISK_CACHE_COMPRESSION_QUALITY);

		ImageCacheConfig diskCacheConfig = new ImageCacheConfig()
				.setMaxSize(DISK_CACHE_SIZE)
				.setBitmapFactoryOptions(mBitmapFactoryOptions)
				.setCompressionQuality(DISK_CACHE_COMPRESSION_QUALITY);

		mImageCache = new DiskBackedInMemoryImageCache(cacheUri, inMemoryCacheConfig, diskCacheConfig);

		ImageCacheConfig bigBitmapImageCache = new ImageCacheConfig()
				.setMaxSize(BIG_BITMAP_IMAGE_CACHE_SIZE)
				.setBitmapFactoryOptions(mBitmapFactoryOptions)
				.setCompressionQuality(DISK_CACHE_COMPRESSION_QUALITY);

		mBigBitmapImageCache = new InMemoryImageCache(bigBitmapImageCache);
	}

	private void initImageLoader(Context context){
		if (mImageCache == null){
			throw new IllegalStateException("Must initImageCache before the loader.");
		}
		// The loader gets its own queue from a fresh Volley.newRequestQueue call rather than
		// mRequestQueue, which initRequestQueue creates later. Image fetches therefore run on a
		// different queue from other requests.
		mImageLoader = new ImageLoader(Volley.newRequestQueue(context), mImageCache);
	}

	private void initBitmapFactoryOptions(){
		mBitmapFactoryOptions = new BitmapFactory.Options();
		// On platform versions that honour these flags, the system may reclaim pixel memory of
		// decoded bitmaps and keep a reference to the input data instead of copying it.
		mBitmapFactoryOptions.inPurgeable = true;
		mBitmapFactoryOptions.inInputShareable = true;
		// RGB_565 stores 2 bytes per pixel with no alpha channel, versus 4 for ARGB_8888. A 1000 x
		// 1000 photo decodes to 2,000,000 bytes instead of 4,000,000, but any transparency is
		// lost.
		mBitmapFactoryOptions.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	private void initGATrackerManager(){
		mGATrackerManager = new GATrackerManager();
	}

	private void initPhotoLibrary(){
		mPhotoLibrary = new PhotoLibrary();
	}

	/**
	 * Creates the manager, then registers per-category settings keyed by each builder's
	 * getTaskCategory value.
	 */
	private void initTasksManager(){
		mTasksManager = new TasksManager();
		initTasksManagerUploads();
		initTasksManagerAvatars();
	}

	private void initTasksManagerUploads(){
		TasksManager.CategoryConfig uploadsConfig = new TasksManager.CategoryConfig();
		uploadsConfig.mRetryMechanism = new UploadRetryMechanism();
		// Up to three uploads run in parallel, while the avatar category below allows one at a
		// time. Each category gets its own UploadRetryMechanism instance.
		uploadsConfig.mMaxNumberOfParallelTasks = 3;
		mTasksManager.registerConfigForCategory(UploadTaskBuilder.getTaskCategory(), uploadsConfig);
	}

	private void initTasksManagerAvatars(){
		TasksManager.CategoryConfig avatarsConfig = new TasksManager.CategoryConfig();
		avatarsConfig.mRetryMechanism = new UploadRetryMechanism();
		avatarsConfig.mMaxNumberOfParallelTasks = 1;
		new AvatarTaskBuilder();
		mTasksManager.registerConfigForCategory(AvatarTaskBuilder.getTaskCategory(), avatarsConfig);
	}

	private void initRequestQueue(Context context){
		mRequestQueue = Volley.newRequestQueue(context);
	}

	private void initNetworkUtils(){
		mNetworkUtils = new NetworkUtils();
	}

	private void initTimeLine(){
		mTimeLine = new TimeLine(false);
	}

	private void initAppConfigManager(){
		mAppConfigManager = new AppConfigManager();
	}

	private void initRequestBuilder(Context context){
		mRequestBuilder = new RequestBuilder(context);
	}

	private void initContactsManager(Context context){
		// Registers two fetchers in this order, plus one merger and one comparator.
		// withCappedResultsSize takes no argument, so the cap value is decided inside
		// ContactsManager.
		mContactsManager = new ContactsManager()
				.withCappedResultsSize()
				.withFetcher(new AddressBookContactFetcher())
				.withFetcher(new PlatformContactFetcher())
				.withMerger(new ContactsMerger())
				.withComparator(new ContactComparator());
	}

	private void initCameraManager(){
		mCameraManager = new CameraManager();
	}

	private void initFeatureProvider(){
		mFeatureProvider = new FeatureProvider();
		// These flags are fixed at build time: the keys map to BuildConfig.SHOW_SHARING and
		// SHOW_CONVERSATIONS, both true in the BuildConfig shown, so changing them needs a new
		// build.
		mFeatureProvider.registerFeature("StaticFeatures.Sharing.ENABLED", BuildConfig.SHOW_SHARING);
		mFeatureProvider.registerFeature("StaticFeatures.Conversations.ENABLED", BuildConfig.SHOW_CONVERSATIONS);
	}

	private void initMixPanelManager(Context context){
		mMixPanelManager = new MixPanelManager(context);
	}

	private void initFontsManager(){
		mFontsManager = new FontsManager();
	}

	private void initUploadChunkConsumer(Context context){
		mUploadChunkConsumer = new UploadChunkConsumer(context);
	}

	private void initBranchManager(){
		mBranchManager = new BranchManager();
	}
}
