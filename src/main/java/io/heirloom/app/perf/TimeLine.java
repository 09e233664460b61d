package io.heirloom.app.perf;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>Used to maintain or group measures of duration.</p>
 */
public class TimeLine {

    // The post index to use.
    private int mPostIndex = 1;

    // A list posts.
    private HashMap<Long, Post> mPostsById = new HashMap<Long, Post>();

    // Whether or not we are enabled.
    private boolean mEnabled = false;

    // The post id that means "do not record".
    private static final int POST_ID_FOR_IGNORE = 0;

    /**
     * <p>Constructs a {@link TimeLine}.</p>
     * 
     * @param enabled
     *            Whether or not we are enabled.
     */
    public TimeLine(boolean enabled) {

        // Cache
        mEnabled = enabled;

    }

    /**
     * <p>Record the start of a duration.</p>
     * 
     * @param category
     *            The category (ex: "some provider update").
     * @see #startPost(String, long)
     * 
     * @return The id of the post.
     */
    public long startPost(String category) {
        // Uses the wall-clock time of the call and no label.
        return startPost(category, null, System.currentTimeMillis());
    }

    /**
     * <p>Record the start of a duration.</p>
     * 
     * 
     * @param category
     *            The category (ex: "some provider update").
     * 
     * @param now
     *            The time that represents the start of the post.
     * 
     * @return The id of the post.
     */
    public long startPost(String category, long now) {
        return startPost(category, null, now);
    }

    /**
     * <p>Record the start of a duration.</p>
     * 
     * @param category
     *            The category (ex: "some provider update").
     * @param label
     *            A label for the start (ex: <code>insert</code>).
     * 
     * @return The id of the post.
     */
    public long startPost(String category, String label) {
        return startPost(category, label, System.currentTimeMillis());
    }

    /**
     * <p>Record the start of a duration.</p>
     * 
     * @param category
     *            The category (ex: "some provider update").
     * @param label
     *            A label for the start (ex: <code>insert</code>).
     * @param now
     *            The time.
     * 
     * @return The id of the post.
     */
    public long startPost(String category, String label, long now) {

        // Validate
        if (TextUtils.isEmpty(category)) {
            // Validation runs even when disabled, so a bad category or time throws whether or not
            // anything is recorded.
            throw new IllegalArgumentException("category");
        }

        if (now <= 0) {
            throw new IllegalArgumentException("now");
        }

        // Create
        Post post = new Post(category, label);

        // Set
        post.setStart(now);

        // Add
        return addPost(post);

    }

    /**
     * <p>Record the end of a duration.</p>
     * 
     * 
     * @param postId
     *            The id of the post.
     * @return The duration.
     */
    public long endPost(long postId) {
        return endPost(postId, System.currentTimeMillis());
    }

    /**
     * <p>Record the end of a duration.</p>
     * 
     * @param postId
     *            The id of the post.
     * @param now
     *            The time.
     * 
     * @return The duration.
     */
    public long endPost(long postId, long now) {

        // Our return value.
        long retVal = 0;

        // Validate
        if (!isValidPostId(postId)) {
            // Negative ids throw. 0, the id handed out when disabled, passes and yields 0.
            throw new IllegalArgumentException("postId");
        }

        // An end of 0 must never be stored. Post.getDuration treats 0 as "still running", so such
        // a post would never count as finished.
        if (now <= 0) {
            throw new IllegalArgumentException("now");
        }

        // Calc
        if (!shouldIgnorePostId(postId)) {

            // Find
            Post post = mPostsById.get(postId);

            // An id that was never issued, or was dropped by clear, returns 0 instead of throwing.
            // Calling again on the same post overwrites its end time.
            if (post != null) {

                // Set end
                post.setEnd(now);

                // Set ret val
                retVal = post.getDuration();

            }

        }

        return retVal;

    }

    /**
     * <p>Get the duration of an entry.</p>
     * 
     * @param postId
     *            The id of the post.
     * @return The duration.
     */
    public long getDuration(long postId) {

        // Our return value.
        long retVal = 0;

        // Validate
        if (!isValidPostId(postId)) {
            // Same id rules as endPost: 0 and unknown ids give 0.
            throw new IllegalArgumentException("postId");
        }

        // Calc
        if (!shouldIgnorePostId(postId)) {

            // Find
            Post post = mPostsById.get(postId);

            if (post != null) {
                // For a post not yet ended this is the time elapsed so far, so repeated calls keep
                // growing.
                retVal = post.getDuration();
            }

        }

        return retVal;

    }

