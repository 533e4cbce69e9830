/*
 * Runs a two-step password reset: the user asks for a reset code by email, then enters the code
 * with a new password and its confirmation. The activity adds the inner fragment only on first
 * creation, and the fragment wires both buttons. Each press builds a new PasswordResetService with
 * its own delegate, which shows an OK dialog on success or an error dialog with the service's
 * message on failure. Field text is read at the moment of the press and passed on as typed.
 */
package com.solrodor.walkingchallenge.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.user.PasswordResetService;

public class ForgotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        // On a restore the fragment manager re-creates the fragment itself; adding another here
        // would stack a second copy over it.
        if(savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    /**
     * Static and public so the framework can re-create it after a restore without an outer
     * activity instance.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * Read inside the click listeners, so each request uses whatever the fields hold when the
         * button is pressed.
         */
        EditText email;
        EditText token;
        EditText password;
        EditText confirmation;
        private Button tokenButton;
        private Button resetButton;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_forgot, container, false);
            email = (EditText) rootView.findViewById(R.id.resetemail);
            tokenButton = (Button) rootView.findViewById(R.id.tokenbutton);
            token = (EditText) rootView.findViewById(R.id.resetcode);
            password = (EditText) rootView.findViewById(R.id.newpassword);
            confirmation = (EditText) rootView.findViewById(R.id.newpasswordconfirmation);
            resetButton = (Button) rootView.findViewById(R.id.resetbutton);
            tokenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new service and delegate per tap, so two quick taps send two requests and
                    // may show two dialogs.
                    PasswordResetService passwordResetService = new PasswordResetService(getActivity());
                    passwordResetService.setServiceDelegate(new ServiceDelegate() {
                        // Progress is ignored; only the finished and failed callbacks change the
                        // screen.
                        @Override
                        public void serviceProgress(AbstractService service, int progress) {

                        }

                        @Override
                        public void serviceFinished(AbstractService service) {
                            // The reply can arrive after the fragment has left its activity.
                            if (getActivity() == null) return;
                            // Dialogs go through the activity's support fragment manager, each
                            // under its own tag, so the four outcomes can be told apart there.
                            new Dialogs.OkDialog().setMessage("Emailed Reset Code", "Check your email inbox for the code").show(getActivity().getSupportFragmentManager(), "TOKEN_RESET");
                        }

                        @Override
                        public void serviceFailed(AbstractService service, String message) {
                            if (getActivity() == null) return;
                            new Dialogs.ErrorDialog().setErrorMessage("Password Reset Code Error", message, false).show(getActivity().getSupportFragmentManager(), "TOKEN_RESET_ERROR");
                        }
                    });
                    passwordResetService.emailResetToken(email.getText().toString());
                }
            });
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PasswordResetService passwordResetService = new PasswordResetService(getActivity());
                    passwordResetService.setServiceDelegate(new ServiceDelegate() {
                        @Override
                        public void serviceProgress(AbstractService service, int progress) {

                        }

                        @Override
                        public void serviceFinished(AbstractService service) {
                            if (getActivity() == null) return;
                            new Dialogs.OkDialog().setMessage("Password Reset", "Your password has been successfully reset").show(getActivity().getSupportFragmentManager(), "PASSWORD_RESET");
                        }

                        @Override
                        public void serviceFailed(AbstractService service, String message) {
                            if (getActivity() == null) return;
                            new Dialogs.ErrorDialog().setErrorMessage("Password Reset Error", message, false).show(getActivity().getSupportFragmentManager(), "PASSWORD_RESET_ERROR");
                        }
                    });
                    // The email from the first step is read again here, so it must still be filled
                    // in. Nothing in this class compares password with confirmation; all four
                    // strings go to resetPassword unchanged.
                    passwordResetService.resetPassword(email.getText().toString(), token.getText().toString(), password.getText().toString(), confirmation.getText().toString());
                }
            });
            return rootView;
        }
    }
}
