/*
 * Handles the outcome of an activation call. After a first activation it dismisses the progress
 * dialog, deletes every local step block and opens either the all-set screen or the pair screen,
 * depending on the theme. After a later activation it keeps the dialog open and passes it to
 * RefreshStepsDelegate while step blocks are reloaded from the server. On failure it dismisses the
 * dialog and shows an error.
 */
package com.solrodor.walkingchallenge.app.account;

import android.content.Intent;
import android.util.Log;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.walkingchallenge.app.PairActivity;

class ActivationDelegate implements ServiceDelegate {
    final ActivationActivity.MainFragment fragment;
    final Dialogs.Progress progress;

    ActivationDelegate(ActivationActivity.MainFragment fragment, Dialogs.Progress progress) {
        this.fragment = fragment;
        this.progress = progress;
    }

    /**
     * Progress updates are ignored; the dialog is not updated during the call.
     */
    @Override
    public void serviceProgress(AbstractService service, int progressPercent) {

    }

    @Override
    public void serviceFinished(AbstractService service) {
        Log.i(ActivationActivity.TAG, "Activation success, firstActivation = " + this.fragment.isFirstActivation());
        // First activation: clear local steps and go to the all-set or pair screen
        if (this.fragment.isFirstActivation()) {
            this.progress.dismiss();

            new StepsBlockService(this.fragment.getActivity()).deleteAll();

            Intent intent;

            if (ThemeService.getInstance().showAllSetScreen()) {
                intent = new Intent(this.fragment.getActivity(), AllSetActivity.class);
            } else {
                intent = new Intent(this.fragment.getActivity(), PairActivity.class);
                // The all-set screen's done button sets the same extra, so both paths reach
                // pairing the same way.
                intent.putExtra("ResetTrackerOnPair", true);
            }

            this.fragment.startActivity(intent);
        } else {
            // The dialog stays open here; RefreshStepsDelegate dismisses it once the refresh ends,
            // whether it succeeds or fails.
            StepsBlockService stepsBlockService = new StepsBlockService(this.fragment.getActivity());

            stepsBlockService.setServiceDelegate(new RefreshStepsDelegate(this, progress));

            stepsBlockService.refreshStepsBlocksFromServer();
        }
    }

    @Override
    public void serviceFailed(AbstractService service, String serviceError) {
        // No navigation follows a failure, so the user stays on the activation screen and can try
        // again.
        this.progress.dismiss();

        new Dialogs.ErrorDialog()
        .setErrorMessage("Activation Failed",
                         serviceError, false)
        .show(this.fragment.getActivity().getSupportFragmentManager(), "SAVE_ERROR");
    }
}
