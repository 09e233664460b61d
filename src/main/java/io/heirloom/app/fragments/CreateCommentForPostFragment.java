/*
 * Collects a comment message for a conversation post and, on click, broadcasts an intent carrying
 * the post and the comment. The post comes from setPost, or from the saved bundle when the
 * fragment is restored. The message is read from the field at click and save time. A form
 * validator registered between onStart and onStop ties the create button to a non-empty message
 * field.
 */
package io.heirloom.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;

import io.heirloom.app.R;
import io.heirloom.app.activities.CreateCommentForPostActivity;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PostComment;
import io.heirloom.app.forms.FormValidator;
import io.heirloom.app.net.VolleyErrorUtils;

public class CreateCommentForPostFragment extends BaseFragment
{
  private static final String LOG_TAG = CreateCommentForPostFragment.class.getSimpleName();

  private PostComment mComment       = null;
  private ConversationPost mPost     = null;
  private FormValidator mFormValidator = null;

  @Override
  public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    // The comment and the post are both rebuilt from the same bundle. On a fresh start mPost keeps
    // whatever setPost assigned.
    if( savedInstanceState != null ) {
      mComment = new PostComment();
      mComment.fromBundle(savedInstanceState);
      mPost = new ConversationPost();
      mPost.fromBundle(savedInstanceState);
    }
    else {
      mComment = new PostComment();
    }

    final View retVal = layoutInflater.inflate(R.layout.fragment_create_comment_for_post, container, false);
    final Button createButton = (Button)retVal.findViewById(R.id.fragment_create_comment_for_post_button);
    createButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v)
      {
        onCreateClicked();
      }
    });

    return retVal;
  }

  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    final EditText messageEditText = (EditText)getView().findViewById(R.id.fragment_create_comment_for_post_message);
    mComment.mMessage = messageEditText.getText().toString();
    mComment.toBundle(outState);
    // mPost must be set by then, via setPost or restore, or this call throws a
    // NullPointerException.
    mPost.toBundle(outState);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    registerFormValidator();
  }

  @Override
  public void onStop()
  {
    unregisterFormValidator();

    super.onStop();
  }

  public void setPost(final ConversationPost post)
  {
    mPost = post;
  }

  /**
   * Needs the fragment's view to exist; it only reveals the error view, with details going to the
   * log.
   */
  public void setError(final VolleyError error)
  {
    VolleyErrorUtils.dump(LOG_TAG, "setError", error);

    getView().findViewById(R.id.fragment_create_comment_for_post_error).setVisibility(View.VISIBLE);
  }

  @Override
  public int getTitleResourceId()
  {
    return 0;
  }

  private void onCreateClicked()
  {
    final EditText messageEditText = (EditText)getView().findViewById(R.id.fragment_create_comment_for_post_message);
    // The latest text is copied into mComment just before it is sent.
    mComment.mMessage = messageEditText.getText().toString();

    final CreateCommentForPostActivity.CreateCommentForPostIntentBuilder intentBuilder = new CreateCommentForPostActivity.CreateCommentForPostIntentBuilder();
    final Intent intent = intentBuilder.buildIntentCreateComment(mPost, mComment);
    // The fragment does nothing further after sending; what happens next is up to whatever
    // receives the broadcast.
    getActivity().sendBroadcast(intent);
  }

  private void registerFormValidator()
  {
    // The null guard keeps one validator across repeated onStart calls; onStop clears it so the
    // next start binds a new one to the current view.
    if( mFormValidator == null ) {
      mFormValidator = new FormValidator()
        .addNonEmptyTextField(R.id.fragment_create_comment_for_post_message)
        .addSubmitView(R.id.fragment_create_comment_for_post_button)
        .register(getView());
      ;
    }

  }

  private void unregisterFormValidator()
  {
    if( mFormValidator != null ) {
      mFormValidator.unregister();
      mFormValidator = null;
    }
  }

}
