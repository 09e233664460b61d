/*
 * Shows the editable settings of one photo as a list of rows with different layouts. The rows are
 * read from the photo's settings URI in PhotosContentProvider, and that same URI is observed so
 * provider changes reach the list. setPhoto must be called before the base class asks for the
 * query or the observed URIs, since both are built from the photo id. PhotoSettingsListObserver
 * takes each row's view type from the PhotoSetting in the cursor row and hands the row to the
 * adapter registered for that type, which inflates it in newView and fills it in bindView.
 * Pull-to-refresh and the options menu are off, and no fetch request is built for any page.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import io.heirloom.app.R;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoSetting;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

public class ShareCapturedPictureFragment extends HeterogeneousListFragment {
  /**
   * Photo whose settings are listed; null until setPhoto is called, and read by both URI builders
   * below.
   */
  private Photo mPhoto = null;

  public ShareCapturedPictureFragment() {
    // ignore
  }

  @Override
  public int getTitleResourceId() {
    return 0;
  }

  public void setPhoto(Photo photo) {
    // Stores the reference as given; this must happen before the list is queried or observed.
    mPhoto = photo;
  }

  @Override
  protected Uri[] getUrisForProviderContentObserver() {
    // Reads mPhoto.mPhotoId with no null check, so setPhoto must already have run; the URI matches
    // the one getQueryConfig queries, so changes the provider reports for this photo's settings
    // reach the list.
    Uri[] retVal = { PhotosContentProvider.buildContentUriSettingsForPhoto(mPhoto.mPhotoId) };
    return retVal;
  }

  @Override
  public QueryConfig getQueryConfig() {
    // Fails at once with a named error when setPhoto was skipped, instead of building a URI from a
    // missing photo.
    if (mPhoto == null) {
      throw new IllegalStateException("mPhoto is null");
    }
    Uri settingsForPhotoUri =
            PhotosContentProvider.buildContentUriSettingsForPhoto(mPhoto.mPhotoId);
    // Only the URI is set; no other builder option is given here.
    QueryConfig retVal = new QueryConfig.Builder()
            .withUri(settingsForPhotoUri)
            .build();
    return retVal;
  }

  @Override
  protected int getHeteroAdaptableViewResourceId() {
    return R.id.fragment_settings_for_photos_list;
  }

  @Override
  protected int getEmptyViewResourceId() {
    return R.id.fragment_settings_for_photo_empty;
  }

  @Override
  protected int getContentViewResourceId() {
    return R.layout.fragment_settings_for_photo;
  }

  @Override
  protected IHeterogeneousListObserver createHeterogeneousListObserver() {
    // A new observer, with its own set of row adapters, is built each time the base class asks for
    // one.
    return new PhotoSettingsListObserver();
  }

  @Override
  protected boolean supportsOptionsMenu() {
    return false;
  }

  @Override
  protected boolean supportsPullToRefresh() {
    return false;
  }

  @Override
  protected int getPullToRefreshContainerResourceId() {
    return 0;
  }

  @Override
  protected int[] getPullToRefreshChildrenResourceIds() {
    return new int[0];
  }

  @Override
  protected Uri getPullToRefreshDeleteUri() {
    return null;
  }

  @Override
  protected boolean isUserAuthenticationRequired() {
    return true;
  }

  @Override
  protected GsonRequest buildFetchRequestForPage(PaginationConfig page, ContentFetchedListener listener) {
    // Returns no request for any page, in line with pull-to-refresh being off above.
    return null;
  }

  private static class PhotoSettingsListObserver extends AbstractHeterogeneousListObserver {

    public PhotoSettingsListObserver() {
      // row view types match PhotoSetting.mType values
      addRowAdapter(PhotoSetting.ITypes.EDIT_DESCRIPTION, new EditDescriptionRowAdapter());
      addRowAdapter(PhotoSetting.ITypes.MORE_INFORMATION, new MoreInformationRowAdapter());
      addRowAdapter(PhotoSetting.ITypes.EDIT_PRIVACY, new EditPrivacyRowAdapter());
      addRowAdapter(PhotoSetting.ITypes.ADD_TO_GROUP, new AddToGroupRowAdapter());
      addRowAdapter(PhotoSetting.ITypes.SHARE_EXTERNAL, new ShareExternalRowAdapter());
      // Only MORE_INFORMATION rows get a click handler; the other types have an adapter but no
      // user input.
      addUserInput(PhotoSetting.ITypes.MORE_INFORMATION, new MoreInformationUserInput());
    }

    @Override
    public boolean supportsContextMenu() {
      return false;
    }

    @Override
    public int getItemViewType(int position, Cursor cursor) {
      // Parses the whole PhotoSetting at the cursor's current row just to read its type; the value
      // must be one of the keys registered in the constructor for a matching adapter to exist.
      PhotoSetting photoSetting = ContentProviderModelUtils.fromCursor(cursor, PhotoSetting.class);
      return photoSetting.mType;
    }

    @Override
    public boolean supportsMultiClick() {
      return false;
    }
  }

  /**
   * Row with the photo description in an editable field and a button that is enabled only while
   * the field has text.
   */
  private static class EditDescriptionRowAdapter implements IHeterogeneousRowAdapter {
    /**
     * Ids passed to the ViewHolder in newView so bindView can reach both views through the holder.
     */
    private static final int[] VIEW_IDS = {
            R.id.row_photo_setting_edit_description_text,
            R.id.row_photo_setting_edit_description_button,
    };

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor,
                        ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      // Inflating with the parent but attachToRoot false gives the row the list's layout params
      // while leaving the attaching to the list.
      View retVal = layoutInflater.inflate(
              R.layout.row_photo_setting_edit_description, parent, false);

      // The holder is set as the view's tag; bindView gets it back from the same view through
      // ViewHolder.from, so a recycled row keeps its holder.
      retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
      return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context,
                         Cursor cursor) {
      PhotoSetting setting = ContentProviderModelUtils.fromCursor(cursor, PhotoSetting.class);
      ViewHolder viewHolder = ViewHolder.from(view);
      // Order matters: bindViewButton reads the text back from the field, so the description must
      // be written first or the button would follow the previous row's text.
      bindViewDescription(viewHolder, setting);
      bindViewButton(viewHolder, setting);
    }

    private void bindViewDescription(ViewHolder viewHolder, PhotoSetting setting) {
      EditText descriptionEditText = (EditText) viewHolder.findViewById(
              R.id.row_photo_setting_edit_description_text);
      // A null description shows as an empty field, which in turn leaves the button disabled.
      descriptionEditText.setText(setting.mDescription);
    }

    private void bindViewButton(ViewHolder viewHolder, PhotoSetting setting) {
      EditText descriptionEditText = (EditText) viewHolder.findViewById(
              R.id.row_photo_setting_edit_description_text);
      String description = descriptionEditText.getText().toString();
      // Example: a stored description of "" disables the button and "Beach day" enables it; the
      // state is set only here, at bind time.
      boolean enabled = !TextUtils.isEmpty(description);
      Button button = (Button) viewHolder.findViewById(
              R.id.row_photo_setting_edit_description_button);
      button.setEnabled(enabled);
    }
  }

  private static class MoreInformationRowAdapter implements IHeterogeneousRowAdapter {
    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor,
                        ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      return layoutInflater.inflate(R.layout.row_photo_setting_more_information, parent, false);
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context,
                         Cursor cursor) {

    }
  }

  private static class MoreInformationUserInput implements IHeterogeneousRowUserInput {
    @Override
    public boolean supportsClick() {
      return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id,
                            Cursor cursor) {
    }

    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo,
                                    Cursor cursor) {
      // ignore
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
      return false;
    }
  }

  /**
   * Privacy row with two radio buttons, locked and unlocked, where exactly one is marked activated
   * according to PhotoSetting.mLocked.
   */
  private static class EditPrivacyRowAdapter implements IHeterogeneousRowAdapter {
    private static final int[] VIEW_IDS = {
            R.id.row_photo_setting_edit_privacy_locked,
            R.id.row_photo_setting_edit_privacy_unlocked
    };

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor,
                        ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      View retVal = layoutInflater.inflate(R.layout.row_photo_setting_edit_privacy, parent, false);
      retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
      return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context,
                       Cursor cursor) {
      ViewHolder viewHolder = ViewHolder.from(view);
      // Parses the setting from the cursor row the list is currently binding.
      PhotoSetting photoSetting = ContentProviderModelUtils.fromCursor(cursor, PhotoSetting.class);
      bindViewRadioButtonLocked(viewHolder, photoSetting);
      bindViewRadioButtonUnlocked(viewHolder, photoSetting);
    }

    private void bindViewRadioButtonLocked(ViewHolder viewHolder, PhotoSetting photoSetting) {
      bindViewRadioButtonActivated(viewHolder, R.id.row_photo_setting_edit_privacy_locked,
              photoSetting.mLocked);
    }

    private void bindViewRadioButtonUnlocked(ViewHolder viewHolder, PhotoSetting photoSetting) {
      bindViewRadioButtonActivated(viewHolder, R.id.row_photo_setting_edit_privacy_unlocked,
              !photoSetting.mLocked);
    }

    /**
     * Sets the activated state, not the checked state; with mLocked true the locked button gets
     * true and the unlocked one false, and the reverse when mLocked is false.
     */
    private void bindViewRadioButtonActivated(ViewHolder viewHolder, int viewResId, boolean activated) {
      RadioButton radioButton = (RadioButton) viewHolder.findViewById(viewResId);
      radioButton.setActivated(activated);
    }
  }

  /**
   * Row whose layout holds a single add-to-group button; newView wraps it in a ViewHolder like the
   * other rows.
   */
  private static class AddToGroupRowAdapter implements IHeterogeneousRowAdapter {
    private int[] VIEW_IDS = {
            R.id.row_photo_setting_add_to_group_button
    };

    public AddToGroupRowAdapter() {
      // ignore
    }

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor,
                        ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      View retVal = layoutInflater.inflate(
              R.layout.row_photo_setting_add_to_group, parent, false);
      retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
      return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context,
                         Cursor cursor) {
    }
  }

  /**
   * Row whose layout holds a single button, set up in newView the same way as the group row.
   */
  private static class ShareExternalRowAdapter implements IHeterogeneousRowAdapter {
    private int[] VIEW_IDS = {
            R.id.row_photo_setting_share_external_button
    };

    public ShareExternalRowAdapter() {
      // ignore
    }

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor,
                        ViewGroup parent) {
      LayoutInflater layoutInflater = LayoutInflater.from(context);
      View retVal = layoutInflater.inflate(
              R.layout.row_photo_setting_share_external, parent, false);
      retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
      return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context,
                         Cursor cursor) {

    }
  }
}
