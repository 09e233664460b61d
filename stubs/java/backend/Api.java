// Stand-in for the app's REST backend, which can't be had: every call the app makes (accounts and
// sessions, photos, albums, conversations, invitations, contacts, devices, app config) and the
// chunked-upload receiver, worked out from the app's request and response classes, held in memory.
// Mails and SMS it would send (password reset, invitations) are written to standard output.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.Inet4Address;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The calls, the data they work on and the JSON views of it; see {@link Backend} for the servers. */
final class Api {

    /** The web host of the links it writes and mails, the one the app's manifest claims for VIEW. */
    static final String WEB = "https://heirloom.example";

    /** An answer other than 2xx: its status and the JSON body the app reads. */
    static final class Fail extends RuntimeException {
        final int mCode;
        final Object mBody;

        Fail(int code, Object body) {
            super(String.valueOf(code));
            mCode = code;
            mBody = body;
        }
    }

    interface Handler {
        Object on(Req r) throws Exception;
    }

    /** One call: the method (after X-HTTP-Method-Override), the path without slashes around it, the query, the JSON body. */
    static final class Req {
        final HttpExchange mEx;
        final String mMethod, mPath, mBase;
        final Map<String, String> mQuery = new HashMap<>();
        final JsonObject mBody;
        final byte[] mRaw;
        User mUser;
        String mToken;
        Matcher mMatch;

        Req(HttpExchange ex, byte[] raw) {
            mEx = ex;
            mRaw = raw;
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            mMethod = ex.getRequestMethod().equals("POST") && override != null ? override.toUpperCase(Locale.ROOT) : ex.getRequestMethod();
            mPath = ex.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("^/|/$", "");
            String host = ex.getRequestHeaders().getFirst("Host");
            mBase = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                mQuery.put(kv[0], kv.length < 2 ? "" : decode(kv[1]));
            }
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            mBody = text.startsWith("{") ? JsonParser.parseString(text).getAsJsonObject() : new JsonObject();
        }

        /** The signed-in user named by X-User-Token; 401 without one. */
        User me() {
            failIf(mUser == null, 401, "Not authenticated");
            return mUser;
        }

        int id(int group) {
            return Integer.parseInt(mMatch.group(group));
        }

        String str(String key) {
            return Api.str(mBody, key);
        }

        List<Integer> ints(String key) {
            return list(mBody, key).stream().map(JsonElement::getAsInt).collect(Collectors.toList());
        }

