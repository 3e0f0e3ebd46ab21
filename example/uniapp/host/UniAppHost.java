/*
 * Example: the uni-app runtime's part for the uni-app version's Bugly plugin
 * (com.bellelix.bugly.BellelixBuglyModule), on Robolectric with its default application. It creates
 * the plugin with a page instance whose context is the application, then takes JS-style calls, one
 * a line:
 *
 *   method [JSON arguments]   a call of one of the plugin's @UniJSMethod methods, as JS makes it
 *   @log TAG...               after each line, prints what was logged under these tags
 *   @bugly KEY...             what the Bugly SDK's own getters answer, once its background work has
 *                             settled (its log quiet for half a second, at most 10 s); for each KEY
 *                             the user data under it
 *   # ...                     a comment
 *
 * Arguments arrive as fastjson values (objects as JSONObject); a callback parameter gets a callback
 * that prints what it receives. It prints each callback value and anything thrown. Start: see the
 * README. Not a test; it holds no class that the plugin itself should hold.
 */
package host;

import android.app.Application;
import android.util.Log;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bellelix.bugly.BellelixBuglyModule;
import com.tencent.bugly.crashreport.CrashReport;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

public class UniAppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final BellelixBuglyModule module = new BellelixBuglyModule();
    private final PrintStream out;
    private final Set<String> logTags = new HashSet<>();
    private int logsShown = 0;

    public UniAppHost(PrintStream out) {
        this.out = out;
        // Robolectric's default application has no version name; an installed app has one (the
        // Bugly SDK sends it with each report).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0";
        module.mUniSDKInstance = new UniModule.UniSDKInstance(app);
    }

    /** Runs one line of the calls input. */
    public void run(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            out.println(line);
            return;
        }
        out.println("> " + text);
        String[] parts = text.split("\\s+", 2);
        try {
            if (text.startsWith("@")) {
                directive(parts[0].substring(1), parts.length > 1 ? Arrays.asList(parts[1].split("\\s+")) : List.of());
            } else {
                call(parts[0], JSON.parseArray(parts.length > 1 ? parts[1] : "[]"));
            }
        } catch (Throwable e) {
            Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
            out.println("thrown " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
        printLogs();
    }

    /** Calls a @UniJSMethod as JS would: each argument converted to its parameter's type. */
    public void call(String name, JSONArray args) throws Exception {
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(name) || !m.isAnnotationPresent(UniJSMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class
                    ? (UniJSCallback) data -> out.println("callback " + JSON.toJSONString(data))
                    : args.getObject(i, types[i]);
            }
            m.invoke(module, values);
            return;
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    private void directive(String name, List<String> args) throws InterruptedException {
        switch (name) {
            case "log":
                logTags.addAll(args);
                break;
            case "bugly":
                long deadline = System.currentTimeMillis() + 10_000;
                for (int seen = -1; ShadowLog.getLogs().size() != seen && System.currentTimeMillis() < deadline; ) {
                    seen = ShadowLog.getLogs().size();
                    Thread.sleep(500);
                }
                StringBuilder text = new StringBuilder("bugly userId=" + JSON.toJSONString(CrashReport.getUserId())
                    + " channel=" + JSON.toJSONString(CrashReport.getAppChannel())
                    + " sceneTag=" + CrashReport.getUserSceneTagId(app));
                for (String key : args) {
                    text.append(" userData[").append(key).append("]=").append(JSON.toJSONString(CrashReport.getUserData(app, key)));
                }
                out.println(text);
                break;
            default:
                throw new IllegalArgumentException("no directive @" + name);
        }
    }

    private void printLogs() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (ShadowLog.LogItem it : logs.subList(Math.min(logsShown, logs.size()), logs.size())) {
            if (!logTags.contains(it.tag)) continue;
            char level = it.type >= 2 && it.type <= 7 ? "??VDIWEA".charAt(it.type) : '?';
            out.println("log " + level + "/" + it.tag + ": " + it.msg + (it.throwable != null ? " (" + it.throwable + ")" : ""));
        }
        logsShown = logs.size();
    }

    /** Runs the host inside Robolectric's sandbox, as the app's process. */
    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            UniAppHost host = new UniAppHost(System.out);
            String calls = System.getProperty("calls", "-");
            try (BufferedReader input = new BufferedReader(
                calls.equals("-") ? new InputStreamReader(System.in) : new FileReader(calls))) {
                input.lines().forEach(host::run);
            }
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
