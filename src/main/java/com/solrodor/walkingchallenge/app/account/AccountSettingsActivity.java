/*
 * Shows one account form that serves two flows: registering a new user (a blank, editable form
 * with a register button) and viewing or editing the stored user (locked until the action-bar item
 * is tapped, plus tracker, attendance, version and step-upload details). The activity reads the
 * mode flags from intent extras and hands them to its MainFragment. The fragment's onAttach calls
 * back so the activity holds the reference its menu handler uses. On each onStart the fragment
 * applies the mode's visibility, hides theme-configured attributes and fills the fields from
 * UserService. Saving goes through saveUser, which validates the form, copies it into a User,
 * shows a progress dialog and reports back through a SaveCallback once the UserService delegate
 * fires.
 */
package com.solrodor.walkingchallenge.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceManager;
import com.solrodor.helpers.CountryHelper;
import com.solrodor.helpers.Dialogs;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Device;
import com.solrodor.model.Event;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserAttribute;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.PairActivity;
import com.solrodor.walkingchallenge.app.R;

/**
 * Activity for account settings, used both for editing the current user
 * and for registering a new one.
 */
public class AccountSettingsActivity extends BluetoothActivity {
    /**
     * Shared by the activity and the nested fragment, so log lines from both appear under the same
     * tag.
     */
    protected static String TAG = AccountSettingsActivity.class.getSimpleName();

    boolean isRegistration; // Are we executing account settings via new account registration
    boolean isLaunchScreen; // Are we executing account settings via Activity Launcher?
    /**
     * Set either when the fragment is first added in onCreate or, after recreation, by
     * onMainFragmentAttach; onOptionsItemSelected dereferences it, so one of those must have run
     * before the menu is used.
     */
    MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the window opens; the fragment also calls
        // hideKeyboard after building and starting its view.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_account_settings);

        // A missing extra reads as false, so an intent without it opens the edit flow for the
        // stored user.
        isRegistration = this.getIntent().getBooleanExtra("IsRegistration", false);
        Log.v(TAG, "starting activity, isRegistration = "+ isRegistration);
        if (isRegistration) {
            setTitle("Register");
            UserService userService = new UserService(this);
            // This runs before the fragment is added, so by the time the fragment's onStart calls
            // loadUser the deletion has already happened and the form starts blank. A recreated
            // screen keeps a user that has registered meanwhile.
            if (savedInstanceState == null) userService.deleteAll();
        }

        // Decides, in the fragment's onStart, whether the branding view and the already-registered
        // button stay visible.
        isLaunchScreen = this.getIntent().getBooleanExtra("IsLaunchScreen", false);

