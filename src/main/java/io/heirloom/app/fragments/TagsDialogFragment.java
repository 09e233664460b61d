/*
 * Shows a dialog where the user types tags and builds a list of removable tag rows. The rows exist
 * only as child views of the tags container, so getTags reads them back from the views, not from
 * mTags. setTags stores an array and rebuilds the rows once the view exists, and onCreateDialog
 * rebuilds them after inflating, so tags set before creation still appear. The add button's colour
 * and mAddEnabled follow whether the text field is non-empty, and onAddTag does nothing while the
 * flag is false.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.R;

public class TagsDialogFragment extends DialogFragment implements TextWatcher {
    static final String LOG_TAG = TagsDialogFragment.class.getSimpleName();
    static final boolean DEBUG = false;
    public interface IListener {
        void onDone(TagsDialogFragment d);
    }

    /**
     * Null until onCreateDialog runs; clearTags and addTag check it, so setTags called earlier
     * only stores the array.
     */
    private View mView = null;
    private IListener mListener = null;
    /**
     * Starts false and is changed only by afterTextChanged, so the add button or an editor action
     * on an untouched, empty field adds nothing.
     */
    private boolean mAddEnabled = false;
    private String[] mTags = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated before updateTags because updateTags builds its rows inside this view.
        mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_tags, null);
        updateTags();
        addListeners();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2);
        builder.setView(mView);
        Dialog retDialog = builder.create();
        retDialog.setCanceledOnTouchOutside(true);

        // Asks for the soft keyboard to be shown as the dialog appears, so typing can start at
        // once.
        retDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return retDialog;
    }

    public void setListener(IListener listener) {
        mListener = listener;
    }

    /**
     * Must be called only after onCreateDialog, since it reads mView. Index 0 is the row at the
     * top of the container, which is the most recently added tag.
     */
    public String[] getTags() {
        ViewGroup tagsContainer = (ViewGroup) mView.findViewById(R.id.dialog_tags_container);
        int numTags = tagsContainer.getChildCount();
        String[] retVal = new String[numTags];
        for(int i = 0; i < numTags; i++) {
            View tagView = tagsContainer.getChildAt(i);
            TextView tagTextView = (TextView) tagView.findViewById(R.id.row_tag_text);
            retVal[i] = tagTextView.getText().toString();
        }
        return retVal;
    }

    public void setTags(String[] tags) {
        mTags = tags;
        updateTags();
    }

    @Override
    public void afterTextChanged(Editable s) {
        setAddButtonEnabled(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    private void addListeners() {
        View doneButton = mView.findViewById(R.id.dialog_tags_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds any pending text first, so the listener's call to getTags includes it;
                // dismissal comes last.
                onAddTag();
                if(mListener != null) {
                    mListener.onDone(TagsDialogFragment.this);
                }
                TagsDialogFragment.this.dismiss();
            }
        });

        EditText editText = (EditText) mView.findViewById(R.id.tags_text);
        editText.addTextChangedListener(this);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true for every action, consuming it; a tag is added only when
                // mAddEnabled is set.
                onAddTag();
                return true;
            }
        });

        TextView addButton = (TextView) mView.findViewById(R.id.dialog_tags_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddTag();
            }
        });
    }

    private void setAddButtonEnabled(boolean enabled) {
        TextView addButton = (TextView) mView.findViewById(R.id.dialog_tags_add);
        mAddEnabled = enabled;
        if(mAddEnabled) {
            addButton.setTextColor(getResources().getColor(R.color.heirloom_orange));
        } else {
            addButton.setTextColor(getResources().getColor(R.color.heirloom_dark_gray_separator));
        }
    }

    private void onAddTag() {
        if(mAddEnabled) {
            EditText editText = (EditText) mView.findViewById(R.id.tags_text);
            String tagString = editText.getText().toString();
            addTag(tagString);
            // Clearing the field fires afterTextChanged with length 0, which turns the add button
            // back to the disabled colour.
            editText.setText("");
        }
    }

    private void updateTags() {
        clearTags();
        if(mTags != null) {
            int n = mTags.length;
            // Walks backwards because addTag inserts at index 0; for {"a","b","c"} it adds c, then
            // b, then a, leaving rows in the order a, b, c.
            for (int i = n - 1; i >= 0; i--) {
                addTag(mTags[i]);
            }
        }
    }

    private void clearTags() {
        if(mView != null){
            ViewGroup tagsContainer = (ViewGroup)mView.findViewById(R.id.dialog_tags_container);
            tagsContainer.removeAllViews();
        }
    }

    private void addTag(String tagString) {
        if(mView != null) {
            ViewGroup tagsContainer = (ViewGroup) mView.findViewById(R.id.dialog_tags_container);
            final View newTagView = getActivity().getLayoutInflater().inflate(R.layout.row_tag, null);

            TextView tagTextView = (TextView) newTagView.findViewById(R.id.row_tag_text);
            tagTextView.setText(tagString);
            // Inserting at index 0 puts the newest tag at the top.
            tagsContainer.addView(newTagView, 0);

            View deleteTagView = newTagView.findViewById(R.id.row_tag_delete);
            deleteTagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The final row reference is captured so each delete control removes its own
                    // row.
                    onDeleteTag(newTagView);
                }
            });
        }
    }

    private void onDeleteTag(View tagView) {
        // Only the view is removed; mTags keeps the tag, so a later setTags or onCreateDialog
        // rebuild shows it again.
        ViewGroup tagsContainer = (ViewGroup) tagView.getParent();
        tagsContainer.removeView(tagView);
    }


}