    /**
     * <p>Gets the median duration for a given category.</p>
     * 
     * 
     * @param category
     *            The category.
     * @return The duration.
     */
    public long getMedianDuration(String category) {

        // Validate
        if (TextUtils.isEmpty(category)) {
            // An unknown category is not an error. It yields an empty list and a result of 0.
            throw new IllegalArgumentException("category");
        }
        // Get posts
        Collection<Post> posts = getPostsForCategory(category);

        // Return
        return getMedianDuration(posts);

    }

    /**
     * <p>Gets the average duration for a category.</p>
     * 
     * 
     * @param category
     *            The category.
     * @return The duration.
     */
    public long getAverageDuration(String category) {

        // Validate
        if (TextUtils.isEmpty(category)) {
            throw new IllegalArgumentException("category");
        }
        // Get posts
        Collection<Post> posts = getPostsForCategory(category);

        // Return
        return getAverageDuration(posts);

    }

    /**
     * <p>Gets the total duration for a category.</p>
     * 
     * 
     * @param category
     *            The category.
     * @return The duration.
     */
    public long getTotalDuration(String category) {

        // Validate
        if (TextUtils.isEmpty(category)) {
            throw new IllegalArgumentException("category");
        }
        // Get posts
        Collection<Post> posts = getPostsForCategory(category);

        // Return
        return getTotalDuration(posts);

    }

    /**
     * <p>Clears all posts.</p>
     */
    public synchronized void clear() {
        // mPostIndex is not reset, so ids issued later never match earlier ones. An old id then
        // finds nothing and gives 0.
        mPostsById.clear();
    }

    /**
     * <p>Dumps all categories.</p>
     * 
     * @param logTag
     *            The log tag to dump to.
     * @param prefix
     *            The prefix to use for each entry.
     */
    public synchronized void dumpCategories(String logTag, String prefix) {

        // Validate
        if (TextUtils.isEmpty(logTag)) {
            throw new IllegalArgumentException("logTag");
        }
        if (TextUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("prefix");
        }

        // Dump
        Log.d(logTag, prefix + " " + TimeLine.class.getSimpleName() + " - categories: start");

        // Get categories
        Collection<String> categories = getCategoryNames();

        // Iterate
        for (String category : categories) {

            // Get totals
            long total = getTotalDuration(category);
            // Each statistic re-scans the category. Running posts are measured against the clock
            // at each call, so the values can differ slightly.
            long median = getMedianDuration(category);
            long average = getAverageDuration(category);
            getAverageDuration(category);

            // Dump
            Log.d(logTag, prefix + " category=[" + category + "]" + " avg=[" + average + "]" + " median=[" + median
                    + "]" + " total=[" + total + "]");

        }

        // Dump
        Log.d(logTag, prefix + " " + TimeLine.class.getSimpleName() + " - categories: end");

    }

    /**
     * Distinct categories of all stored posts. HashSet order is unspecified, so dumpCategories
     * logs categories in no fixed order.
     */
    private synchronized Collection<String> getCategoryNames() {

        // Our results.
        HashSet<String> retVal = new HashSet<String>();

        // Iterate
        for (Post post : mPostsById.values()) {

            // Get category
            String category = post.getCategory();

            // Add
            if (!retVal.contains(category)) {
                retVal.add(category);
            }

        }

        return retVal;

    }

    /**
     * <p>Dumps state to log.</p>
     * 
     * @param logTag
     *            The log tag to dump to.
     * @param prefix
     *            The prefix to use for each entry.
     */
    public synchronized void dump(String logTag, String prefix) {

        // Validate
        if (TextUtils.isEmpty(logTag)) {
            throw new IllegalArgumentException("logTag");
        }
        if (TextUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("prefix");
        }

        // Dump
        Log.d(logTag, prefix + " " + TimeLine.class.getSimpleName() + ": start");

        // Iterate
        for (Post post : mPostsById.values()) {
            // HashMap iteration order is unspecified, so posts are not logged in id or start
            // order.
            post.dump(logTag, prefix);
        }

        // Dump
        Log.d(logTag, prefix + " " + TimeLine.class.getSimpleName() + ": end");

    }

