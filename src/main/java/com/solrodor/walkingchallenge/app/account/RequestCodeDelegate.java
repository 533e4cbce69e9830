/*
 * Reports the result of an activation code request. It dismisses the progress dialog, then shows
 * either a confirmation naming the current user's email or an error dialog.
 */
package com.solrodor.walkingchallenge.app.account;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.user.UserService;

class RequestCodeDelegate implements ServiceDelegate {
    final ActivationActivity.MainFragment fragment;
    final Dialogs.Progress progress;
    /**
     * The same UserService that made the request, kept so the success message can read the current
     * user from it.
     */
    final UserService svc;

    RequestCodeDelegate(ActivationActivity.MainFragment fragment,
                        Dialogs.Progress progress, UserService svc) {
        this.fragment = fragment;
        this.progress = progress;
        this.svc = svc;
    }

    @Override
    public void serviceProgress(AbstractService service, int progressPercent) {

    }

    @Override
    public void serviceFinished(AbstractService service) {
        progress.dismiss();

        // Unlike a successful activation, this does not navigate anywhere, so the user stays on
        // the activation screen to enter the emailed code.
        new Dialogs.OkDialog()
        .setMessage("Activation code requested", "Check your email inbox for " +
                    svc.getCurrentUser().getEmail())
        .show(this.fragment.getActivity().getSupportFragmentManager(), "REQUEST_OK");
    }

    @Override
    public void serviceFailed(AbstractService service, String errorMessage) {
        this.progress.dismiss();

        new Dialogs.ErrorDialog()
        .setErrorMessage("Activation Code Request Failed", errorMessage, false)
        .show(this.fragment.getActivity().getSupportFragmentManager(), "REQUEST_ERROR");
    }
}
