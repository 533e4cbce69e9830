/*
 * DialogFragment subclasses for a simple alert, an error prompt, a progress indicator and a
 * step-sync prompt. A caller creates one, sets its text with a chained setter, then shows it;
 * onCreateDialog builds the dialog from those fields. Button taps go to an optional
 * DialogDelegate. The text is kept in plain fields rather than in fragment arguments, so a
 * fragment the system recreates comes back with null title and message.
 */
package com.solrodor.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class Dialogs {

    /**
     * Button callback: onOk for the positive button, onCancel for the negative one.
     */
    public interface DialogDelegate
    {
        public void onOk();
        public void onCancel();
    }


    public static class OkDialog extends DialogFragment
    {
        private String title;
        private String message;

        /**
         * The caller assigns this before showing. If it is null, Ok just dismisses.
         */
        public DialogDelegate delegate;

        /**
         * Must be called before show, because onCreateDialog reads both fields. Returns this for
         * chaining.
         */
        public OkDialog setMessage(String title, String message)
        {
            this.title = title;
            this.message = message;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(delegate != null)
                            {
                                delegate.onOk();
                            }
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    public static class ErrorDialog extends DialogFragment {
        private String title;
        private String message;
        /**
         * When false, only Cancel is offered, so onOk can never fire.
         */
        private boolean showOkButton;

        public DialogDelegate delegate;

        public ErrorDialog setErrorMessage(String title, String message, boolean showOkButton)
        {
            this.title = title;
            this.message = message;
            this.showOkButton = showOkButton;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Back or an outside tap cancels the dialog without calling the delegate. Only the
            // buttons reach it.
            builder.setTitle(title)
                    .setMessage(message)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(delegate != null)
                            {
                                delegate.onCancel();
                            }
                        }
                    });
            if(showOkButton)
            {
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(delegate != null)
                        {
                            delegate.onOk();
                        }
                    }
                });
            }
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * Has no buttons and no delegate, so the caller must dismiss it. Only the title can be set;
     * the message is fixed.
     */
    public static class Progress extends DialogFragment {

        private String title;

        public Progress setProgressTitle(String title) {
            this.title = title;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(title);
            progressDialog.setMessage("Please Wait \u2026");
            return progressDialog;
        }
    }

    public static class StepSyncDialog extends DialogFragment {

        public DialogDelegate delegate;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Sync your Steps")
                    .setMessage("Tap the metal part of your tracker 3x until it vibrates")
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if(delegate != null)
                            {
                                delegate.onCancel();
                            }
                        }
                    });

            Dialog dialog = builder.create();
            // Blocks only outside taps. Back still cancels the dialog without calling onCancel.
            dialog.setCanceledOnTouchOutside(false);

            // Create the AlertDialog object and return it
            return dialog;
        }
    }
}
