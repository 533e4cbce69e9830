package com.solrodor;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.solrodor.devices.DeviceCentral;
import com.solrodor.devices.DeviceManager;
import com.solrodor.devices.FitbitManager;
import com.solrodor.devices.JawboneManager;
import com.solrodor.devices.PhoneStepTracker;
import com.solrodor.model.ModelManager;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.user.UserService;
import com.solrodor.stubserver.StubServer;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.BindException;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: the backend stand-in, a fresh process per test, and waiting on callbacks. */
public final class TestSupport {
    private static StubServer server;

    private TestSupport() {
    }

    /** The backend stand-in, started once per run on the port that R.string.rest_endpoint names. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(8080);
            } catch (RuntimeException e) {
                // Another test class loader of this run has it already.
                if (!(e.getCause() instanceof BindException)) {
                    throw e;
                }
            }
        }
        return server;
    }

    /** Forgets the app's process-wide singletons and the session, as a restart of the app does. */
    public static void resetApp() throws Exception {
        for (Class<?> c : new Class<?>[]{ModelManager.class, FitbitManager.class, JawboneManager.class,
                PhoneStepTracker.class, DeviceManager.class, DeviceCentral.class}) {
            Field f = c.getDeclaredField("ourInstance");
            f.setAccessible(true);
            Object fresh = null;
            if (c == DeviceManager.class || c == DeviceCentral.class) {
                Constructor<?> constructor = c.getDeclaredConstructor();
                constructor.setAccessible(true);
                fresh = constructor.newInstance();
            }
            f.set(null, fresh);
        }
        ModelManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).getRest().forgetCookies();
    }

    /** Runs the main looper until done holds; Retrofit answers on its own thread, then posts here. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Title and message of the newest dialog, as "title: message". */
    public static String latestDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null) {
            return null;
        }
        TextView title = (TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        if (title == null) {
            title = (TextView) d.findViewById(android.R.id.title);
        }
        TextView message = (TextView) d.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText()) + ": " + (message == null ? "" : message.getText());
    }

    /** Registers a new user on the stand-in and stores it locally, then activates it with code. */
    public static User signUp(Context context, String code) {
        server();
        User user = new User();
        user.setEmail("u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
        user.setFirstName("Test");
        user.setLastName("Walker");
        user.setNickName(user.getEmail().substring(0, 9));
        user.setCountryCode2("US"); // as the registration screen sends by default
        user.setPassword("secret1");
        user.setPasswordConfirmation("secret1");
        UserService users = new UserService(context);
        run(users, new Runnable() { public void run() { users.registerUser(user); } });
        if (code != null) {
            run(users, new Runnable() { public void run() { users.activateUser(code); } });
        }
        return users.getCurrentUser();
    }

    /** Starts a service call and waits for its delegate; fails with the service's message. */
    public static void run(AbstractService service, Runnable call) {
        final String[] outcome = new String[1];
        service.setServiceDelegate(new ServiceDelegate() {
            public void serviceProgress(AbstractService s, int progress) {
            }

            public void serviceFinished(AbstractService s) {
                outcome[0] = "ok";
            }

            public void serviceFailed(AbstractService s, String message) {
                outcome[0] = "failed: " + message;
            }
        });
        call.run();
        await(() -> outcome[0] != null);
        if (!"ok".equals(outcome[0])) {
            throw new AssertionError(outcome[0]);
        }
    }
}
