/*
 * Keeps the locally stored user in step with the server through the REST client's user endpoints.
 * Update, register, activate and login each send a RestUser.Wrapper and, on server success, write
 * the result into the local database before telling the delegate. Every callback reports to the
 * delegate, when one is set, through serviceFinished or serviceFailed, and a server success
 * followed by a SQLException is reported as a failure with its own message. The local store is
 * read as holding one current user, and login clears every user row before storing the new one. A
 * login count kept in private shared preferences is raised by login and read by getNumLogins.
 */
package com.solrodor.services.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solrodor.model.HekaModel;
import com.solrodor.model.User;
import com.solrodor.model.rest.RestUser;
import com.solrodor.services.AbstractService;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserService extends AbstractService {
    private final static String TAG = UserService.class.getSimpleName();

    /**
     * File name and key of the login counter; recordLogin and getNumLogins both build their
     * preferences from these, so changing either resets the count to 0.
     */
    public final static String LOGIN_COUNTER = "loginCounter";
    public final static String LOGIN_COUNTER_KEY = "counter";

    public UserService(Context context) {
        super(context);
    }

    /**
     * Takes the first row of queryForAll, so with several users stored the result depends on query
     * order. Callers get null both when the table is empty and when the query throws; only the log
     * line differs.
     */
    public User getCurrentUser() {
        try {
            List<User> list = getModel().getUserDao().queryForAll();
            if(list.size() > 0) {
                return list.get(0);
            }
            Log.e(TAG, "No current user in the local DB");
            return null;
        } catch(SQLException e) {
            Log.e(TAG, "No current user can be queried", e);
            return null;
        }
    }

    /**
     * A DeleteBuilder with no where clause removes every user row. Failure is returned as false
     * rather than thrown.
     */
    public boolean deleteAll() {
        HekaModel m = getModel();
        DeleteBuilder<User, Integer> deleteBuilder = m.getUserDao().deleteBuilder();
        try {
            m.getUserDao().delete(deleteBuilder.prepare());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "User delete all error", e);
            return false;
        }
    }

    /**
     * The server request is keyed by the user's id as a string, and the local row changes only
     * after the server accepts it, so a failed request leaves the local user as it was.
     */
    public void updateCurrentUser(final User currentUser) {
        getRest().getRestUser().update(String.valueOf(currentUser.getId()),
                                       new RestUser.Wrapper(currentUser),
                                       new Callback<RestUser.Wrapper>(){

                                            @Override
                                            public void success(RestUser.Wrapper wrapper, Response response) {
                                                try {
                                                    // Writes the object that was sent, not the wrapper
                                                    // the server returned, so local fields match what
                                                    // the caller set.
                                                    getModel().getUserDao().update(currentUser);
                                                    if(delegate != null) {
                                                        delegate.serviceFinished(UserService.this);
                                                    }
                                                } catch(SQLException e) {
                                                    Log.e(TAG, "User not updated in local DB", e);
                                                    if(delegate != null) {
                                                        delegate.serviceFailed(UserService.this, "User update succeeded on server, but failed to update locally");
                                                    }
                                                }
                                            }


                                            @Override
                                            public void failure(RetrofitError error) {
                                                Log.e(TAG, "User not updated", error);
                                                if(delegate != null) {
                                                    // Update, registration and login pass 422 to
                                                    // getErrorMessage; activation and code requests pass
                                                    // 404.
                                                    delegate.serviceFailed(UserService.this, getErrorMessage(422, error));
                                                }

                                            }
                                        }

                                        );
    }

    /**
     * The user passed in is only sent; the local row is created from the server's reply.
     */
    public void registerUser(User user) {
        getRest().getRestUser().create(new RestUser.Wrapper(user), new Callback<RestUser.Wrapper>() {
            @Override
            public void success(RestUser.Wrapper wrapper, Response response) {
                try {
                    // Stores wrapper.user, the server's copy, so anything the server filled in
                    // reaches the local database.
                    getModel().getUserDao().create(wrapper.user);
                    if(delegate != null) {
                        delegate.serviceFinished(UserService.this);
                    }
                } catch(SQLException e) {
                    Log.e(TAG, "User not updated in local DB", e);
                    if(delegate != null) {
                        delegate.serviceFailed(UserService.this, "User registration succeeded on server, but failed to update locally");
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "User registration failed", error);
                if(delegate != null) {
                    delegate.serviceFailed(UserService.this, getErrorMessage(422, error));
                }
            }
        });
    }

    /**
     * Sends a User holding only the activation code. On success the active attendance from the
     * reply is stored and attached to the current local user.
     */
    public void activateUser(String activationCode) {
        RestUser restUser = getRest().getRestUser();
        User u = new User();
        u.setActivationCode(activationCode);
        restUser.activate(new RestUser.Wrapper(u), new Callback<RestUser.Wrapper>() {
            @Override
            public void success(RestUser.Wrapper wrapper, Response response) {
                try {
                    // The event is stored before the attendance, and the attendance before the
                    // user update, so each row exists before a later row points at it.
                    getModel().getEventDao().createOrUpdate(wrapper.user.getActiveAttendance().getEvent());
                    getModel().getAttendanceDao().createOrUpdate(wrapper.user.getActiveAttendance());
                    User u = getCurrentUser();
                    // Throwing here sends a missing local user down the same catch as a database
                    // error, so the delegate gets the "failed to update locally" message. The
                    // event and attendance written above stay stored.
                    if (u == null) throw new SQLException("No current user in the local DB");
                    u.setActiveAttendance(wrapper.user.getActiveAttendance());
                    getModel().getUserDao().update(u);
                    if(delegate != null) {
                        delegate.serviceFinished(UserService.this);
                    }
                } catch(SQLException e) {
                    Log.e(TAG, "User not updated in local DB", e);
                    if(delegate != null) {
                        delegate.serviceFailed(UserService.this, "User activation succeeded on server, but failed to update locally");
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "User activation failed", error);
                if(delegate != null) {
                    delegate.serviceFailed(UserService.this, getErrorMessage(404, error));
                }

            }
        });
    }

    /**
     * Sends an empty User and expects a raw Response; nothing is stored locally on success.
     */
    public void requestActivationCode() {
        RestUser restUser = getRest().getRestUser();
        User u = new User();
        restUser.requestPersonalActivationCode(new RestUser.Wrapper(u), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                if(delegate != null) {
                    delegate.serviceFinished(UserService.this);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "Request activation code failed", error);
                if(delegate != null) {
                    delegate.serviceFailed(UserService.this, getErrorMessage(404, error));
                }
            }
        });
    }

    /**
     * An unset counter reads as 0, so the first call stores 1. commit() writes synchronously.
     */
    public void recordLogin() {
        SharedPreferences preferences = getContext().getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE);
        SharedPreferences.Editor e = preferences.edit();
        int loginCounter = preferences.getInt(LOGIN_COUNTER_KEY, 0);
        e.putInt(LOGIN_COUNTER_KEY, loginCounter + 1);
        e.commit();
    }


    /**
     * Returns 0 until recordLogin has run once. The count lives in preferences, not the database,
     * so deleteAll leaves it unchanged. MainActivity uses a count above 0 to open the login screen
     * instead of registration.
     */
    public int getNumLogins() {
        SharedPreferences preferences = getContext().getSharedPreferences(LOGIN_COUNTER, Context.MODE_PRIVATE);
        return preferences.getInt(LOGIN_COUNTER_KEY, 0);
    }

    /**
     * On success the server's user replaces every local user, with its paired device and its
     * active attendance (and that attendance's event) stored first, so the user row points at
     * them. The login is then counted by recordLogin.
     */
    public void login(String email, String password) {
        RestUser restUser = getRest().getRestUser();
        // A fresh User carries only the email and password to the server.
        User u = new User();
        u.setEmail(email);
        u.setPassword(password);
        restUser.login(new RestUser.Wrapper(u), new Callback<RestUser.Wrapper>() {
            @Override
            public void success(RestUser.Wrapper wrapper, Response response) {
                try {
                    User user = wrapper.user;
                    // Clearing first makes the new user the only row, so getCurrentUser returns
                    // it. The boolean from deleteAll is ignored, so the inserts below run even if
                    // clearing failed.
                    deleteAll();
                    if(user.getPairedDevice() != null) {
                        // Unlike the event and attendance, the device is stored with create, not
                        // createOrUpdate.
                        getModel().getDeviceDao().create(user.getPairedDevice());
                    }
                    if(user.getActiveAttendance() != null) {
                        if(user.getActiveAttendance().getEvent() != null) {
                            // Event before attendance, for the same reason as in activateUser.
                            getModel().getEventDao().createOrUpdate(user.getActiveAttendance().getEvent());
                        }
                        getModel().getAttendanceDao().createOrUpdate(user.getActiveAttendance());
                    }
                    getModel().getUserDao().create(user);
                    // Counted only after the user row is stored, so a login whose local write
                    // throws is not counted.
                    recordLogin();
                    if(delegate != null) {
                        delegate.serviceFinished(UserService.this);
                    }
                } catch(SQLException e) {
                    Log.e(TAG, "User not stored in local DB", e);
                    if(delegate != null) {
                        delegate.serviceFailed(UserService.this, "Login succeeded on server, but failed to update locally");
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "User login failed", error);
                if(delegate != null) {
                    delegate.serviceFailed(UserService.this, getErrorMessage(422, error));
                }
            }
        });
    }
}
