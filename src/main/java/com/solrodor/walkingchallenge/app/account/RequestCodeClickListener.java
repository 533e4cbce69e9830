/*
 * Forwards a tap on the request-code button to the fragment, which starts the request and its
 * progress dialog.
 */
package com.solrodor.walkingchallenge.app.account;

import android.view.View;

class RequestCodeClickListener implements View.OnClickListener {
    final ActivationActivity.MainFragment fragment;

    RequestCodeClickListener(ActivationActivity.MainFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.requestActivationCode();
    }
}
