/*
 * Builds an in-memory Cursor of the settings rows offered for one photo, without touching the
 * database. buildCursor creates five PhotoSetting entries for the photo in a fixed order, then
 * copies each one into a MatrixCursor row. Consumers can therefore read the settings like query
 * results.
 */
package io.heirloom.app.content;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Collection;

/*
 * Model for creating the photo settings for photo given.
 *
 */
public class SettingsForPhotoModel {
    /**
     * local constants
     */
    private static final String[] PHOTO_SETTINGS_COLUMN = new String[]{
            "_id",
            "photo_setting_type",
            "photo_id",
            "description",
            "locked"
    };

    public SettingsForPhotoModel() {
        /* No-op */
    }

    public Cursor buildCursor(Context context, Photo photo) {
        Collection<PhotoSetting> rowModels = createRowModels(context, photo);
        return createCursorFromRowModels(rowModels);
    }

    /**
     * The add order here becomes the cursor's row order: edit description, more information,
     * privacy, add to group, share external.
     */
    private Collection<PhotoSetting> createRowModels(Context context, Photo photo) {
        ArrayList<PhotoSetting> retVal = new ArrayList<>();

        PhotoSetting editDescription = createEditDescriptionSetting(photo);
        retVal.add(editDescription);

        PhotoSetting moreInformation = createMoreInformationSetting(photo);
        retVal.add(moreInformation);

        PhotoSetting privacyInformation = createPrivacyInformationSetting(photo);
        retVal.add(privacyInformation);

        PhotoSetting shareToGroup = createAddToGroupSetting(photo);
        retVal.add(shareToGroup);

        PhotoSetting shareExternal = createShareExternalSetting(photo);
        retVal.add(shareExternal);

        return retVal;
    }

    private Cursor createCursorFromRowModels(Collection<PhotoSetting> rowModels) {
        // Columns come from PHOTO_SETTINGS_COLUMN, and each row's values must follow that same
        // order; the leading "_id" column is the one Android's CursorAdapter requires.
        MatrixCursor retVal = new MatrixCursor(PHOTO_SETTINGS_COLUMN);

        for (PhotoSetting photoSetting : rowModels) {
            // The boolean mLocked is stored as 1 or 0, so readers of the locked column use getInt
            // and compare the result with 1.
            retVal.addRow(new Object[]{
                                    photoSetting.mId,
                                    photoSetting.mType,
                                    photoSetting.mPhotoId,
                                    photoSetting.mDescription,
                                    photoSetting.mLocked ? 1 : 0
                              });
        }

        return retVal;
    }

    /**
     * Each setting's id comes from the builder's withAutoIncrementedId, not from the photo; only
     * the type differs between the five callers.
     */
    private PhotoSetting createPhotoSetting(Photo photo, int type) {
        return new PhotoSetting.Builder().withType(type)
                                         .withAutoIncrementedId()
                                         .withPhoto(photo).build();
    }

    private PhotoSetting createEditDescriptionSetting(Photo photo) {
        return createPhotoSetting(photo, PhotoSetting.ITypes.EDIT_DESCRIPTION);
    }

    private PhotoSetting createMoreInformationSetting(Photo photo) {
        return createPhotoSetting(photo, PhotoSetting.ITypes.MORE_INFORMATION);
    }

    private PhotoSetting createPrivacyInformationSetting(Photo photo) {
        return createPhotoSetting(photo, PhotoSetting.ITypes.EDIT_PRIVACY);
    }

    private PhotoSetting createAddToGroupSetting(Photo photo) {
        return createPhotoSetting(photo, PhotoSetting.ITypes.ADD_TO_GROUP);
    }

    private PhotoSetting createShareExternalSetting(Photo photo) {
        return createPhotoSetting(photo, PhotoSetting.ITypes.SHARE_EXTERNAL);
    }
}
