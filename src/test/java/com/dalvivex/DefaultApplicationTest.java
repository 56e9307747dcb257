/*
 * Simulates a process start with a signed-up user and checks what the application saves. The
 * installation row is found by this device's installationId and must point to the user, carry the
 * sender id and list the empty channel first. The user row must gain a lastEntry date no earlier
 * than the sign-up, allowing one second of slack.
 */
package com.dalvivex;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DefaultApplicationTest {

    @Test
    public void processStartSavesInstallationAndStampsSignedInUser() throws Exception {
        ParseUser user = Backend.signUp();
        // Taken before onCreate, so lastEntry must come later, apart from clock differences
        // between the test and the server.
        long signedUp = System.currentTimeMillis();

        // A process start with that user signed in.
        RuntimeEnvironment.getApplication().onCreate();

        // installationId identifies this device's row among all installations on the server.
        String installationId = ParseInstallation.getCurrentInstallation().getInstallationId();
        JSONObject where = new JSONObject().put("installationId", installationId);
        // The saves are asynchronous, so the test polls until a single row has both the user
        // pointer and the channels.
        Backend.waitFor(() -> {
            JSONArray rows = Backend.find("_Installation", where);
            return rows.length() == 1 && rows.getJSONObject(0).has("user")
                    && rows.getJSONObject(0).optJSONArray("channels") != null;
        });
        JSONObject installation = Backend.find("_Installation", where).getJSONObject(0);
        assertEquals("YOUR_GCM_SENDER_ID", installation.getString("GCMSenderId"));
        assertEquals(user.getObjectId(), installation.getJSONObject("user").getString("objectId"));
        assertEquals("", installation.getJSONArray("channels").getString(0));

        JSONObject userWhere = new JSONObject().put("objectId", user.getObjectId());
        // lastEntry is stored as a Parse date object, whose "iso" field holds the timestamp.
        Backend.waitFor(() -> Backend.find("_User", userWhere).getJSONObject(0).has("lastEntry"));
        String lastEntry = Backend.find("_User", userWhere).getJSONObject(0).getJSONObject("lastEntry").getString("iso");
        // The 1000 ms slack covers small clock and rounding differences between the test and the
        // server.
        assertTrue(java.time.Instant.parse(lastEntry).toEpochMilli() >= signedUp - 1000);
    }
}
