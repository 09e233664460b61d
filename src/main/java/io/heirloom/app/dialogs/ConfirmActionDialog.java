/*
 * Asks the user to confirm an action on one or more objects, with a "do not show again" option
 * saved per action. The constructor inflates a shared layout and wires the accept, cancel and
 * checkbox clicks, and onStart then fills in the message and button texts from the hooks a
 * subclass supplies. Accepting hands the target collection to the observer and then dismisses, so
 * an accept callback comes before its dismiss callback. The checkbox writes a show-again flag to a
 * private preferences file under the subclass's key, and shouldShow reads it back so a caller can
 * skip the dialog.
 */
package io.heirloom.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import io.heirloom.app.R;

import java.lang.ref.WeakReference;
import java.util.Collection;

public abstract class ConfirmActionDialog<T> extends Dialog {
    /**
     * Passed unchanged to the observer on accept; its size picks the single or multiple message,
     * and it may be null.
     */
    private Collection<T> mTargetObjects = null;
    /**
     * Held weakly, so the dialog does not keep the observer alive; once it is collected, callbacks
     * are skipped without error.
     */
    private WeakReference<IObserver> mObserverRef = null;

    /**
     * One preferences file serves every subclass, so each subclass must return its own key to keep
     * its flag apart.
     */
    private static final String SHARED_PREFERENCES_NAME =
            ConfirmActionDialog.class.getCanonicalName();

    public ConfirmActionDialog(final Context context, final Collection<T> targetObjects,
                               final IObserver observer) {
        super(context, R.style.DialogNoTitle);

        mTargetObjects = targetObjects;
        mObserverRef = new WeakReference<IObserver>(observer);

        // Every subclass uses the delete layout's ids; the texts shown come from the hooks in
        // onStart, not the layout.
        setContentView(R.layout.dialog_confirm_delete);

        final View acceptView = findViewById(R.id.dialog_confirm_delete_accept);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accept is reported first and dismiss second, so the observer sees the objects
                // before it is told the dialog closed.
                ConfirmActionDialog.this.onAcceptButtonClicked(mTargetObjects);
                ConfirmActionDialog.this.dismiss();
            }
        });

        final View cancelView = findViewById(R.id.dialog_confirm_delete_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onCancelButtonClicked itself calls dismiss as well, so the observer's dismiss
                // callback comes through this path too.
                ConfirmActionDialog.this.onCancelButtonClicked();
                ConfirmActionDialog.this.dismiss();
            }
        });

        final CheckBox doNotShowAgainCheckbox =
                (CheckBox)findViewById(R.id.dialog_confirm_delete_show_again);
        doNotShowAgainCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConfirmActionDialog.this.onDoNotShowAgainCheckboxClicked((CheckBox)view);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The hooks run here and not in the constructor, so a subclass can depend on fields it
        // sets after calling super, such as the chosen action.
        adaptViewMessage();
        adaptViewAcceptButton();
        adaptViewCancelButton();
    }

    @Override
    public void dismiss() {
        super.dismiss();

        IObserver observer = mObserverRef.get();
        if (null != observer) {
            // Runs after super.dismiss has closed the window, and for every dismiss, whether from
            // accept, cancel or any other caller.
            observer.onConfirmActionDialogDismiss(getContext(), this);
        }
    }

    public boolean shouldShow() {
        // A key that was never written reads as true, so a new install always shows the dialog.
        return getShouldShowAgainSharedPreference();
    }

    protected int getCancelButtonText() {
        return R.string.dialog_confirm_delete_cancel;
    }

    protected abstract int getMessageSingle();

    protected abstract int getMessageMultiple();

    protected abstract String getDoNotShowAgainSharedPreferenceKey();

    protected abstract int getAcceptButtonText();

    private void onCancelButtonClicked() {
        dismiss();
    }

    private void onAcceptButtonClicked(final Collection<T> objectsToDelete) {
        final IObserver observer = mObserverRef.get();
        if (null != observer) {
            observer.onConfirmActionDialogAccept(getContext(), this, objectsToDelete);
        }
    }

    private void adaptViewMessage() {
        final TextView messageView = (TextView)findViewById(R.id.dialog_confirm_delete_message);
        // Three targets give the multiple message; one target, an empty collection or null give
        // the single message.
        if ((null != mTargetObjects) && (mTargetObjects.size() > 1)) {
            messageView.setText(getMessageMultiple());
        } else {
            messageView.setText(getMessageSingle());
        }
    }

    private void adaptViewAcceptButton() {
        adaptViewButton(R.id.dialog_confirm_delete_accept, getAcceptButtonText());
    }

    private void adaptViewCancelButton() {
        adaptViewButton(R.id.dialog_confirm_delete_cancel, getCancelButtonText());
    }

    private void adaptViewButton(final int buttonResId, final int buttonTextId) {
        final TextView button = (TextView) findViewById(buttonResId);
        button.setText(buttonTextId);
    }

    private void onDoNotShowAgainCheckboxClicked(final CheckBox checkBox) {
        // A ticked box stores false, meaning do not show again; clearing the box stores true and
        // shows it again.
        setShouldShowAgainSharedPreference(!checkBox.isChecked());
    }

    private boolean getShouldShowAgainSharedPreference() {
        final String key = getDoNotShowAgainSharedPreferenceKey();
        return getSharedPreferences().getBoolean(key, true);
    }

    private void setShouldShowAgainSharedPreference(final boolean showAgain) {
        final String key = getDoNotShowAgainSharedPreferenceKey();
        final SharedPreferences prefs = getSharedPreferences();

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(key, showAgain);
        // apply writes in the background, so shouldShow in this process sees the new value at once
        // even before it reaches disk.
        edit.apply();
    }

    private SharedPreferences getSharedPreferences() {
        return getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The dialog passes itself to each callback, so an observer serving several dialogs can tell
     * them apart and read their getters.
     */
    public interface IObserver<T> {
        void onConfirmActionDialogDismiss(final Context context,
                                          final ConfirmActionDialog confirmDeleteDialog);
        void onConfirmActionDialogAccept(final Context context,
                                         final ConfirmActionDialog confirmDeleteDialog,
                                         final Collection<T> objectsToDelete);
    }
}
