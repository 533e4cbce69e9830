/*
 * Forwards a tap on the activate button to the fragment, passing the code field itself so its text
 * is read when the tap happens.
 */
package com.solrodor.walkingchallenge.app.account;

import android.view.View;
import android.widget.EditText;

class ActivateClickListener implements View.OnClickListener {

    final ActivationActivity.MainFragment fragment;
    final EditText activationCode;

    ActivateClickListener(ActivationActivity.MainFragment fragment, EditText activationCode) {
        this.fragment = fragment;
        this.activationCode = activationCode;
    }

    @Override
    public void onClick(View v) {
        this.fragment.requestActivation(this.activationCode);
    }
}
