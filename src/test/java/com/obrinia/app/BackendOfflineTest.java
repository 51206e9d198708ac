package com.obrinia.app;

import static com.obrinia.app.AppStart.WORKS;
import static com.obrinia.app.AppStart.boot;
import static com.obrinia.app.AppStart.fire;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The heartbeat and the poll with the backend unreachable: run where cdn.service.example resolves nowhere (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class BackendOfflineTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void heartbeatIsRetried() throws Exception {
        boot(app);
        assertEquals(1, fire(app, WORKS[0]).getRunAttemptCount());
    }

    @Test
    public void pollFallsBackToTheMockPayload() throws Exception {
        boot(app);
        assertEquals(0, fire(app, WORKS[1]).getRunAttemptCount());
        assertEquals(List.of("Pending notif fetch failed, using mock fallback",
                "Pending notification parsed -> title=Bonus Harian, body=Ada bonus menunggumu!, "
                        + "deep_link=https://promo.example/linklogin, channel_id=obrinia_promo"), AppJobsTest.pollLogs());
    }
}