    /**
     * <p>Add a {@link Post} to our list.</p>
     * 
     * @param post
     *            The {@link Post} to add.
     * 
     * @return The id to assign to the {@link Post}.
     */
    private synchronized long addPost(Post post) {

        // Our id.
        long retVal = POST_ID_FOR_IGNORE;

        // Check if enabled
        if (mEnabled) {

            // Get id
            retVal = mPostIndex++;

            // Set
            post.setId(retVal);

            // Add
            mPostsById.put(retVal, post);

        }

        // When disabled, nothing is stored and 0 is returned. Enabled ids start at 1 and only
        // increase, so 0 never names a stored post.
        return retVal;

    }

    /**
     * <p>Checks whether or not a post id is valid. (ex: not negative).</p>
     * 
     * @param postId
     *            The post id to check.
     */
    private boolean isValidPostId(long postId) {
        // 0 passes on purpose: it is the ignore id, which shouldIgnorePostId handles.
        return postId >= 0 ? true : false;
    }

    /**
     * <p>Checks whether or not a post id should be ignored.</p>
     * 
     * @param postId
     *            The post id to check.
     */
    private boolean shouldIgnorePostId(long postId) {
        return postId == POST_ID_FOR_IGNORE ? true : false;
    }

    /**
     * <p>Gets the total duration for a set of posts.</p>
     * 
     * @param posts
     *            The posts to calculate a total duration for.
     * @return The duration.
     */
    private long getTotalDuration(Collection<Post> posts) {

        // Our result.
        long retVal = 0;

        // Iterate
        for (Post post : posts) {
            // A running post adds its time elapsed so far.
            retVal += post.getDuration();
        }

        return retVal;

    }

    /**
     * <p>Gets the average duration for a set of posts.</p>
     * 
     * 
     * @param posts
     *            The posts to calculate an average duration for.
     * @return The duration.
     */
    private long getAverageDuration(Collection<Post> posts) {

        // Integer division truncates, e.g. durations 10 and 15 give 25 / 2 = 12. A total of 0
        // returns 0 directly, which covers an empty collection and so avoids dividing by zero.
        long totalDuration = 0;

        // Iterate
        for (Post post : posts) {
            totalDuration += post.getDuration();
        }

        // Get average
        return totalDuration != 0 ? totalDuration / posts.size() : 0;

    }

    /**
     * <p>Gets the median duration for a set of posts.</p>
     * 
     * 
     * @param posts
     *            The posts to calculate an median duration for.
     * @return The duration.
     */
    private long getMedianDuration(Collection<Post> posts) {

        // Our result
        long retVal = 0;

        // Our posts
        ArrayList<Post> lPosts = new ArrayList<TimeLine.Post>();

        // Add
        lPosts.addAll(posts);

        // Check if anything to do
        if (lPosts.size() <= 0) {
            // An empty category gives 0, the same as getAverageDuration.
            retVal = 0;
        }
        else {

            // Check if we have only one
            if (lPosts.size() == 1) {
                retVal = lPosts.get(0).getDuration();
            }
            else {

                // Sort
                Collections.sort(lPosts, new Comparator<Post>() {
                    // Compares with < and > instead of subtracting, because a long difference cast
                    // to int could overflow and flip the sign.
                    @Override
                    public int compare(Post lhs, Post rhs) {

                        // Our result.
                        int retVal = 0;

                        // Get basis points
                        long first = lhs.getDuration();
                        long second = rhs.getDuration();

                        // Check value
                        if (first < second) {
                            retVal = -1;
                        }
                        else if (first > second) {
                            retVal = 1;
                        }

                        return retVal;
                    }

                });

                // Get size and half
                int size = lPosts.size();
                // With size 4, half is 2 and the middle pair is indices 1 and 2. With size 3, the
                // median is the single index 1.
                int half = lPosts.size() / 2;

                // Check if we have an even number of items
                if (size % 2 == 0) {

                    // Get items
                    Post first = lPosts.get(half);
                    Post second = lPosts.get((half - 1));

                    // Averages the two middle durations with truncation: 7 and 9 give 8, and 7 and
                    // 10 also give 8.
                    retVal = (first.getDuration() + second.getDuration()) / 2;

                }
                else {
                    retVal = lPosts.get(half).getDuration();
                }

            }

        }

        return retVal;

    }