        List<JsonObject> objs(String key) {
            return list(mBody, key).stream().filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).collect(Collectors.toList());
        }

        /** One page (1-based, 25 by default) when the call asks for pages, else everything. */
        <T> List<T> page(List<T> all) {
            if (!mQuery.containsKey("page")) return all;
            int perPage = Math.max(1, Integer.parseInt(mQuery.getOrDefault("per_page", "25")));
            int from = Math.min(all.size(), (Math.max(1, Integer.parseInt(mQuery.get("page"))) - 1) * perPage);
            return all.subList(from, Math.min(all.size(), from + perPage));
        }

        /** The parts of a multipart/form-data body by name. */
        Map<String, byte[]> parts() {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(mEx.getRequestHeaders().getFirst("Content-Type")));
            Map<String, byte[]> parts = new LinkedHashMap<>();
            String all = new String(mRaw, StandardCharsets.ISO_8859_1);
            for (String part : boundary.find() ? all.split(Pattern.quote("--" + boundary.group(1))) : new String[0]) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (name.find() && part.endsWith("\r\n")) {
                    parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            return parts;
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }
    }

    private static final class Route {
        final String mMethod;
        final Pattern mPath;
        final Handler mHandler;

        Route(String method, Pattern path, Handler handler) {
            mMethod = method;
            mPath = path;
            mHandler = handler;
        }
    }

    static final class User {
        int mId, mAvatarId, mInviterId;
        String mUsername, mName, mEmail, mPassword;
        boolean mBeta;
        final Set<String> mDevices = new HashSet<>();
    }

    static final class Photo {
        int mId, mOwnerId, mWidth, mHeight;
        String mState = "processing", mKey, mRecipe, mDescription, mBackdated, mPlace;
        Double mLat, mLng;
        List<String> mTags = new ArrayList<>();
        boolean mAvatar;
        final long mCreated = System.currentTimeMillis();
    }

    static final class Album {
        int mId, mOwnerId, mCoverId;
        String mName;
        final List<Integer> mPhotoIds = new ArrayList<>();
        final long mCreated = System.currentTimeMillis();
    }

    static final class Conv {
        int mId, mOwnerId;
        String mName;
        boolean mClosed;
        long mCreated = System.currentTimeMillis(), mUpdated = mCreated;
        final Set<Integer> mMembers = new LinkedHashSet<>();
        final Map<Integer, Long> mLastRead = new HashMap<>();
    }

    static final class Post {
        int mId, mConvId, mOwnerId, mCoverId;
        String mType, mMessage, mAlbumName;
        List<Integer> mPhotoIds = new ArrayList<>();
        final List<String> mComments = new ArrayList<>();
        final long mCreated = System.currentTimeMillis();
    }

    static final class Invite {
        int mId, mConvId, mFromId, mToId;
        String mName, mMethod, mValue, mToken, mState = "pending";
    }

    static final class Contact {
        int mId, mOwnerId;
        String mProvider, mName, mData, mMethod, mState = "pending";
    }

    static final class Upload {
        int mOwnerId;
        String mToken;
        byte[][] mChunks;
    }

    private static final Set<String> INVITATION_STATES =
            Set.of("pending", "accepted", "sending", "sent", "rejected", "revoked", "unsubscribed");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final List<Route> mRoutes = new ArrayList<>();
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, Integer> mSessions = new HashMap<>();
    private final Map<String, Integer> mResetTokens = new HashMap<>();
    private final Map<Integer, Photo> mPhotos = new LinkedHashMap<>();
    private final Map<Integer, Album> mAlbums = new LinkedHashMap<>();
    private final Map<Integer, Conv> mConvs = new LinkedHashMap<>();
    private final Map<Integer, Post> mPosts = new LinkedHashMap<>();
    private final Map<Integer, Invite> mInvites = new LinkedHashMap<>();
    private final Map<Integer, Contact> mContacts = new LinkedHashMap<>();
    private final Map<Integer, Integer> mContactInvites = new HashMap<>();
    private final Map<String, List<Integer>> mShares = new HashMap<>();
    private final Map<String, Upload> mUploads = new HashMap<>();
    private final Map<String, byte[]> mFiles;
    private int mSeq = 100;

    Api(Map<String, byte[]> files) {
        mFiles = files;
        routes();
    }

    /** Finds the route for the request's method and path, under one lock for all the data. */
    synchronized Object dispatch(Req r) throws Exception {
        r.mToken = r.mEx.getRequestHeaders().getFirst("X-User-Token");
        Integer uid = r.mToken == null ? null : mSessions.get(r.mToken);
        r.mUser = uid == null ? null : mUsers.get(uid);
        boolean pathKnown = false;
        for (Route route : mRoutes) {
            Matcher m = route.mPath.matcher(r.mPath);
            if (m.matches()) {
                pathKnown = true;
                if (route.mMethod.equals(r.mMethod)) {
                    r.mMatch = m;
                    return route.mHandler.on(r);
                }
            }
        }
        throw new Fail(pathKnown ? 405 : 404, msg("No route for " + r.mMethod + " /" + r.mPath));
    }

    /** "#" in a path stands for a numeric id, "*" for any one segment, "**" for the rest of the path. */
    private void on(String method, String path, Handler handler) {
        String regex = path.replace(".", "\\.").replace("#", "(\\d+)").replace("**", "(.+)").replace("*", "([^/]+)");
        mRoutes.add(new Route(method, Pattern.compile(regex), handler));
    }

    private void routes() {
        // accounts
        on("POST", "registration", this::register);
        on("PATCH", "registration", r -> {
            User me = r.me();
            check(me, null, null, r.str("password"), null);
            me.mPassword = r.str("password");
            return self(me, r.mToken, r);
        });
        on("POST", "session", r -> {
            String login = r.str("login"), password = r.str("password");
            if (blank(login)) {
                throw new Fail(401, Map.of("errors", Map.of("login", List.of("Login can't be blank"))));
            }
            User u = find(mUsers.values(), x -> login.equalsIgnoreCase(x.mEmail) || login.equalsIgnoreCase(x.mUsername));
            if (u == null || !u.mPassword.equals(password)) {
                throw new Fail(401, Map.of("errors", Map.of("base", List.of("Invalid login or password"))));
            }
            return self(u, newSession(u), r);
        });
        on("DELETE", "session", r -> {
            r.me();
            mSessions.remove(r.mToken);
            return Map.of();
        });
        on("POST", "password", r -> {
            User u = find(mUsers.values(), x -> x.mEmail.equalsIgnoreCase(String.valueOf(r.str("email"))));
            failIf(u == null, 404, "No account has that email");
            String token = token();
            mResetTokens.put(token, u.mId);
            mail(u.mEmail, "Reset your password: " + WEB + "/reset_password/" + token);
            return Map.of();
        });
        on("PATCH", "password", r -> {
            Integer uid = mResetTokens.get(String.valueOf(r.str("reset_password_token")));
            failIf(uid == null, 422, "The reset link is invalid or was used already");
            failIf(!String.valueOf(r.str("password")).equals(r.str("password_confirmation")), 422, "Password confirmation doesn't match");
            check(null, null, null, r.str("password"), null);
            mUsers.get(uid).mPassword = r.str("password");
            mResetTokens.remove(r.str("reset_password_token"));
            return Map.of();
        });
        on("GET", "me", r -> self(r.me(), r.mToken, r));
        on("PATCH", "me", r -> {
            User me = r.me();
            check(me, r.str("username"), r.str("email"), null, r.str("name"));
            if (r.str("username") != null) me.mUsername = r.str("username");
            if (r.str("email") != null) me.mEmail = r.str("email");
            if (r.str("name") != null) me.mName = r.str("name");
            if (r.mBody.has("mylestoned_beta")) me.mBeta = r.mBody.get("mylestoned_beta").getAsBoolean();
            return self(me, r.mToken, r);
        });
        on("POST", "me/devices", r -> {
            String player = str(obj(r.mBody, "device"), "onesignal_player_id");
            failIf(blank(player), 422, "onesignal_player_id can't be blank");
            failIf(!r.me().mDevices.add(player), 422, "Device is already registered");
            return Map.of();
        });
        on("GET", "app_config", r -> {
            Map<String, Object> items = new LinkedHashMap<>();
            String[][] all = {{"Settings.Uploader.Enabled", "String", "true"},
                    {"Settings.Uploader.EndpointUrl", "String", r.mBase},
                    {"Settings.Uploader.ChunkSizeDefault", "Int", "262144"},
                    {"AppConfig.Session.numMSecsBeforeNextFetch", "Int", "43200000"},
                    {"Badges.numMSecsBetweenConversationsSummaryFetch", "Long", "60000"},
                    {"Settings.Urls.privacyPolicyAgreement", "String", "https://heirloom.example/privacy"},
                    {"Settings.Urls.endUserLicenseAgreement", "String", "https://heirloom.example/terms"},
                    {"Settings.Mylestoned.Promo", "String", "none"}};
            for (String[] item : all) {
                items.put(item[0], Map.of("name", item[0], "type", item[1], "value", item[2]));
            }
            Backend.CONFIG.forEach((name, value) -> items.put(name, Map.of("name", name, "type", "String", "value", value)));
            return items;
        });

        // photos
        on("GET", "me/photos", r -> {
            User me = r.me();
            return views(r.page(newest(mPhotos.values(), p -> p.mOwnerId == me.mId && !p.mAvatar)), p -> photo(p, r));
        });
        on("POST", "me/photos", r -> {
            Photo p = newPhoto(r.me());
            attach(p, r.str("key"), r.str("recipe"), false);
            return photo(p, r);
        });
        on("PATCH", "me/photos/#", r -> {
            Photo p = ownPhoto(r, r.id(1));
            attach(p, r.str("key"), r.str("recipe"), true);
            return photo(p, r);
        });
        on("POST", "me/avatar_photos", r -> {
            User me = r.me();
            Photo p = newPhoto(me);
            p.mAvatar = true;
            attach(p, r.str("key"), r.str("recipe"), true);
            me.mAvatarId = p.mId;
            return photo(p, r);
        });
        on("PATCH", "photos/#", this::editPhoto);
        on("POST", "photos/#/add", r -> {
            User me = r.me();
            Photo src = viewablePhoto(r, r.id(1));
            failIf(src.mOwnerId == me.mId, 422, "The photo is in your library already");
            Photo p = newPhoto(me);
            p.mKey = src.mKey;
            p.mWidth = src.mWidth;
            p.mHeight = src.mHeight;
            p.mState = src.mState;
            p.mRecipe = src.mRecipe;
            p.mDescription = src.mDescription;
            p.mBackdated = src.mBackdated;
            p.mLat = src.mLat;
            p.mLng = src.mLng;
            p.mPlace = src.mPlace;
            p.mTags = new ArrayList<>(src.mTags);
            return photo(p, r);
        });
        on("POST", "photos/delete", r -> {
            List<Integer> deleted = new ArrayList<>();
            for (int id : r.ints("photo_ids")) {
                Photo p = mPhotos.get(id);
                if (p != null && p.mOwnerId == r.me().mId) {
                    mPhotos.remove(id);
                    deleted.add(id);
                    for (Album a : mAlbums.values()) {
                        removeFromAlbum(a, id);
                    }
                }
            }
            return Map.of("photo_ids", deleted);
        });
        on("POST", "share", r -> {
            User me = r.me();
            List<Integer> ids = "photo".equals(r.str("type")) ? List.of(r.mBody.get("id").getAsInt()) : r.ints("ids");
            failIf(ids.isEmpty(), 422, "Nothing to share");
            for (int id : ids) {
                viewablePhoto(r, id);
            }
            String key = token().substring(0, 12);
            mShares.put(key, new ArrayList<>(ids));
            String what = ids.size() == 1 ? "a photo" : ids.size() + " photos";
            return Map.of("obfuscated_id", key, "subject", me.mName + " shared " + what + " with you",
                    "body", me.mName + " shared " + what + " with you: " + WEB + "/s/" + key);
        });
        on("GET", "share/*", r -> {
            List<Integer> ids = mShares.get(r.mMatch.group(1));
            Photo p = ids == null ? null : find(mPhotos.values(), x -> ids.contains(x.mId));
            failIf(p == null, 404, "Nothing is shared under this link");
            return Map.of("type", ids.size() == 1 ? "photo" : "photo_set", "photo", photo(p, r));
        });

        // albums
        on("GET", "me/albums", r -> {
            User me = r.me();
            return views(r.page(newest(mAlbums.values(), a -> a.mOwnerId == me.mId)), a -> album(a, r));
        });
        on("POST", "me/albums", r -> {
            User me = r.me();
            failIf(blank(r.str("name")), 422, "Name can't be blank");
            Album a = new Album();
            a.mId = ++mSeq;
            a.mOwnerId = me.mId;
            a.mName = r.str("name");
            addToAlbum(a, r, r.ints("photo_ids"));
            mAlbums.put(a.mId, a);
            return album(a, r);
        });
        on("PATCH", "albums/#", r -> {
            Album a = ownAlbum(r);
            if (r.mBody.has("name")) {
                failIf(blank(r.str("name")), 422, "Name can't be blank");
                a.mName = r.str("name");
            }
            if (r.mBody.has("cover_photo_id")) {
                int cover = r.mBody.get("cover_photo_id").getAsInt();
                failIf(!a.mPhotoIds.contains(cover), 422, "The cover must be a photo of the album");
                a.mCoverId = cover;
            }
            return album(a, r);
        });
        on("POST", "albums/delete", r -> {
            List<Integer> deleted = new ArrayList<>();
            for (int id : r.ints("album_ids")) {
                Album a = mAlbums.get(id);
                if (a != null && a.mOwnerId == r.me().mId) {
                    mAlbums.remove(id);
                    deleted.add(id);
                }
            }
            return Map.of("album_ids", deleted);
        });
        on("GET", "albums/#/photos", r -> views(r.page(ownAlbum(r).mPhotoIds), id -> photo(mPhotos.get(id), r)));
        on("POST", "albums/#/photos", r -> {
            addToAlbum(ownAlbum(r), r, r.ints("photo_ids"));
            return Map.of();
        });
        on("POST", "albums/#/photos/delete", r -> {
            Album a = ownAlbum(r);
            for (int id : r.ints("photo_ids")) {
                removeFromAlbum(a, id);
            }
            return Map.of();
        });

        // conversations
        on("GET", "me/conversations", r -> {
            User me = r.me();
            List<Conv> list = mConvs.values().stream().filter(c -> canSee(c, me))
                    .sorted(Comparator.comparingLong((Conv c) -> c.mUpdated).thenComparingInt(c -> c.mId).reversed())
                    .collect(Collectors.toList());
            return views(r.page(list), c -> conv(c, r));
        });
        on("GET", "me/conversations_summary", r -> {
            User me = r.me();
            int unread = mConvs.values().stream().filter(c -> c.mMembers.contains(me.mId)).mapToInt(c -> unread(c, me)).sum();
            return Map.of("unread_count", Math.min(unread, 99), "unread_count_plus", unread > 99);
        });
        on("POST", "me/conversations", r -> {
            User me = r.me();
            Conv c = new Conv();
            c.mId = ++mSeq;
            c.mOwnerId = me.mId;
            c.mMembers.add(me.mId);
            List<JsonObject> contacts = r.objs("contacts");
            for (JsonObject contact : contacts) {
                invite(c, me, contact, r);
            }
            mConvs.put(c.mId, c);
            return conv(c, r);
        });
        on("GET", "conversations/#", r -> conv(seenConv(r, false), r));
        on("POST", "conversations/#/close", r -> {
            Conv c = seenConv(r, true);
            failIf(c.mOwnerId != r.me().mId, 403, "Only the owner can close the conversation");
            c.mClosed = true;
            return Map.of();
        });
        on("POST", "conversations/#/leave", r -> {
            // an invitee leaving declines the invitation; the owner may leave once it is closed
            Conv c = seenConv(r, false);
            failIf(c.mOwnerId == r.me().mId && !c.mClosed, 403, "The owner can't leave an open conversation");
            c.mMembers.remove(r.me().mId);
            mInvites.values().stream().filter(i -> i.mConvId == c.mId && i.mToId == r.me().mId && isOpen(i)).forEach(i -> i.mState = "rejected");
            return Map.of();
        });
        on("POST", "conversations/#/read", r -> {
            Conv c = seenConv(r, false);
            long when = System.currentTimeMillis();
            if (r.str("last_read") != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                when = format.parse(r.str("last_read")).getTime();
            }
            c.mLastRead.merge(r.me().mId, when, Math::max);
            return Map.of();
        });
        on("PUT", "conversations/#/name", r -> {
            Conv c = seenConv(r, true);
            failIf(blank(r.str("name")), 422, "Name can't be blank");
            c.mName = r.str("name");
            return conv(c, r);
        });
        on("GET", "conversations/#/invitations", r -> {
            Conv c = seenConv(r, false);
            return views(r.page(newest(mInvites.values(), i -> i.mConvId == c.mId)), i -> invitation(i, r));
        });
        on("POST", "conversations/#/invitations", r -> {
            Conv c = openConv(r);
            List<Object> made = new ArrayList<>();
            for (JsonObject contact : r.objs("contacts")) {
                Invite i = invite(c, r.me(), contact, r);
                if (i != null) made.add(invitation(i, r));
            }
            return made;
        });
        on("GET", "conversation_invitations/*", r -> invitation(inviteByToken(r), r));
        on("POST", "conversation_invitations/*/accept", r -> {
            User me = r.me();
            Invite i = inviteByToken(r);
            failIf(!canAccept(i, me), 422, "This invitation can't be accepted");
            i.mToId = me.mId;
            i.mState = "accepted";
            mConvs.get(i.mConvId).mMembers.add(me.mId);
            return Map.of();
        });
        on("DELETE", "conversation_invitations/#", r -> {
            Invite i = mInvites.get(r.id(1));
            failIf(i == null, 404, "No such invitation");
            failIf(!canRevoke(i, r.me()), 403, "This invitation can't be revoked");
            i.mState = "revoked";
            return Map.of();
        });
        on("GET", "conversations/#/posts", r -> {
            Conv c = seenConv(r, false);
            return views(r.page(newest(mPosts.values(), p -> p.mConvId == c.mId)), p -> post(p, r));
        });
        on("POST", "conversations/#/posts", r -> {
            Conv c = openConv(r);
            Post p = new Post();
            p.mConvId = c.mId;
            p.mOwnerId = r.me().mId;
            p.mMessage = r.str("message");
            if (r.mBody.has("album_id")) {
                Album a = mAlbums.get(r.mBody.get("album_id").getAsInt());
                failIf(a == null || a.mOwnerId != p.mOwnerId, 422, "No such album");
                p.mType = "album";
                p.mAlbumName = a.mName;
                p.mCoverId = a.mCoverId;
                p.mPhotoIds = new ArrayList<>(a.mPhotoIds);
            } else {
                for (int id : r.ints("photo_ids")) {
                    p.mPhotoIds.add(viewablePhoto(r, id).mId);
                }
                p.mType = p.mPhotoIds.isEmpty() ? "msg" : p.mPhotoIds.size() == 1 ? "single_photo" : "multi_photo";
                failIf(p.mPhotoIds.isEmpty() && blank(p.mMessage), 422, "Message can't be blank");
            }
            p.mId = ++mSeq;
            mPosts.put(p.mId, p);
            c.mUpdated = p.mCreated;
            c.mLastRead.merge(p.mOwnerId, p.mCreated, Math::max);
            return post(p, r);
        });
        on("DELETE", "posts/#", r -> {
            Post p = seenPost(r);
            failIf(p.mOwnerId != r.me().mId && mConvs.get(p.mConvId).mOwnerId != r.me().mId, 403, "This post can't be deleted");
            mPosts.remove(p.mId);
            return Map.of();
        });
        on("POST", "posts/#/comments", r -> {
            Post p = seenPost(r);
            failIf(blank(r.str("message")), 422, "Message can't be blank");
            p.mComments.add(r.str("message"));
            return Map.of("id", ++mSeq, "owner", owner(r.me(), r), "message", r.str("message"), "post_id", p.mId);
        });
        on("GET", "conversations/#/photos", r -> {
            Conv c = seenConv(r, false);
            Set<Integer> ids = new LinkedHashSet<>();
            newest(mPosts.values(), p -> p.mConvId == c.mId).forEach(p -> ids.addAll(p.mPhotoIds));
            ids.retainAll(mPhotos.keySet());
            return views(r.page(new ArrayList<>(ids)), id -> photo(mPhotos.get(id), r));
        });

        // contacts and connections
        on("GET", "me/contacts", r -> {
            User me = r.me();
            String q = lower(r.mQuery.get("q"));
            List<Contact> list = mContacts.values().stream()
                    .filter(c -> c.mOwnerId == me.mId
                            && matches(r.mQuery.get("provider"), c.mProvider)
                            && matches(r.mQuery.get("method_of_contact"), c.mMethod)
                            && (q == null || lower(c.mName + " " + c.mData).contains(q))
                            && (!"true".equals(r.mQuery.get("connected")) || connectedUser(c) != null))
                    .sorted(Comparator.comparing((Contact c) -> lower(String.valueOf(c.mName))).thenComparingInt(c -> c.mId))
                    .collect(Collectors.toList());
            return views(r.page(list), c -> contact(c, r));
        });
        on("POST", "me/contacts", r -> {
            User me = r.me();
            List<Object> out = new ArrayList<>();
            for (JsonObject in : r.objs("contacts")) {
                String provider = str(in, "provider"), method = str(in, "method_of_contact"), data = str(in, "data");
                if (blank(data)) continue;
                Contact c = find(mContacts.values(), x -> x.mOwnerId == me.mId && data.equals(x.mData)
                        && String.valueOf(provider).equals(x.mProvider) && String.valueOf(method).equals(x.mMethod));
                if (c == null) {
                    c = new Contact();
                    c.mId = ++mSeq;
                    c.mOwnerId = me.mId;
                    c.mProvider = provider;
                    c.mMethod = method;
                    c.mData = data;
                    mContacts.put(c.mId, c);
                }
                c.mName = str(in, "name");
                out.add(contact(c, r));
            }
            return out;
        });
        on("POST", "contacts/#/invitations", r -> {
            Contact c = mContacts.get(r.id(1));
            failIf(c == null || c.mOwnerId != r.me().mId, 404, "No such contact");
            JsonObject in = obj(r.mBody, "contact_invitation");
            if ("email".equals(c.mMethod)) {
                String message = str(in, "message"), link = str(in, "sharing_url");
                mail(c.mData, r.me().mName + " invites you: " + (message == null ? "" : message + " ") + (link == null ? WEB : link));
                c.mState = "sent";
            } else {
                c.mState = "pending";
            }
            int id = ++mSeq;
            mContactInvites.put(id, c.mId);
            return Map.of("id", id, "state", c.mState);
        });
        on("PATCH", "contact_invitations/#", r -> {
            Integer contactId = mContactInvites.get(r.id(1));
            Contact c = contactId == null ? null : mContacts.get(contactId);
            failIf(c == null || c.mOwnerId != r.me().mId, 404, "No such invitation");
            failIf(!INVITATION_STATES.contains(String.valueOf(r.str("state"))), 422, "Unknown state");
            c.mState = r.str("state");
            return Map.of("id", r.id(1), "state", c.mState);
        });
        on("GET", "me/connection_suggestions", r -> {
            User me = r.me();
            Set<Integer> ids = new LinkedHashSet<>();
            boolean global = "true".equals(r.mQuery.get("global"));
            if (global) {
                ids.addAll(mUsers.keySet());
            } else {
                mConvs.values().stream().filter(c -> c.mMembers.contains(me.mId)).forEach(c -> ids.addAll(c.mMembers));
                mInvites.values().stream().filter(i -> i.mFromId == me.mId).forEach(i -> ids.add(i.mToId));
                mContacts.values().stream().filter(c -> c.mOwnerId == me.mId).map(this::connectedUser).forEach(u -> ids.add(u == null ? 0 : u.mId));
                mUsers.values().stream().filter(u -> u.mInviterId == me.mId).forEach(u -> ids.add(u.mId));
                ids.add(me.mInviterId);
            }
            ids.remove(me.mId);
            String q = lower(r.mQuery.get("q"));
            List<User> list = ids.stream().map(mUsers::get)
                    .filter(u -> u != null && (q == null || lower(u.mName + " " + u.mUsername).contains(q) || q.equals(lower(u.mEmail))))
                    .sorted(Comparator.comparing((User u) -> lower(u.mName)).thenComparingInt(u -> u.mId))
                    .collect(Collectors.toList());
            return views(r.page(list), u -> owner(u, r));
        });

        // the chunked uploader (Settings.Uploader.EndpointUrl names this server) and the stored images
        on("POST", "uploads.json", r -> {
            User me = r.me();
            String uuid = r.str("uuid");
            int chunks = r.mBody.has("numChunks") ? r.mBody.get("numChunks").getAsInt() : 0;
            failIf(blank(uuid) || !uuid.matches("[\\w-]+") || chunks < 1, 422, "uuid and numChunks are required");
            Upload u = new Upload();
            u.mOwnerId = me.mId;
            u.mToken = token();
            u.mChunks = new byte[chunks][];
            mUploads.put(uuid, u);
            java.net.InetSocketAddress local = r.mEx.getLocalAddress();
            boolean v4 = local.getAddress() instanceof Inet4Address;
            r.mEx.getResponseHeaders().set("X-Receiver-IP", v4 ? local.getAddress().getHostAddress() : "127.0.0.1");
            r.mEx.getResponseHeaders().set("X-Receiver-Port", String.valueOf(local.getPort()));
            r.mEx.getResponseHeaders().set("X-Receiver-Upload-Token", u.mToken);
            return Map.of("uuid", uuid, "numChunks", chunks);
        });
        on("POST", "uploads/*/chunks", r -> {
            User me = r.me();
            String uuid = r.mMatch.group(1);
            Upload u = mUploads.get(uuid);
            failIf(u == null || u.mOwnerId != me.mId || !u.mToken.equals(r.mEx.getRequestHeaders().getFirst("X-Receiver-Upload-Token")), 404, "No such upload");
            for (Map.Entry<String, byte[]> part : r.parts().entrySet()) {
                Matcher m = Pattern.compile("chunk(\\d+)").matcher(part.getKey());
                int n = m.matches() ? Integer.parseInt(m.group(1)) : 0;
                failIf(n < 1 || n > u.mChunks.length, 422, "Unknown chunk " + part.getKey());
                u.mChunks[n - 1] = part.getValue();
            }
            List<Object> status = new ArrayList<>();
            java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
            for (byte[] chunk : u.mChunks) {
                status.add(Map.of("completed", chunk != null));
                if (chunk != null) whole.write(chunk);
            }
            if (!status.contains(Map.of("completed", false))) {
                mFiles.put("uploads/" + uuid + ".jpg", whole.toByteArray());
            }
            return Map.of("chunks", status);
        });
        on("GET", "files/**", r -> {
            byte[] bytes = mFiles.get(r.mMatch.group(1));
            failIf(bytes == null, 404, "No such file");
            return bytes;
        });
    }

    // ---- accounts

    private Object register(Req r) {
        // on sign-up a missing field counts as blank
        String username = orEmpty(r.str("username")), email = orEmpty(r.str("email")), name = orEmpty(r.str("name"));
        check(null, username, email, orEmpty(r.str("password")), name);
        User u = new User();
        u.mId = ++mSeq;
        u.mUsername = username;
        u.mEmail = email;
        u.mName = name;
        u.mPassword = r.str("password");
        u.mInviterId = r.mBody.has("inviter_id") ? r.mBody.get("inviter_id").getAsInt() : -1;
        mUsers.put(u.mId, u);
        // invitations sent to this address before it had an account now name the new user
        mInvites.values().stream().filter(i -> i.mToId == 0 && email.equalsIgnoreCase(i.mValue)).forEach(i -> i.mToId = u.mId);
        return self(u, newSession(u), r);
    }

    /** Field errors in the shape the sign-up form reads (strings for username and email, lists for the rest); null means "not given". */
    private void check(User self, String username, String email, String password, String name) {
        Map<String, Object> errors = new LinkedHashMap<>();
        if (username != null) {
            if (blank(username)) errors.put("username", "Username can't be blank");
            else if (find(mUsers.values(), u -> u != self && u.mUsername.equalsIgnoreCase(username)) != null) errors.put("username", "Username has already been taken");
        }
        if (email != null) {
            if (blank(email)) errors.put("email", "Email can't be blank");
            else if (!email.matches("[^@\\s]+@[^@\\s]+")) errors.put("email", "Email is invalid");
            else if (find(mUsers.values(), u -> u != self && u.mEmail.equalsIgnoreCase(email)) != null) errors.put("email", "Email has already been taken");
        }
        if (password != null && password.length() < 8) {
            errors.put("password", List.of(password.isEmpty() ? "Password can't be blank" : "Password is too short (minimum is 8 characters)"));
        }
        if (name != null && blank(name)) {
            errors.put("name", List.of("Name can't be blank"));
        }
        if (!errors.isEmpty()) {
            throw new Fail(422, errors);
        }
    }

    private String newSession(User u) {
        String token = token();
        mSessions.put(token, u.mId);
        return token;
    }

    // ---- photos and albums

    private Photo newPhoto(User owner) {
        Photo p = new Photo();
        p.mId = ++mSeq;
        p.mOwnerId = owner.mId;
        mPhotos.put(p.mId, p);
        return p;
    }

    /** Makes the stored upload under key the photo's image; a handshake naming no stored object fails. */
    private void attach(Photo p, String key, String recipe, boolean keyRequired) {
        if (recipe != null) p.mRecipe = recipe;
        if (key == null && !keyRequired) return;
        byte[] bytes = key == null ? null : mFiles.get(key);
        failIf(bytes == null, 422, "No upload is stored under key " + key);
        p.mKey = key;
        p.mState = "ready";
        try {
            java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
            p.mWidth = image == null ? 0 : image.getWidth();
            p.mHeight = image == null ? 0 : image.getHeight();
        } catch (java.io.IOException e) {
            p.mWidth = p.mHeight = 0;
        }
    }

    private Object editPhoto(Req r) {
        Photo p = ownPhoto(r, r.id(1));
        if (r.str("recipe") != null) p.mRecipe = r.str("recipe");
        if (r.mBody.has("description")) p.mDescription = r.str("description");
        if (r.mBody.has("backdated_time")) {
            String date = r.str("backdated_time");
            failIf(date != null && !date.isEmpty() && !date.matches("\\d{4}(-\\d{2}(-\\d{2})?)?"), 422, "The date must be YYYY, YYYY-MM or YYYY-MM-DD");
            p.mBackdated = blank(date) ? null : date;
        }
        JsonObject location = obj(r.mBody, "location");
        if (location != null) {
            p.mLat = location.has("latitude") ? location.get("latitude").getAsDouble() : null;
            p.mLng = location.has("longitude") ? location.get("longitude").getAsDouble() : null;
            p.mPlace = str(location, "name");
        }
        if (r.mBody.has("tag_list")) {
            p.mTags = new ArrayList<>();
            r.mBody.getAsJsonArray("tag_list").forEach(t -> p.mTags.add(t.getAsString()));
        }
        return photo(p, r);
    }

    private Photo ownPhoto(Req r, int id) {
        Photo p = viewablePhoto(r, id);
        failIf(p.mOwnerId != r.me().mId, 403, "Only the owner can change this photo");
        return p;
    }

    /** A photo is seen by its owner, through a share link, or in a post of a conversation the user sees. */
    private Photo viewablePhoto(Req r, int id) {
        User me = r.me();
        Photo p = mPhotos.get(id);
        failIf(p == null, 404, "No such photo");
        boolean seen = p.mOwnerId == me.mId || mShares.values().stream().anyMatch(ids -> ids.contains(id))
                || mPosts.values().stream().anyMatch(post -> post.mPhotoIds.contains(id) && canSee(mConvs.get(post.mConvId), me));
        failIf(!seen, 403, "This photo is not shared with you");
        return p;
    }

    private Album ownAlbum(Req r) {
        Album a = mAlbums.get(r.id(1));
        failIf(a == null || a.mOwnerId != r.me().mId, 404, "No such album");
        return a;
    }

    private void addToAlbum(Album a, Req r, List<Integer> ids) {
        for (int id : ids) {
            if (!a.mPhotoIds.contains(id)) a.mPhotoIds.add(ownPhoto(r, id).mId);
        }
        if (a.mCoverId == 0 && !a.mPhotoIds.isEmpty()) a.mCoverId = a.mPhotoIds.get(0);
    }

    private void removeFromAlbum(Album a, int photoId) {
        a.mPhotoIds.remove(Integer.valueOf(photoId));
        if (a.mCoverId == photoId) a.mCoverId = a.mPhotoIds.isEmpty() ? 0 : a.mPhotoIds.get(0);
    }

    // ---- conversations

    /** Members see a conversation, and so do users an open invitation names. */
    private boolean canSee(Conv c, User u) {
        return c != null && (c.mMembers.contains(u.mId)
                || mInvites.values().stream().anyMatch(i -> i.mConvId == c.mId && i.mToId == u.mId && isOpen(i)));
    }

    private Conv seenConv(Req r, boolean asMember) {
        Conv c = mConvs.get(r.id(1));
        failIf(c == null || !canSee(c, r.me()), 404, "No such conversation");
        failIf(asMember && !c.mMembers.contains(r.me().mId), 403, "Accept the invitation first");
        return c;
    }

    private Conv openConv(Req r) {
        Conv c = seenConv(r, true);
        failIf(c.mClosed, 422, "The conversation is closed");
        return c;
    }

    private Post seenPost(Req r) {
        Post p = mPosts.get(r.id(1));
        failIf(p == null || !canSee(mConvs.get(p.mConvId), r.me()), 404, "No such post");
        return p;
    }

    private int unread(Conv c, User me) {
        long last = c.mLastRead.getOrDefault(me.mId, 0L);
        return (int) mPosts.values().stream().filter(p -> p.mConvId == c.mId && p.mOwnerId != me.mId && p.mCreated > last).count();
    }

    /** Invites a user (user_id) or a contact (contact_method, contact_value); the invitation goes out by mail or SMS, here stdout. */
    private Invite invite(Conv c, User from, JsonObject contact, Req r) {
        Invite i = new Invite();
        if (contact.has("user_id")) {
            User to = mUsers.get(Integer.parseInt(str(contact, "user_id")));
            failIf(to == null, 422, "No such user");
            i.mToId = to.mId;
            i.mName = to.mName;
        } else {
            i.mName = str(contact, "name");
            i.mMethod = str(contact, "contact_method");
            i.mValue = str(contact, "contact_value");
            failIf(blank(i.mMethod) || blank(i.mValue), 422, "contact_method and contact_value are required");
            User to = "email".equals(i.mMethod) ? find(mUsers.values(), u -> u.mEmail.equalsIgnoreCase(i.mValue)) : null;
            i.mToId = to == null ? 0 : to.mId;
        }
        if (c.mMembers.contains(i.mToId)) {
            return null;
        }
        i.mId = ++mSeq;
        i.mConvId = c.mId;
        i.mFromId = from.mId;
        i.mToken = token();
        String text = from.mName + " invites you to a conversation: " + WEB + "/i/" + i.mToken;
        if ("sms".equals(i.mMethod)) {
            System.out.println("SMS to " + i.mValue + ": " + text);
        } else {
            mail(i.mToId != 0 ? mUsers.get(i.mToId).mEmail : i.mValue, text);
        }
        i.mState = "sent";
        mInvites.put(i.mId, i);
        return i;
    }

    private Invite inviteByToken(Req r) {
        Invite i = find(mInvites.values(), x -> x.mToken.equals(r.mMatch.group(1)));
        failIf(i == null, 404, "No such invitation");
        return i;
    }

    private static boolean isOpen(Invite i) {
        return i.mState.equals("pending") || i.mState.equals("sent");
    }

    /** The link is the key: anyone holding it may accept, unless it names another user. */
    private boolean canAccept(Invite i, User u) {
        return u != null && isOpen(i) && (i.mToId == 0 || i.mToId == u.mId) && !mConvs.get(i.mConvId).mMembers.contains(u.mId);
    }

    private boolean canRevoke(Invite i, User u) {
        return u != null && isOpen(i) && (i.mFromId == u.mId || mConvs.get(i.mConvId).mOwnerId == u.mId);
    }

    private String convName(Conv c, User me) {
        if (c.mName != null) return c.mName;
        List<String> names = new ArrayList<>();
        c.mMembers.stream().filter(id -> id != me.mId).forEach(id -> names.add(mUsers.get(id).mName));
        mInvites.values().stream().filter(i -> i.mConvId == c.mId && isOpen(i) && i.mToId != me.mId)
                .forEach(i -> names.add(i.mName != null ? i.mName : i.mValue));
        return names.isEmpty() ? me.mName : String.join(", ", names);
    }

    // ---- contacts

    private User connectedUser(Contact c) {
        return "email".equals(c.mMethod) ? find(mUsers.values(), u -> u.mId != c.mOwnerId && u.mEmail.equalsIgnoreCase(c.mData)) : null;
    }

    // ---- JSON views, in the shapes of the app's response classes

    private Map<String, Object> self(User u, String token, Req r) {
        return map("id", u.mId, "username", u.mUsername, "name", u.mName, "email", u.mEmail,
                "avatar_photo", photo(mPhotos.get(u.mAvatarId), r, false), "authentication_token", token, "mylestoned_beta", u.mBeta);
    }

    private Map<String, Object> owner(User u, Req r) {
        return u == null ? null : map("id", u.mId, "name", u.mName, "username", u.mUsername, "pending_user", false,
                "avatar_photo", photo(mPhotos.get(u.mAvatarId), r, false));
    }

    private Map<String, Object> photo(Photo p, Req r) {
        return photo(p, r, true);
    }

    private Map<String, Object> photo(Photo p, Req r, boolean withOwner) {
        if (p == null) return null;
        Map<String, Object> versions = null;
        if (p.mKey != null) {
            Map<String, Object> image = map("url", r.mBase + "/files/" + p.mKey, "width", p.mWidth, "height", p.mHeight);
            versions = map("full", image, "n", image, "s", image, "xs", image, "xxs", image);
        }
        boolean own = r.mUser != null && r.mUser.mId == p.mOwnerId;
        Map<String, Object> policy = map("can_add", !own, "can_share_to_group", true, "can_share_external", true,
                "can_save_to_device", true, "can_add_to_album", own, "can_delete", own, "can_display_description_in_spv", true,
                "can_display_date_in_spv", true, "can_display_location_in_spv", true, "can_display_avatar_in_spv", true);
        return map("id", p.mId, "state", p.mState, "versions", versions, "description", p.mDescription,
                "backdated_time", p.mBackdated, "created_at", date(p.mCreated), "tag_list", p.mTags, "policy", policy,
                "location", p.mLat == null ? null : map("latitude", p.mLat, "longitude", p.mLng, "name", p.mPlace),
                "owner", withOwner ? owner(mUsers.get(p.mOwnerId), r) : null);
    }

    private Map<String, Object> album(Album a, Req r) {
        return map("id", a.mId, "name", a.mName, "cover_photo", photo(mPhotos.get(a.mCoverId), r), "photo_count", a.mPhotoIds.size(),
                "created_at", date(a.mCreated), "policy", map("can_add", r.mUser != null && r.mUser.mId == a.mOwnerId));
    }

    private Map<String, Object> conv(Conv c, Req r) {
        User me = r.me(), owner = mUsers.get(c.mOwnerId);
        boolean own = c.mOwnerId == me.mId, member = c.mMembers.contains(me.mId);
        Photo last = newest(mPosts.values(), p -> p.mConvId == c.mId).stream().flatMap(p -> p.mPhotoIds.stream())
                .map(mPhotos::get).filter(p -> p != null).findFirst().orElse(null);
        int unread = unread(c, me);
        return map("id", c.mId, "name", convName(c, me), "unread_count", unread, "has_unread", unread > 0,
                "created_at", date(c.mCreated), "updated_at", date(c.mUpdated), "member_count", c.mMembers.size(),
                "is_closed", c.mClosed, "is_owner", own,
                "invitation_count", mInvites.values().stream().filter(i -> i.mConvId == c.mId && isOpen(i)).count(),
                "last_photo", photo(last, r), "avatar_photo", photo(mPhotos.get(owner.mAvatarId), r, false), "owner", owner(owner, r),
                "policy", map("can_close", own && !c.mClosed, "can_leave", !own || c.mClosed, "can_invite", member && !c.mClosed));
    }

    private Map<String, Object> post(Post p, Req r) {
        User me = r.me();
        Conv c = mConvs.get(p.mConvId);
        List<Object> photos = views(p.mPhotoIds, id -> photo(mPhotos.get(id), r));
        photos.removeIf(x -> x == null);
        boolean canDelete = p.mOwnerId == me.mId || c.mOwnerId == me.mId;
        return map("id", p.mId, "type", p.mType, "owner", owner(mUsers.get(p.mOwnerId), r), "message", p.mMessage,
                "created_at", date(p.mCreated), "conversation_id", p.mConvId, "photos", photos,
                "cover_photo", photo(mPhotos.get(p.mCoverId), r), "album_name", p.mAlbumName,
                "is_unread", p.mOwnerId != me.mId && p.mCreated > c.mLastRead.getOrDefault(me.mId, 0L),
                "policy", map("can_delete", canDelete, "can_like", false, "can_unlike", false), "like_count", 0);
    }

    private Map<String, Object> invitation(Invite i, Req r) {
        return map("id", i.mId, "state", i.mState, "name", i.mName, "contact_method", i.mMethod, "contact_value", i.mValue,
                "token", i.mToken, "conversation_id", i.mConvId, "to", owner(mUsers.get(i.mToId), r),
                "from", owner(mUsers.get(i.mFromId), r),
                "policy", map("can_revoke", canRevoke(i, r.mUser), "can_accept", canAccept(i, r.mUser)));
    }

    private Map<String, Object> contact(Contact c, Req r) {
        User u = connectedUser(c);
        return map("id", c.mId, "provider", c.mProvider, "name", c.mName, "data", c.mData, "method_of_contact", c.mMethod,
                "invitation_state", c.mState, "connected_user",
                u == null ? null : map("id", u.mId, "avatar_photo", photo(mPhotos.get(u.mAvatarId), r, false), "username", u.mUsername));
    }

    // ---- small helpers

    /** An ordered JSON object; null values are left out, as the app's Gson does. */
    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Answers the call with code and message when the condition holds. */
    private static void failIf(boolean condition, int code, String message) {
        if (condition) {
            throw new Fail(code, msg(message));
        }
    }

    static Map<String, Object> msg(String message) {
        return Map.of("_messages", List.of(message));
    }

    private static <T> List<T> newest(java.util.Collection<T> all, Predicate<T> keep) {
        List<T> list = all.stream().filter(keep).collect(Collectors.toList());
        java.util.Collections.reverse(list);
        return list;
    }

    private static <T> List<Object> views(List<T> list, java.util.function.Function<T, Object> view) {
        return list.stream().map(view).collect(Collectors.toCollection(ArrayList::new));
    }

    private static <T> T find(java.util.Collection<T> all, Predicate<T> test) {
        return all.stream().filter(test).findFirst().orElse(null);
    }

    private static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis));
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void mail(String to, String text) {
        System.out.println("MAIL to " + to + ": " + text);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String lower(String s) {
        return blank(s) ? null : s.toLowerCase(Locale.ROOT);
    }

    private static boolean matches(String filter, String value) {
        return blank(filter) || filter.equals(value);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static List<JsonElement> list(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray().asList() : List.of();
    }
}
