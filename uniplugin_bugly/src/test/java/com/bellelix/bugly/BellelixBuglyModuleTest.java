/*
 * Robolectric tests that drive the plugin through UniAppHost by feeding it text commands of the
 * form name plus a JSON argument array. They check what the host prints, the state the CrashReport
 * SDK then holds, and the messages it writes to the Android log. Each test except the empty-appId
 * case starts the SDK with INIT before issuing further commands.
 */
package com.bellelix.bugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.bugly.crashreport.CrashReport;
import host.UniAppHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/* The SDK starts once per JVM and ignores later starts, so every test starts it with INIT. */
@RunWith(RobolectricTestRunner.class)
public class BellelixBuglyModuleTest {
    /**
     * A non-empty appId and debug set to true, which the setUserId test needs for its debug-only
     * log line.
     */
    private static final String INIT = "initBugly [\"0123456789\", {\"channel\":\"store\",\"debug\":true}]";
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private UniAppHost host;

    @Before
    public void setUp() {
        // A new host per test writes into buf with autoflush on, so run can read the output as
        // soon as the command returns.
        host = new UniAppHost(new PrintStream(buf, true));
    }

    private String run(String line) {
        buf.reset();
        host.run(line);
        // Clears buf first so only this command's output is seen, then drops a leading line
        // starting with "> " and trims; for example "> x\ncallback {\"ok\":true}\n" becomes
        // "callback {\"ok\":true}".
        return buf.toString().replaceFirst("^> .*\n", "").trim();
    }

    private List<String> logs(String tag) {
        // Keeps only the message text of each entry ShadowLog recorded under the tag.
        return ShadowLog.getLogsForTag(tag).stream().map(it -> it.msg).collect(Collectors.toList());
    }

    @Test
    public void initBuglyWithEmptyAppId() {
        assertEquals("callback {\"ok\":false,\"error\":\"appId empty\"}", run("initBugly [\"\", {\"channel\":\"store\"}]"));
    }

    @Test
    public void initBuglyReadsTheChannel() {
        assertEquals("callback {\"ok\":true}", run(INIT));
        assertEquals("store", CrashReport.getAppChannel());
    }

    @Test
    public void setUserIdInDebugMode() {
        run(INIT);
        run("setUserId [\"u-1\"]");
        assertEquals("u-1", CrashReport.getUserId());
        assertTrue(logs("CrashReportInfo").contains("[user] set userId : u-1")); // logged in debug mode only
    }

    @Test
    public void putUserData() {
        run(INIT);
        run("putUserData [\"k\", \"v\"]");
        assertEquals("v", CrashReport.getUserData(host.app, "k"));
    }

    @Test
    public void postException() throws InterruptedException {
        run(INIT);
        run("postException [4, \"TypeError\", \"msg\", \"stack\", {\"a\":1,\"b\":null}]");
        // The report line may appear only later, so this polls up to 100 times at 100 ms, about
        // ten seconds, before the final assert.
        for (int i = 0; i < 100 && !logs("CrashReport").contains("TypeError\nmsg\nstack"); i++) Thread.sleep(100);
        assertTrue(logs("CrashReport").contains("TypeError\nmsg\nstack"));
    }

    @Test
    public void setUserSceneTag() {
        run(INIT);
        run("setUserSceneTag [7]");
        assertEquals(7, CrashReport.getUserSceneTagId(host.app));
    }

    @Test
    public void testNativeCrashMeetsNoNativeLibrary() {
        run(INIT);
        // An empty result means the command printed nothing beyond the stripped first line.
        assertEquals("", run("testNativeCrash []"));
        assertTrue(logs("CrashReport").contains("[Native] Bugly SO file has not been load."));
    }

    @Test
    public void callsAfterAFailedInitDoNothing() {
        run(INIT);
        // Fails because debug is an object where a Boolean is expected; the calls that follow must
        // then have no effect.
        assertEquals("callback {\"ok\":false,\"error\":\"Can not cast 'class com.alibaba.fastjson.JSONObject' to Boolean\"}",
            run("initBugly [\"0123456789\", {\"debug\":{}}]"));
        run("setUserId [\"u-2\"]");
        run("putUserData [\"k2\", \"v\"]");
        run("setUserSceneTag [9]");
        // Checks only that the new values were not applied, not which values remain from earlier
        // starts in the same JVM.
        assertNotEquals("u-2", CrashReport.getUserId());
        assertNull(CrashReport.getUserData(host.app, "k2"));
        assertNotEquals(9, CrashReport.getUserSceneTagId(host.app));
    }
}
