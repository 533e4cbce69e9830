/*
 * Lets the keyboard's Done action submit the typed code through the fragment, the same path the
 * activate button takes.
 */
package com.solrodor.walkingchallenge.app.account;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Submits the code when the keyboard sends IME_ACTION_DONE, the value given to setImeOptions.
 */
class ActivationEditorActionListener implements TextView.OnEditorActionListener {
    final ActivationActivity.MainFragment fragment;
    final EditText activationCode;

    ActivationEditorActionListener(ActivationActivity.MainFragment fragment, EditText activationCode) {
        this.fragment = fragment;
        this.activationCode = activationCode;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            this.fragment.requestActivation(this.activationCode);

            // Returning true marks the action as handled; any other action returns false so
            // default handling still runs.
            return true;
        } else {
            return false;
        }
    }
}
