package com.gartabex.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gartabex.data.User;
import com.gartabex.user.AuthenticationListener;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/** What the app-start tests share: a user signed up on the backend stand-in, and waiting while the main looper runs. */
public final class AppRun {

    private AppRun() {
    }

    /** Waits up to 20 s for the condition while the main looper runs what the app posts to it. */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.call();
    }

    /** Registers the user through the app's user service and waits until it is logged in. */
    public static User signUp(GartaBexApplication app, String email) throws Exception {
        final CountDownLatch loggedIn = new CountDownLatch(1);
        app.getGartaBexAPI().getUserService().registerAuthenticationListener(new AuthenticationListener() {
            public void onRegistrationSuccess() {
            }

            public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
                loggedIn.countDown();
            }

            public void onRegistrationFailed(int errorCode, int errorSubCode) {
            }

            public void onLoginFailed(int errorCode, int errorSubCode) {
            }

            public void onLoggedOut(User user, int gartaBexErrorSubCodes) {
            }
        });
        app.getGartaBexAPI().getUserService().registerUser(email, "secret1", null, "en_US", "USD",
                System.currentTimeMillis(), "android", null, false);
        if (!until(() -> loggedIn.getCount() == 0)) {
            throw new AssertionError("no login for " + email);
        }
        return app.getGartaBexAPI().getUserService().getLoggedInUser();
    }
}