    /**
     * <p>Gets posts for a category.</p>
     * 
     * @param category
     *            The name of the category.
     * @return A collection of {@link Post}s.
     */
    private synchronized Collection<Post> getPostsForCategory(String category) {

        // Our result.
        ArrayList<Post> retVal = new ArrayList<Post>();

        // Iterate
        for (Post post : mPostsById.values()) {

            // Check category
            if (post.isForCategory(category)) {
                // isForCategory uses equals, so matching is exact and case-sensitive.
                retVal.add(post);
            }

        }

        return retVal;

    }

    /**
     * <p>A post.</p>
     */
    private static class Post {

        // The id of the post.
        private long mId;

        // The category.
        private String mCategory;

        // The label.
        private String mLabel;

        // The start time, in milliseconds.
        private long mStart;

        // The end time, in milliseconds.
        private long mEnd;

        /**
         * <p>Creates a {@link Post}. </p>
         */
        public Post(String category, String label) {

            // Cache
            mCategory = category;
            // The label may be null. It appears only in dump output and plays no part in grouping
            // or statistics.
            mLabel = label;

        }

        /**
         * <p>Gets the id of the post.</p>
         * 
         * @return The id.
         */
        public long getId() {
            return mId;
        }

        /**
         * <p>Sets the id of the post.</p>
         * 
         * @param id
         *            The id.
         */
        public void setId(long id) {
            mId = id;
        }

        /**
         * <p>Gets the category of the post.</p>
         * 
         * @return The category.
         */
        public String getCategory() {
            return mCategory;
        }

        /**
         * <p>Gets the start time of the post.</p>
         * 
         * @return The start time, in milliseconds from epoch.
         */
        public long getStart() {
            return mStart;
        }

        /**
         * <p>Sets the start time of the post.</p>
         * 
         * @param start
         *            The start time, in milliseconds from epoch.
         */
        public void setStart(long start) {
            mStart = start;
        }

        /**
         * <p>Gets the end time of the post.</p>
         * 
         * @return The end time, in milliseconds from epoch.
         */
        public long getEnd() {
            return mEnd;
        }

        /**
         * <p>Sets the end time of the post.</p>
         * 
         * @param end
         *            The end time, in milliseconds from epoch.
         */
        public void setEnd(long end) {
            mEnd = end;
        }

        /**
         * <p>Gets the duration of the post.</p>
         * 
         * @return The duration, in milliseconds.
         */
        public long getDuration() {

            // Get the time.
            long time = mEnd;
            // An end of 0 means the post has not ended, so it is measured up to now. endPost never
            // stores 0 because it rejects now <= 0.
            if (time == 0) {
                time = System.currentTimeMillis();
            }

            // Return the duration.
            return time - mStart;

        }

        /**
         * <p>Determines whether or not we have the same category.</p>
         * 
         * @param category
         *            The category to check.
         */
        public boolean isForCategory(String category) {
            // mCategory is never null here: startPost rejects empty categories before a Post is
            // built.
            return mCategory.equals(category);
        }

        /**
         * <p>Dumps state to log.</p>
         * 
         * @param logTag
         *            The log tag to dump to.
         * @param prefix
         *            The prefix to use for each entry.
         */
        public void dump(String logTag, String prefix) {

            // Dump
            Log.d(logTag, prefix + " " + Post.class.getSimpleName() + " start:");

            // Entries
            Log.d(logTag, prefix + " mId=[" + mId + "]");
            Log.d(logTag, prefix + " mCategory=[" + mCategory + "]");
            Log.d(logTag, prefix + " mLabel=[" + mLabel + "]");
            Log.d(logTag, prefix + " mStart=[" + mStart + "]");
            Log.d(logTag, prefix + " mEnd=[" + mEnd + "]");
            // For a running post this logs the elapsed time at the moment of the dump.
            Log.d(logTag, prefix + " duration=[" + getDuration() + "]");

            // Dump
            Log.d(logTag, prefix + " " + Post.class.getSimpleName() + " end");

        }

    }

}
