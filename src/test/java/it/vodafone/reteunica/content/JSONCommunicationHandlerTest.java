/*
 * Sends the app's JSON requests to the gateway and checks what comes back. One test clears the API
 * token and expects an auth request to be answered with TokenStatus KO, to get a new token from
 * the plain HTTP host, and to be sent again. The other test starts the splash screen while the
 * gateway treats the device as not identified, and expects NumberRequestActivity to be opened with
 * a session id.
 */
package it.vodafone.reteunica.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import it.vodafone.reteunica.Gateway;
import it.vodafone.reteunica.JsonRequestResult;
import it.vodafone.reteunica.activities.NumberRequestActivity;
import it.vodafone.reteunica.activities.Splashscreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Job 2 (token): a request answered TokenStatus KO gets a new token and is sent again. */
@RunWith(RobolectricTestRunner.class)
public class JSONCommunicationHandlerTest {

    @After
    public void resetGateway() {
        // Runs after each test, so gateway settings that one test passes to Gateway.control, such
        // as identified=false, do not carry over into the next test.
        Gateway.control("reset");
    }

    @Test
    public void koTokenIsRenewedFromThePlainHostAndTheRequestResent() {
        Application app = RuntimeEnvironment.getApplication();
        // With the token cleared, the first JSON_AUTH call goes out without a valid token, which
        // makes the renewal path run.
        new JSONCommunicationHandler(app).resetAPIToken();
        // The anonymous callback can only capture effectively final locals, so the answer is
        // written into this array's single slot.
        JSONObject[] answer = new JSONObject[1];
        new JsonAsyncTask(app, JSONCommunicationHandler.JsonRequestType.JSON_AUTH, null, null, new JsonRequestResult() {
            @Override
            public void setJsonResult(JSONObject result) {
                answer[0] = result;
            }

            @Override
            public void tokenError() {
            }
        }).execute();

        Gateway.waitFor(() -> answer[0] != null);
        assertEquals("FALSE", answer[0].optString("JIsCorporateIDResponse"));
        // A new token is random on every run, so only its length of 32 is checked and not its
        // value.
        assertEquals(32, app.getSharedPreferences("Preferences", 0).getString("apiToken", "").length());
        List<String> log = ShadowLog.getLogsForTag("JSONCommunicationHandler").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(log.contains("WRONG TOKEN: {\"TokenStatus\":\"KO\"} INVIO RICHIESTA TOKEN"));
        assertTrue(log.contains("tokenRefreshTry: http://mobile-gateway.example/service/"));
        // The renewal must use the plain HTTP host only and never the HTTPS one.
        assertFalse(log.contains("tokenRefreshTry: https://secure-gateway.example/service/"));
    }

    @Test
    public void sessionIdAnswerOpensNumberRequest() {
        // With identified=false, the gateway's getToken answers with a SessionId instead of a
        // token.
        Gateway.control("identified=false");
        Gateway.grantPermissions();
        new JSONCommunicationHandler(RuntimeEnvironment.getApplication()).resetAPIToken();
        Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();

        // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity on the
        // next line can still take it.
        Gateway.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(NumberRequestActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getStringExtra("sessionId").isEmpty());
    }
}
