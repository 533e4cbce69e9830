/*
 * Finishes a repeat activation once step blocks have been reloaded from the server. It always
 * dismisses the progress dialog handed over by ActivationDelegate, then opens the dashboard on
 * success or shows an error on failure.
 */
package com.solrodor.walkingchallenge.app.account;

import android.content.Intent;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;

class RefreshStepsDelegate implements ServiceDelegate {
    /**
     * Kept only to reach the fragment for its activity, used both to start the dashboard and to
     * show the error dialog.
     */
    final ActivationDelegate delegate;
    final Dialogs.Progress progress;

    RefreshStepsDelegate(ActivationDelegate delegate, Dialogs.Progress progress) {
        this.delegate = delegate;
        this.progress = progress;
    }

    @Override
    public void serviceProgress(AbstractService service, int progressPercent) {

    }

    @Override
    public void serviceFinished(AbstractService service) {
        progress.dismiss();

        Intent intent = new Intent(delegate.fragment.getActivity(), DashboardActivity.class);
        delegate.fragment.startActivity(intent);
    }

    @Override
    public void serviceFailed(AbstractService service, String errorMessage) {
        progress.dismiss();

        new Dialogs.ErrorDialog()
       .setErrorMessage("Activation Incomplete", errorMessage, false)
       .show(delegate.fragment.getActivity().getSupportFragmentManager(),
             "SAVE_ERROR");
    }
}
