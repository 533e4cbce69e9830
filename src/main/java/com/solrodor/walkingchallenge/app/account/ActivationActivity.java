/*
 * Hosts the account activation screen: the activity adds one MainFragment and gives it the
 * firstActivation flag from the launch intent. The fragment wires the code field's Done key and
 * the activate button to requestActivation, and the request button to requestActivationCode. Each
 * request builds a new UserService, shows a progress dialog and attaches a delegate holding that
 * dialog before starting the call, so the delegate, not the fragment, dismisses the dialog and
 * decides what happens next. Theme settings supply the explanatory text and decide whether the
 * request controls and branding footer appear.
 */
package com.solrodor.walkingchallenge.app.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.ThemeService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;

public class ActivationActivity extends AppCompatActivity {
    protected static String TAG = ActivationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activation);

        // On recreation the fragment manager has restored its own fragment, without its flag, so the
        // flag is set on it again; a new instance is added only on the first creation.
        MainFragment fragment = savedInstanceState == null ? new MainFragment()
                : (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        // The extra defaults to true, so an intent without it is treated as a first activation,
        // the path that deletes local step blocks on success.
        fragment.setFirstActivation(getIntent().getBooleanExtra("firstActivation", true));

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();

        }
    }


    public static class MainFragment extends Fragment {
        /**
         * Not stored in the fragment's saved state; the activity sets it on every creation and
         * ActivationDelegate reads it when activation succeeds.
         */
        private boolean firstActivation;

        /**
         * The empty public constructor lets the fragment manager re-create the fragment on
         * recreation.
         */
        public MainFragment() {
        }

        @Override
        public View onCreateView( final LayoutInflater inflater, final ViewGroup container,
                                  Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_activation, container, false);

            Button activateButton = (Button) rootView.findViewById(R.id.activate);

            final EditText codeEdit = (EditText) rootView.findViewById(R.id.activationcode);

            Button requestButton = (Button) rootView.findViewById(R.id.requestCode);

            // The editor listener acts only on IME_ACTION_DONE, so this value and its check there
            // must change together.
            codeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            codeEdit.setOnEditorActionListener(new ActivationEditorActionListener(this, codeEdit));

            activateButton.setOnClickListener(new ActivateClickListener(this, codeEdit));

            requestButton.setOnClickListener(new RequestCodeClickListener(this));

            // Runs after the listeners are attached, so a hidden request button still has its
            // listener but cannot be tapped.
            handleBranding(rootView);

            return rootView;
        }



        public boolean isFirstActivation() {
            return firstActivation;
        }

        public void setFirstActivation(boolean firstActivation) {
            this.firstActivation = firstActivation;
        }

        /**
         * The request button and its text are hidden together when the theme turns off personal
         * email requests.
         */
        private void handleBranding(View rootView) {
            TextView activationText = (TextView) rootView.findViewById(R.id.activationText);

            activationText.setText(ThemeService.getInstance().getActivationText());

            if (!ThemeService.getInstance().showPersonalEmailRequest()) {
                rootView.findViewById(R.id.requestCode).setVisibility(View.GONE);
                rootView.findViewById(R.id.requestText).setVisibility(View.GONE);
            }

            if (!ThemeService.getInstance().showBrandingFooter()) {
                rootView.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
            }
        }

        /**
         * The code is sent exactly as typed, with no trimming or empty check here; any rejection
         * arrives through ActivationDelegate.serviceFailed.
         */
        final void requestActivation(EditText codeEdit) {
            UserService userService = new UserService(getActivity());

            // Shown before the call starts and dismissed only by the delegate, on success or
            // failure.
            Dialogs.Progress progress = new Dialogs.Progress()
                    .setProgressTitle("Activation");

            progress.show(getFragmentManager(), "ACTIVATION_PROGRESS");

            // The delegate must be set before activateUser so the result callbacks reach it.
            userService.setServiceDelegate(new ActivationDelegate(this, progress));

            userService.activateUser(codeEdit.getText().toString());
        }

        final void requestActivationCode() {
            UserService userService = new UserService(getActivity());

            Dialogs.Progress progress = new Dialogs.Progress()
                    .setProgressTitle("Requesting Activation Code");

            progress.show(getFragmentManager(), "ACTIVATION_CODE_PROGRESS");

            // The service is handed to the delegate too, so the success message can read the
            // current user's email from it.
            userService.setServiceDelegate(new RequestCodeDelegate(this, progress, userService));

            userService.requestActivationCode();
        }
    }
}