        // A new fragment is built only on a fresh start; after recreation the fragment manager
        // restores the existing one, which then reaches onMainFragmentAttach. The flags are set
        // before the commit, so they are in place by the fragment's onStart.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            mainFragment.registrationMode = isRegistration;
            mainFragment.launchMode = isLaunchScreen;
            getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
        }
    }

    /**
     * callback invoked from MainFragment.onAttach
     * @param fragment
     */
    protected void onMainFragmentAttach(MainFragment fragment) {
        // Re-links the activity to a restored fragment and copies the activity's registration flag
        // onto it; launchMode keeps whatever the fragment restored from its own saved state.
        mainFragment = fragment;
        mainFragment.registrationMode = isRegistration;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (!isRegistration) {
            // The registration flow gets no menu, so the register button is its only way to
            // submit.
            getMenuInflater().inflate(R.menu.menu_account_settings, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // One item toggles between modes: the first tap unlocks the fields and relabels it "Save";
        // the next tap saves. The label returns to "Edit" and the fields lock only in the success
        // callback, so after a failure the form stays editable for correction.
        if (id == R.id.action_edit) {
            Log.v(TAG, "edit/save button clicked");

            if (mainFragment.isEditMode()) {
                mainFragment.saveUser(new SaveCallback() {
                    @Override
                    public void success() {
                        item.setTitle("Edit");
                        mainFragment.setEditMode(false);
                        Log.v(TAG,"Save is successful");
                    }

                    @Override
                    public void failure(String errorMessage) {
                        Log.e(TAG, "Save failed");
                        // A null message shows no dialog; validation failures in saveUser always
                        // pass a message, while service failures pass whatever reason the service
                        // reports.
                        if (errorMessage != null) {
                            new Dialogs.ErrorDialog().setErrorMessage("Save Error", errorMessage, false)
                                    .show(getSupportFragmentManager(), "SAVE_ERROR");
                        }
                    }
                });
            } else {
                mainFragment.setEditMode(true);
                item.setTitle("Save");
            }

            return true;
        } else {
            // Any other id is logged and then handed to the superclass handler below.
            Log.wtf(TAG, "Unrecognized menu item should not be encountered");
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Result channel for saveUser: failure is called directly when validation fails; otherwise
     * success or failure arrives through the UserService delegate after the request finishes.
     */
    interface SaveCallback {
        void success();
        void failure(String reason);
    }

    /**
     * Fragment class for the user interface
     */
    public static class MainFragment extends Fragment {

        private View branding;
        private EditText email;
        private EditText firstname;
        private EditText lastname;
        private EditText companyname;
        private EditText jobtitle;
        private Spinner groupSpinner;
        private EditText nickname;
        private EditText password;
        private EditText confirmpassword;
        private View country;
        ImageView countryflag;
        Button countryname;
        private Button terms;
        private Button policy;
        private Button unpair;
        private TextView attending; // displays active attendance subscription's event title
        private Button attend; // button to subscribe to a new event
        private Button register; // button to submit a new user account
        private Button alreadyRegistered;
        private TextView version;
        private TextView tracker;
        private TextView stepsuploaded;
        private RadioGroup metric;

        private RadioButton miles;
        private RadioButton kilometers;
        private View separator;
        private View separator2;
        private View separator3;
        private View separator4;

        private boolean registrationMode = false;  // Are we executing account settings via new account registration?
                                                    // if so, no previous user; we are starting with a blank new user form.
        private boolean launchMode = false; // Are we executing account settings via Activity Launcher screen
                                            // if so, a 'launch screen' header, related buttons and formatting applies

        private boolean editMode = false; // can form fields be edited  - disabled by default

        public boolean isEditMode() {
            return editMode;
        }

        /**
         * Email is not in this list, so its enabled state comes only from setRegistrationMode and
         * an existing account cannot change its email here. The spinner, the radio group and its
         * two buttons are toggled together with the text fields.
         */
        public void setEditMode(boolean editable) {
            editMode = editable;
            for (View v : new View[]{   firstname,
                                        lastname,
                                        companyname,
                                        jobtitle,
                                        nickname,
                                        password,
                                        groupSpinner,
                                        confirmpassword,
                                        countryname,
                                        metric,
                                        miles,
                                        kilometers}) {
                v.setEnabled(editMode);
            }
        }

        public boolean isRegistrationMode() {
            return registrationMode;
        }

        /**
         * Touches the bound views, so it can run only after connectFields; onStart calls it each
         * time the fragment starts. Its closing setEditMode call means the edit flow always starts
         * locked and the registration flow always starts editable.
         */
        public void setRegistrationMode(boolean registrationMode) {
            this.registrationMode = registrationMode;

            email.setEnabled(registrationMode); // email can only be entered when registering
            int hideEditOnly = registrationMode ? View.GONE : View.VISIBLE;  // hidden during registration

            metric.setVisibility(hideEditOnly);
            version.setVisibility(hideEditOnly);
            tracker.setVisibility(hideEditOnly);
            unpair.setVisibility(hideEditOnly);
            attending.setVisibility(hideEditOnly);
            attend.setVisibility(hideEditOnly);
            stepsuploaded.setVisibility(hideEditOnly);
            separator.setVisibility(hideEditOnly);
            separator2.setVisibility(hideEditOnly);
            separator3.setVisibility(hideEditOnly);
            separator4.setVisibility(hideEditOnly);

            int hideRegisterOnly = registrationMode ? View.VISIBLE : View.GONE; // visible only in register mode
            register.setVisibility(hideRegisterOnly);
            setEditMode(registrationMode); // fields are editable while registering
        }

        public BluetoothActivity getBluetoothActivity() {
            return (BluetoothActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Views are bound before the listeners below are attached, because the listeners and
            // their callbacks read these fields.
            View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
            connectFields(view);

            // Opens a country picker dialog; a selection updates the shown name and flag and sets
            // countryCode, which saveUser writes as the user's two-letter code.
            countryname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CountryPicker picker = CountryPicker.newInstance("Select Country");

                    // call back method to call when country is selected
                    picker.setListener(new CountryPickerListener() {
                        @Override
                        public void onSelectCountry(String name, String code) {
                            countryname.setText(name);
                            int resourceId = CountryHelper.getFlagImageId(getActivity(), code);
                            countryflag.setImageResource(resourceId);

                            // Kept apart from the shown name because saveUser stores the code and
                            // the name in separate attributes.
                            countryCode = code;

                            // close picker dialog
                            picker.dismiss();
                        }
                    });

                    // Show Dialog
                    picker.show(getActivity().getSupportFragmentManager(), "COUNTRY_PICKER");
                }
            });

            register.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    registerUser();
                }
            });

            // Only reachable in launch mode; onStart hides this button otherwise.
            alreadyRegistered.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(myIntent);
                }
            });

            // The same button unpairs or starts pairing, and updateTracker sets its label to match
            // the branch togglePairing will take.
            unpair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePairing();
                }
            });

            // Both the terms and policy buttons open WebViewActivity, passing a title and the name
            // of the content file to display.
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), WebViewActivity.class);

                    myIntent.putExtra("Title", "Terms Of Use");
                    myIntent.putExtra("ContentFile", "termsofuse.htm");

                    startActivity(myIntent);
                }
            });

            policy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getActivity(), WebViewActivity.class);

                    myIntent.putExtra("Title", "Privacy Policy");
                    myIntent.putExtra("ContentFile", "privacypolicy.htm");

                    startActivity(myIntent);
                }
            });

            attend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attendNewEvent();
                }
            });

            // Sets data source for spinner
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    getActivity(), R.array.groups_array, android.R.layout.simple_spinner_item);
            // Specifies layout to use when list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Applies adapter to the spinner
            groupSpinner.setAdapter(adapter);

            // If no view has focus yet, hideKeyboard finds nothing and does nothing.
            hideKeyboard();

            return view;
        }

        /**
         * countSteps(false) is shown as the total and countSteps(true) as the uploaded count; if
         * either is null the label keeps its previous text. For example, 1200 uploaded of 1500
         * reads "Steps Uploaded: 1200 of 1500".
         */
        private void updateStepsUploaded() {
            // total steps, total uploaded steps
            StepsBlockService stepsService = new StepsBlockService(getActivity());
            Long totalSteps = stepsService.countSteps(false);
            Long uploadedSteps = stepsService.countSteps(true);

            if ((totalSteps != null) && (uploadedSteps != null)) {
                stepsuploaded.setText("Steps Uploaded: " + uploadedSteps + " of " + totalSteps);
            }

        }

        /**
         * Built from fixed literals rather than read from the installed package, so the shown text
         * changes only when these literals change.
         */
        private void updateVersion() {
            StringBuffer sb = new StringBuffer();
            sb.append("Version ");
            sb.append("3.7.0");
            sb.append(" build ");
            sb.append(2017101001);
            version.setText(sb.toString());
        }

        /**
         * getPairedDevice may return null, which selects the "No Tracker Paired" label and the
         * "Pair Tracker" button text.
         */
        private void updateTracker() {
            DeviceService deviceService = new DeviceService(getActivity());
            Device pairedDevice = deviceService.getPairedDevice(); // can be null
            StringBuffer sb = new StringBuffer();
            if (pairedDevice != null) {
                sb.append("Tracker ");
                sb.append(pairedDevice.getName());
                sb.append(" paired");

                tracker.setText(sb.toString());
                unpair.setText("Unpair Tracker");
            } else {
                tracker.setText("No Tracker Paired");
                unpair.setText("Pair Tracker");
            }
        }

        /**
         * Leaves the attending label as it is when there is no user, no active attendance or no
         * event on it.
         */
        private void updateAttendance() {
            UserService userService = new UserService(getActivity());
            User user = userService.getCurrentUser();
            if ((user != null) && (user.getActiveAttendance() != null)) {
                Event activeEvent = user.getActiveAttendance().getEvent();
                if (activeEvent != null) {
                    attending.setText("Currently attending "+ activeEvent.getTitle());
                }
            }
        }

        /**
         * called by onCreateView to link from local fields to layout
         */
        private void connectFields(View view) {
            branding = view.findViewById(R.id.branding);
            email = (EditText) view.findViewById(R.id.email);
            firstname = (EditText) view.findViewById(R.id.firstname);
            lastname = (EditText) view.findViewById(R.id.lastname);
            companyname = (EditText) view.findViewById(R.id.companyname);
            jobtitle = (EditText) view.findViewById(R.id.jobtitle);
            groupSpinner = (Spinner) view.findViewById(R.id.groupSpinner);
            nickname = (EditText) view.findViewById(R.id.nickname);
            password = (EditText) view.findViewById(R.id.password);
            confirmpassword = (EditText) view.findViewById(R.id.confirmpassword);

            // country is the view hideUnusedAttributes hides for the COUNTRY attribute;
            // countryname is the button that edit mode enables and the picker updates.
            country = view.findViewById(R.id.country);
            countryflag = (ImageView) view.findViewById(R.id.countryflag);
            countryname = (Button) view.findViewById(R.id.countryname);

            terms = (Button) view.findViewById(R.id.terms);
            policy = (Button) view.findViewById(R.id.policy);
            unpair = (Button) view.findViewById(R.id.unpair);
            attending = (TextView) view.findViewById(R.id.attending);
            attend = (Button) view.findViewById(R.id.attend);

            register = (Button) view.findViewById(R.id.register);
            alreadyRegistered = (Button) view.findViewById(R.id.alreadyregistered);

            version = (TextView) view.findViewById(R.id.version);
            tracker = (TextView) view.findViewById(R.id.tracker);
            stepsuploaded = (TextView) view.findViewById(R.id.stepsuploaded);

            metric = (RadioGroup) view.findViewById(R.id.metric);
            miles = (RadioButton) view.findViewById(R.id.miles);
            kilometers = (RadioButton) view.findViewById(R.id.kilometers);

            separator = view.findViewById(R.id.separator);
            separator2 = view.findViewById(R.id.separator2);
            separator3 = view.findViewById(R.id.separator3);
            separator4 = view.findViewById(R.id.separator4);
        }

        /**
         * Order matters: mode visibility comes first, then theme-hidden attributes, then the field
         * values. Validation later skips hidden fields, so these visibilities decide what is
         * required. Because this runs on every start, coming back from PairActivity or
         * ActivationActivity refreshes the tracker and attendance labels. It also reloads the
         * stored user, so values typed but not saved are replaced.
         */
        @Override
        public void onStart() {
            super.onStart();

            Log.d(TAG, "onStart");

            setRegistrationMode(this.registrationMode);

            hideUnusedAttributes();

            loadUser();

            // The info panels are GONE in registration, so they are filled only in the edit flow.
            if (!isRegistrationMode()) {
                updateVersion();
                updateTracker();
                updateStepsUploaded();
                updateAttendance();
            }

            hideKeyboard();
            if (!launchMode) {
                alreadyRegistered.setVisibility(View.GONE); // shouldn't be displayed from edit menu
                branding.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (savedInstanceState != null) {
                Log.d(TAG, "onCreate with saved state");
                registrationMode = savedInstanceState.getBoolean("registrationMode");
                launchMode = savedInstanceState.getBoolean("launchMode");
                editMode = savedInstanceState.getBoolean("editMode");
            } else {
                Log.d(TAG, "onCreate new");
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("registrationMode", registrationMode);
            outState.putBoolean("launchMode", launchMode);
            outState.putBoolean("editMode", editMode);
        }

        /**
         * Connect mainFragment instance to activity instance
         * @param activity
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            try {
                Log.d(TAG, "Attaching fragment");
                AccountSettingsActivity parent = (AccountSettingsActivity) activity;
                parent.onMainFragmentAttach(this);
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
            }
        }

        /**
         * On success it opens ActivationActivity with no extras, unlike attendNewEvent, which
         * passes firstActivation as false.
         */
        final void registerUser() {

            SaveCallback callback = new SaveCallback() {
                @Override
                public void success() {
                    // continue to activation
                    Intent intent = new Intent(getActivity(), ActivationActivity.class);
                    startActivity(intent);
                }

                @Override
                public void failure(String errorMessage) {
                    // Uses the fragment's own fragment manager, where the activity's edit path
                    // uses the activity's support manager.
                    if (errorMessage != null) {
                        new Dialogs.ErrorDialog().setErrorMessage("Save Error", errorMessage, false)
                                .show(getFragmentManager(), "SAVE_ERROR");
                    }
                }
            };

            saveUser(callback);

        }

        /**
         * unpair the current system if there is one; otherwise go to pairing UI
         */
        final void togglePairing() {

            DeviceService deviceService = new DeviceService(getActivity());
            Device pairedDevice = deviceService.getPairedDevice();

            // Unpairing clears the device on the current user and sends the update. Only when the
            // service reports success is the active connected device disconnected and cleared in
            // DeviceManager, after which PairActivity opens. With no current user, nothing
            // happens.
            if (pairedDevice != null) {

                UserService userService = new UserService(getActivity());
                User currentUser = userService.getCurrentUser();

                if (currentUser != null) {
                    // Both the device reference and its id are cleared, so the update carries no
                    // paired device.
                    currentUser.setPairedDevice(null);
                    currentUser.setPairedDeviceId(0);

                    // The delegate is set before updateCurrentUser because the result is reported
                    // only through it.
                    userService.setServiceDelegate(new ServiceDelegate() {
                        @Override
                        public void serviceProgress(AbstractService service, int progress) {}

                        @Override
                        public void serviceFinished(AbstractService service) {
                            ConnectedDevice activeDevice = DeviceManager.getInstance(getBluetoothActivity()).getActive();
                            if (activeDevice != null) {
                                activeDevice.disconnect();
                                DeviceManager.getInstance(getBluetoothActivity()).setActive(null);
                            }
                            startActivity(new Intent(getActivity(),PairActivity.class));
                        }

                        @Override
                        public void serviceFailed(AbstractService service, String reason) {
                            new Dialogs.ErrorDialog().setErrorMessage("Unpair Error", reason, false)
                                    .show(getFragmentManager(), "UNPAIR_ERROR");
                        }
                    });
                    userService.updateCurrentUser(currentUser);
                }
            } else {
                Intent myIntent = new Intent(getActivity(),PairActivity.class);
                startActivity(myIntent);
            }
        }

        /**
         * opens ActivationActivity to attend a new event
         */
        final void attendNewEvent() {
            Intent myintent = new Intent(getActivity(), ActivationActivity.class);
            myintent.putExtra("firstActivation", false);
            startActivity(myintent);
        }

        /**
         * With no stored user the fields keep their current contents. A group not found in the
         * spinner list leaves the selection unchanged, and isMetric true checks kilometers,
         * otherwise miles.
         */
        private void loadUser() {
            UserService userService = new UserService(getActivity());
            User user = userService.getCurrentUser();

            if (user != null) {
                email.setText(user.getEmail());
                firstname.setText(user.getFirstName());
                lastname.setText(user.getLastName());
                companyname.setText(user.getCompanyName());
                jobtitle.setText(user.getJobTitle());

                if (user.getGroup() != null) {
                    selectSpinnerItemByValue(groupSpinner, user.getGroup());
                } else {
                    groupSpinner.setSelection(0); // no group
                }

                nickname.setText(user.getNickName());

                countryname.setText(user.getCountry());

                int metricResource = user.isMetric() ? R.id.kilometers : R.id.miles;
                metric.check(metricResource);

                int resourceId = CountryHelper.getFlagImageId(getActivity(), user.getCountryCode2());
                countryflag.setImageResource(resourceId);

                // Copies the stored code so that saving without using the picker writes back the
                // same code.
                countryCode = user.getCountryCode2();
            }
        }

        /**
         * Default used by saveUser when neither loadUser nor the picker has set a code, for
         * example a registration where no country was picked.
         */
        String countryCode = "US";

        // selects the spinner item whose text matches the given value
        private static void selectSpinnerItemByValue(Spinner spinner, String value) {
            ArrayAdapter adapter = (ArrayAdapter) spinner.getAdapter();
            for (int position = 0; position < adapter.getCount(); position++) {
                if (adapter.getItem(position).toString().equals(value)) {
                    spinner.setSelection(position);
                    return;
                }
            }
        }

        /**
         *
         * @param callback callback for success and failure
         */
        private void saveUser(final SaveCallback callback) {
            hideKeyboard();

            // The generic message goes to the dialog, while the field-level error text is already
            // set by validateFields.
            if (!validateFields()) {
                Log.v(TAG,"Validation failed");
                callback.failure("Please complete required fields");
                return;
            }

            UserService userService = new UserService(getActivity());
            User userToUpdate = userService.getCurrentUser();

            // Registration always builds a fresh User rather than editing a stored one.
            if (isRegistrationMode()) {
                userToUpdate = new User();
            }

            // Null is possible only in the edit flow with no stored user; then neither callback
            // runs and no dialog is shown.
            if (userToUpdate != null) {

                // Email and the theme's welcome event are written only on registration, since the
                // email field is locked when editing.
                if (isRegistrationMode()) {
                    userToUpdate.setEmail(email.getText().toString());
                    userToUpdate.setWelcomeEvent(ThemeService.getInstance().getWelcomeEvent());
                }
                userToUpdate.setFirstName(firstname.getText().toString());
                userToUpdate.setLastName(lastname.getText().toString());
                userToUpdate.setCompanyName(companyname.getText().toString());
                userToUpdate.setJobTitle(jobtitle.getText().toString());
                // When position 0 is selected the group is not written, so in the edit flow the
                // user keeps any group already set.
                if (groupSpinner.getSelectedItemPosition() != 0) {
                    userToUpdate.setGroup(groupSpinner.getSelectedItem().toString());
                }
                userToUpdate.setNickName(nickname.getText().toString());
                userToUpdate.setCountryCode2(countryCode);
                userToUpdate.setCountry(countryname.getText().toString());

                // Passwords are written only when either field has text, so leaving both blank
                // while editing keeps the existing password; validateFields has already checked
                // that they match and have at least 6 characters.
                if ((password.getText().length() > 0) || (confirmpassword.getText().length() > 0)) {
                    userToUpdate.setPassword(password.getText().toString());
                    userToUpdate.setPasswordConfirmation(confirmpassword.getText().toString());
                }
                // If no radio button is checked the id is not kilometers, so the user is saved as
                // non-metric.
                userToUpdate.setMetric(metric.getCheckedRadioButtonId() == R.id.kilometers);

                // Both delegate branches dismiss this dialog before invoking the callback, so
                // callback dialogs do not appear under it.
                final Dialogs.Progress progress =
                        new Dialogs.Progress().setProgressTitle(isRegistrationMode() ? "Registering User" : "Updating Account Settings");
                progress.show(getFragmentManager(), "REGISTRATION_PROGRESS");

                userService.setServiceDelegate(new ServiceDelegate() {
                    @Override
                    public void serviceProgress(AbstractService service, int progress) {

                    }

                    @Override
                    public void serviceFinished(AbstractService service) {
                        progress.dismiss();
                        callback.success();
                    }

                    @Override
                    public void serviceFailed(AbstractService service, String reason) {
                        progress.dismiss();
                        callback.failure(reason);
                    }
                });

                // Registration creates the account through registerUser; the edit flow sends the
                // changes through updateCurrentUser.
                if (isRegistrationMode()) {
                    userService.registerUser(userToUpdate);
                } else {
                    userService.updateCurrentUser(userToUpdate);
                }
            } else {
                Log.v(TAG,"currentUser should not be null");
            }
        }

        private void hideKeyboard() {
            // Uses the focused view's window token; when nothing has focus the keyboard is left
            // alone.
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * Checks run in order and stop at the first failure, so only that field shows an error.
         * Required-field checks skip hidden views, and password fields are required only when
         * registering.
         */
        private boolean validateFields() {
            if (!validateNotEmpty(email)) { return false; }
            if (!validateNotEmpty(firstname)) { return false; }
            if (!validateNotEmpty(lastname)) { return false; }
            if (!validateNotEmpty(companyname)) { return false; }
            if (!validateNotEmpty(nickname)) { return false; }
            if (isRegistrationMode()) {
                if (!validateNotEmpty(password)) { return false; }
                if (!validateNotEmpty(confirmpassword)) { return false; }
            }
            // This rejection sets no error text on the spinner; the user sees only saveUser's
            // generic message.
            if (groupSpinner.getVisibility() == View.VISIBLE) {
                if (groupSpinner.getSelectedItemPosition() == 0) {
                    return false; // fails validation
                }
            }

            // Runs in both flows, so in the edit flow a stored email that does not match the
            // pattern blocks every save.
            if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
                email.setError("Invalid email address format");
                return false;
            } else {
                email.setError(null);
            }

            // Mismatch is checked before length. For example, "abc12" typed in both fields passes
            // the match check but fails the length check, since 5 is less than 6.
            if ((password.getText().length() > 0) || (confirmpassword.getText().length() > 0)) {
                String strpassword = password.getText().toString();
                if (!strpassword.equals(confirmpassword.getText().toString())) {
                    confirmpassword.setError("Your passwords must match");
                    return false;
                } else {
                    confirmpassword.setError(null);
                }

                int pwminlength = 6;
                if (strpassword.length() < pwminlength) {
                    password.setError("Your password must be at least " + pwminlength + " characters in length");
                    return false;
                } else {
                    password.setError(null);
                }
            }

            return true;
        }

        /**
         * Hidden fields count as filled. The error text is built from the field's hint, so a hint
         * of "Nickname" gives "Nickname is required".
         */
        private boolean validateNotEmpty(EditText editText) {
            if (editText.getVisibility() != View.VISIBLE) {
                return true; // no worries
            } else {
                if (editText.getText().length() == 0) {
                    editText.setError(editText.getHint() + " is required");
                    return false;
                } else {
                    editText.setError(null);
                    return true;
                }
            }
        }


        /**
         * Maps the theme's user attributes to their views; any attribute not listed here maps to
         * null.
         */
        private View getViewForAttribute(UserAttribute attribute) {
            switch (attribute) {
                case FIRST_NAME: return firstname;
                case LAST_NAME: return lastname;
                case JOB_TITLE: return jobtitle;
                case COMPANY_NAME: return companyname;
                case GROUP: return groupSpinner;
                case COUNTRY: return country;
                default: return null;
            }
        }

        /**
         * Views hidden here also drop out of validation, because validateNotEmpty and the group
         * check test visibility.
         */
        private void hideUnusedAttributes() {
            ThemeService themeService = ThemeService.getInstance();

            for (UserAttribute attribute : themeService.getHiddenUserAttributes()) {
                View view = getViewForAttribute(attribute);
                view.setVisibility(View.GONE);
            }
        }
    }
}
