/*
 * Shows the album list for picking exactly one album, plus a message field, and passes the
 * conversation, message and chosen album to the hosting CreateAlbumPostActivity on submit. The
 * conversation id, message and album id come from init or the saved bundle. onStart pushes them
 * into the message field and the adapter's selection, and onStop and onSaveInstanceState read them
 * back. The submit view is enabled only while an album is selected and the message is non-empty.
 * This is rechecked when the selection changes or the form validator reports a change. Row clicks
 * clear other selections, so the multi-select adapter acts as single-select.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.CreateAlbumPostActivity;
import io.heirloom.app.adapters.AlbumRowAdapter;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.forms.FormValidator;

import java.util.ArrayList;

public class CreateAlbumPostFragment  extends AlbumsFragment
  implements FormValidator.IListener
{
  private static final String LOG_TAG = CreateAlbumPostFragment.class.getSimpleName();
  private static final boolean DEBUG = false;

  /**
   * Each key is the simple class name plus a suffix, e.g. "CreateAlbumPostFragment_MESSAGE".
   */
  public static interface IBundleColumns {
    static String CONVERSATION_ID = CreateAlbumPostFragment.class.getSimpleName() + "_CONVERSATION_ID";
    static String MESSAGE         = CreateAlbumPostFragment.class.getSimpleName() + "_MESSAGE";
    static String ALBUM_ID        = CreateAlbumPostFragment.class.getSimpleName() + "_ALBUM_ID";
  }

  private FormValidator mFormValidator               = null;
  private int mConversationId                        = 0;
  private String mMessage                            = null;
  /**
   * 0 means no preselected album, because onStart applies only ids greater than 0.
   */
  private int mAlbumId                               = 0;

  /**
   * Call before the fragment starts; when the fragment is restored, values from savedInstanceState
   * replace these in onCreateView.
   */
  public void init(final int conversationId, final String message, final int albumId)
  {
    mConversationId = conversationId;
    mMessage        = message;
    mAlbumId        = albumId;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // A bundle without these keys yields a null message and 0 ids, which onStart treats as an
    // empty field and no selection.
    if( savedInstanceState != null ) {
      mMessage        = savedInstanceState.getString(IBundleColumns.MESSAGE);
      mAlbumId        = savedInstanceState.getInt(IBundleColumns.ALBUM_ID);
      mConversationId = savedInstanceState.getInt(IBundleColumns.CONVERSATION_ID);
    }

    // The submit view is looked up in the view returned by super, so that layout must contain
    // fragment_create_album_post_submit or the listener line throws a NullPointerException.
    final View retVal = super.onCreateView(inflater, container, savedInstanceState);

    final View submitView = retVal.findViewById(R.id.fragment_create_album_post_submit);
    submitView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View view) {
        onSubmitButtonClicked();
      }
    });

    return retVal;
  }

  @Override
  public void onStart()
  {
    super.onStart();

    {
      final View view               = getView();
      final EditText nameView = (EditText)view.findViewById(R.id.fragment_create_album_post_message);
      // A null mMessage shows as an empty field, since TextView treats null text as empty.
      nameView.setText(mMessage);
    }


    // Multi-select is switched on before the stored album id is applied as the only preselected
    // id.
    getAdapter().setMultiSelect(true);
    if( mAlbumId > 0 ) {
      getAdapter().setMultiSelectIds(new int[]{mAlbumId});
    }

    // Submit is evaluated here so it reflects the restored selection and text before the validator
    // starts reporting.
    adaptView();

    registerFormValidator();
  }

  @Override
  public void onStop()
  {
    // Keep the user's current choice so the next onStart restores it rather than the initial one.
    final ArrayList<Long> selectedIds = getAdapter().getMultiSelectedIds();
    // Only the first selected id is kept, unboxed from Long and narrowed to int; an empty
    // selection stores 0, which the next onStart treats as none.
    mAlbumId = selectedIds.size() > 0 ? (int)(long)selectedIds.get(0) : 0;
    unregisterFormValidator();
    super.onStop();
  }

  @Override
  public int getTitleResourceId()
  {
    return R.string.fragment_title_albums;
  }

  @Override
  public void onScrollStateChanged(final int position)
  {
    hideSoftKeyBoard();
  }

  @Override
  public void onMultiSelectionChanged()
  {
    adaptView();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The message is read from the field because edits made since onStart are not tracked
    // elsewhere; mAlbumId is whatever init or the last onStop stored.
    final EditText editText = (EditText)getView().findViewById(R.id.fragment_create_album_post_message);
    mMessage = editText.getText().toString();
    outState.putString(IBundleColumns.MESSAGE, mMessage);
    outState.putInt(IBundleColumns.ALBUM_ID, mAlbumId);
    outState.putInt(IBundleColumns.CONVERSATION_ID, mConversationId);
  }

  @Override
  protected boolean supportsOptionsMenu()
  {
    return false;
  }

  @Override
  protected int getContentViewResourceId()
  {
    return R.layout.fragment_create_album_post;
  }

  @Override
  protected IHeterogeneousListObserver createHeterogeneousListObserver()
  {
    return new CreateAlbumPostFragment.CreateAlbumPostHeterogeneousListObserver();
  }

  /**
   * Each step can end the click silently: no activity, no conversation for mConversationId, no
   * selected album, no album for the id, or a host that CreateAlbumPostActivity.from does not
   * return. Only the first selected id is used; the row click handler keeps at most one.
   */
  private void onSubmitButtonClicked()
  {
    final Context context = getActivity();
    if( context != null ) {
      final PhotoLibrary photoLibrary                    = AppHandles.getPhotoLibrary(context);
      final Conversation conversation                    = photoLibrary.queryConversationForConversationId(context, mConversationId);
      if( conversation != null ) {
        final EditText nameView = (EditText)getView().findViewById(R.id.fragment_create_album_post_message);
        final String message    = nameView.getText().toString();
        final ArrayList<Long> selectedIds         = getAdapter().getMultiSelectedIds();
        if( selectedIds.size() > 0 ) {
          final long id    = selectedIds.get(0);
          // The adapter's long id is narrowed to int for the album query.
          final Album album = photoLibrary.queryAlbumForId(context, (int)id);
          if( album != null ) {
            final CreateAlbumPostActivity activity = CreateAlbumPostActivity.from(getActivity());
            if( activity != null ) {
              activity.onCreatePostForAlbum(conversation, message, album);
            }
          }
        }
      }
    }
  }

  /**
   * The null guard means repeated calls build one validator. It watches the message field and
   * submit view and calls back onFormValidationStateHasChanged.
   */
  private void registerFormValidator()
  {
    if( mFormValidator == null ) {
      mFormValidator = new FormValidator()
        .addNonEmptyTextField(R.id.fragment_create_album_post_message)
        .addSubmitView(R.id.fragment_create_album_post_submit)
        .register(getView())
      ;
      mFormValidator.addListener(this);
    }
  }

  /**
   * The field is set to null so the next registerFormValidator binds a new validator to the
   * current view.
   */
  private void unregisterFormValidator()
  {
    if( mFormValidator != null ) {
      mFormValidator.unregister();
      mFormValidator = null;
    }
  }

  private void adaptView()
  {
    this.adaptViewSubmit();
  }

  /**
   * Submit is disabled when there is no adapter, no album is selected or the message is empty.
   */
  private void adaptViewSubmit()
  {
    final HeterogeneousListAdapter adapter   = getAdapter();
    final EditText messageView                     = (EditText)getView().findViewById(R.id.fragment_create_album_post_message);
    // Example: album selected and message "hi" gives enabled; an empty message gives disabled
    // whatever the selection; a null adapter always gives disabled.
    final boolean enabled                          = adapter != null ? adapter.hasAtLeastOneIdMultiSelected() && messageView.getText().length() > 0 : false;
    final View submitView                          = getView().findViewById(R.id.fragment_create_album_post_submit);
    submitView.setEnabled(enabled);
  }

  @Override
  public void onFormValidationStateHasChanged(FormValidator validator, View anchorView, boolean isValid)
  {
    // The validator's isValid is ignored; adaptView recomputes from both the text and the album
    // selection.
    adaptView();
  }

  /**
   * Every row is view type 0, drawn by CreateAlbumPostRowAdapter.
   */
  private static class CreateAlbumPostHeterogeneousListObserver extends AbstractHeterogeneousListObserver
  {
    public CreateAlbumPostHeterogeneousListObserver()
    {
      addRowAdapter(0, new CreateAlbumPostRowAdapter());
    }

    @Override public int getItemViewType(final int position, final Cursor _cursor)
    {
      return 0;
    }

    @Override public boolean supportsContextMenu()
    {
      return true;
    }

    @Override public boolean supportsMultiClick()
    {
      return true;
    }
  }

  private static class CreateAlbumPostRowAdapter extends AlbumRowAdapter
  {
    @Override
    protected View.OnClickListener createSelectedViewOnClickListener(
      final HeterogeneousListAdapter     adapter,
      final Album album
    )
    {
      // The old state is read before clearing so the click toggles. Example: album 5 selected,
      // clicking 5 leaves nothing selected; clicking 7 instead clears 5 and selects 7.
      // notifyDataSetChanged redraws the rows.
      return new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          final boolean currentlySelected = adapter.isIdMultiSelected(album.mAlbumId);
          adapter.clearMultiSelectIds();
          if( !currentlySelected ) {
            adapter.onItemClickMultiSelect(album.mAlbumId);
          }
          adapter.notifyDataSetChanged();
        }
      };
    }

    /**
     * The selected look follows the adapter's id set, which the click handler keeps to a single
     * album.
     */
    @Override
    protected boolean isAlbumMultiSelected(final HeterogeneousListAdapter adapter, final Album album)
    {
      return adapter.isIdMultiSelected(album.mAlbumId);
    }
  }
}
