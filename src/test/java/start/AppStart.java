/*
 * Boots the hosted application under Robolectric and starts local backend, XMPP, SIP and ad
 * servers. It then registers a user through the user service and polls the main looper until a
 * login outcome and the call stack are both present or 30 seconds pass. Each step is printed with
 * a [start] prefix, and the servers are stopped in finally whatever happens.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.gartabex.android.HostApp;
import com.gartabex.data.User;
import com.gartabex.npi.GartaBexAPI;
import com.gartabex.user.AuthenticationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import standin.backend.BackendServer;
import standin.mopub.MoPubAdServer;
import standin.voip.VoipServer;
import standin.xmpp.VysperServer;

/**
 * The start (README): Robolectric hosts GartaBexApplication as a device would (HostApp does the
 * host's part), the stand-ins of stubs/ play the servers, a user registers and logs in, and the
 * run stops by itself. Not part of the test suite: run it with
 * {@code mvn -q -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The @Config annotation makes the Robolectric application a HostApp, so the cast holds.
        HostApp app = (HostApp) RuntimeEnvironment.getApplication();
        GartaBexAPI api = app.getGartaBexAPI();
        say("GartaBexApplication started: " + api.getClass().getSimpleName() + " built, environment "
                + api.getStorage().getEnvironment());

        BackendServer backend = new BackendServer("gartabex.example");
        backend.start("https://gartabex-api.example");
        VysperServer xmpp = new VysperServer("gartabex.example");
        int xmppPort = xmpp.start(0);
        // xmpp.start returns the port in use, which is published as the gartabex.xmpp_port system
        // property and cleared again in finally.
        System.setProperty("gartabex.xmpp_port", String.valueOf(xmppPort));
        // The SIP server takes its address from the app's UrlHelper rather than from a fixed host.
        VoipServer sip = VoipServer.start(app.getUrlHelper().getWestHemSipServer());
        MoPubAdServer ads = new MoPubAdServer().start(true);
        say("stand-ins up: backend https://gartabex-api.example, XMPP gartabex.example:" + xmppPort
                + ", SIP " + app.getUrlHelper().getWestHemSipServer() + ", MoPub ad server " + MoPubAdServer.HOST);
        try {
            // Filled by the login and failure callbacks with a line to print. A registration
            // success only prints and leaves it null, so the loop keeps waiting for the login.
            AtomicReference<String> outcome = new AtomicReference<>();
            api.getUserService().registerAuthenticationListener(new AuthenticationListener() {
                public void onRegistrationSuccess() {
                    say("registered");
                }

                public void onLoginSuccess(User user, boolean isRegistrationEvent, boolean isRetry) {
                    outcome.set("logged in as user " + user.getUserId());
                }

                public void onRegistrationFailed(int errorCode, int errorSubCode) {
                    outcome.set("registration failed: " + errorCode + "/" + errorSubCode);
                }

                public void onLoginFailed(int errorCode, int errorSubCode) {
                    outcome.set("login failed: " + errorCode + "/" + errorSubCode);
                }

                public void onLoggedOut(User user, int gartaBexErrorSubCodes) {
                }
            });
            say("registering demo@mail.example");
            api.getUserService().registerUser("demo@mail.example", "demo-secret", null, "en_US", "USD",
                    System.currentTimeMillis(), "android", null, false);
            // The loop ends only when an outcome is set and the call stack exists, or at the
            // deadline. A failure outcome alone keeps it waiting the full 30 seconds if the call
            // stack never appears.
            long deadline = System.currentTimeMillis() + 30000;
            while ((outcome.get() == null || app.linphoneCallStackService.getLinphoneCallStack() == null)
                    && System.currentTimeMillis() < deadline) {
                // Each pass runs the tasks queued on the main looper, then sleeps 50 ms before
                // checking again.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            say(outcome.get() == null ? "no answer from the backend" : outcome.get());
            say(app.linphoneCallStackService.getLinphoneCallStack() != null
                    ? "call services up: LinphoneCallStackService bound, call stack handed to the calling service"
                    : "call services not up");
        } finally {
            // The servers are stopped in reverse order of starting and the property is cleared, so
            // nothing outlives the run in the same JVM.
            ads.stop();
            sip.stop();
            xmpp.stop();
            backend.stop();
            System.clearProperty("gartabex.xmpp_port");
            say("stand-ins stopped; done");
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
