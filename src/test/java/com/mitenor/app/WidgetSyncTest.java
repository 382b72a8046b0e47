/*
 * Runs the widget sync flow inside a Robolectric MainActivity against a stub server. The Widget
 * plugin's activate and deactivate calls go through Web, and the work they enqueue is watched
 * through WorkManager. Each test sets the stub server's widget token to t-1 and its data to
 * PAYLOAD, so a successful sync with that token should cache exactly that string. syncWithToken
 * stores a token and then starts the immediate sync, and finished waits for the outcome of that
 * sync.
 */
package com.mitenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import java.util.List;

import mockwebserver3.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import host.AppHost;
import host.StubServer;

public class WidgetSyncTest extends AppHost {
    private static final String PAYLOAD = "{\"timezone\":\"UTC\",\"events\":[]}";
    private Bridge bridge;
    private Context context;

    @Before
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
        context = activity.getApplicationContext();
        StubServer.widgetToken = "t-1";
        StubServer.widgetData = PAYLOAD;
    }

    /**
     * Uses a one-element array because the lambda can capture only effectively final locals but
     * must hand back the last WorkInfo it read. The first entry of the unique work stands for its
     * state.
     */
    private WorkInfo.State finished(String name) {
        WorkInfo[] info = new WorkInfo[1];
        Web.until(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
                info[0] = infos.isEmpty() ? null : infos.get(0);
                // A retry puts work back in ENQUEUED with a nonzero run count, so the wait ends
                // either on a finished state or on a retry. ENQUEUED before any attempt keeps the
                // wait going.
                return info[0] != null && (info[0].getState().isFinished() || info[0].getRunAttemptCount() > 0
                        && info[0].getState() == WorkInfo.State.ENQUEUED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return info[0].getState();
    }

    private WorkInfo.State syncWithToken(String token) {
        EncryptedPrefs.put(context, EncryptedPrefsKeys.TOKEN, token);
        WidgetSyncManager.syncNow(context);
        return finished(WidgetSyncWorker.WORK_NAME + "_now");
    }

    @Test
    public void activateStoresTheTokenSchedulesAndSyncsNow() throws Exception {
        assertNull(Web.await(bridge, "Widget", "activate", Web.args("token", "t-1")).error);
        assertEquals("t-1", EncryptedPrefs.get(context, EncryptedPrefsKeys.TOKEN));
        assertEquals(WorkInfo.State.SUCCEEDED, finished(WidgetSyncWorker.WORK_NAME + "_now"));
        assertTrue(StubServer.requests.stream().anyMatch(request -> request.getUrl().encodedPath().equals("/api/widget/data")
                && "Bearer t-1".equals(request.getHeaders().get("Authorization"))));
        assertEquals(PAYLOAD, WidgetCache.read(context));
        // After the immediate sync succeeds, the work under the plain WORK_NAME is still waiting
        // to run.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork(WidgetSyncWorker.WORK_NAME).get().get(0).getState());

        Web.await(bridge, "Widget", "deactivate", new JSObject());
        assertNull(EncryptedPrefs.get(context, EncryptedPrefsKeys.TOKEN));
        assertNull(WidgetCache.read(context));
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(WidgetSyncWorker.WORK_NAME)
                .get().get(0).getState() == WorkInfo.State.CANCELLED);
    }

    @Test
    public void rejectedTokenIsDroppedWithTheCache() {
        WidgetCache.write(context, PAYLOAD);
        assertEquals(WorkInfo.State.FAILED, syncWithToken("t-old"));
        assertNull(EncryptedPrefs.get(context, EncryptedPrefsKeys.TOKEN));
        assertNull(WidgetCache.read(context));
    }

    @Test
    public void serverErrorsRetryAndNoTokenFails() {
        StubServer.responses.put("/api/widget/data", new MockResponse.Builder().code(500).build());
        // A 500 response keeps the token and leaves the work enqueued for a retry. A rejected
        // token, by contrast, fails the work and drops the token.
        assertEquals(WorkInfo.State.ENQUEUED, syncWithToken("t-1"));
        assertEquals("t-1", EncryptedPrefs.get(context, EncryptedPrefsKeys.TOKEN));
        // Cancels the pending retry first, then removes the token before a fresh immediate sync
        // starts.
        WorkManager.getInstance(context).cancelAllWork();
        EncryptedPrefs.remove(context, EncryptedPrefsKeys.TOKEN);
        WidgetSyncManager.syncNow(context);
        assertEquals(WorkInfo.State.FAILED, finished(WidgetSyncWorker.WORK_NAME + "_now"));
    }
}
