/*
 * Gives uni-app JavaScript access to the Bugly crash-report SDK. initBugly starts the SDK and
 * records success in a process-wide flag; setUserId, putUserData, postException and
 * setUserSceneTag check that flag first and silently do nothing until an init has succeeded. Every
 * method runs off the UI thread, catches every Throwable, and substitutes defaults for missing
 * strings before calling Bugly. The context is looked up from the uni-app instance on each call,
 * and only initBugly reports back, through an { ok, error } callback.
 */
package com.bellelix.bugly;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tencent.bugly.crashreport.CrashReport;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Bellelix Bugly 原生模块（uni-app UniModule）。
 *
 * 前端可调用下列方法：
 *   - initBugly(appId, opts, callback)
 *   - setUserId(userId)
 *   - putUserData(key, value)
 *   - postException(type, name, message, stack, extra)
 *   - setUserSceneTag(sceneId)
 *   - testNativeCrash()
 */
public class BellelixBuglyModule extends UniModule {

    /**
     * Static so that every module instance sees one init state, and volatile because the methods
     * run on worker threads that may differ between calls.
     */
    private static volatile boolean sInitialized = false;

    /**
     * 初始化 Bugly SDK。
     *
     * @param appId    Bugly 分配的 App ID
     * @param opts     JSON 配置：{ channel: string, debug: boolean }
     * @param callback 初始化结果 { ok: bool, error?: string }
     */
    @UniJSMethod(uiThread = false)
    public void initBugly(String appId, JSONObject opts, final UniJSCallback callback) {
        try {
            Context ctx = appContext();
            if (ctx == null) {
                respond(callback, false, "appContext null");
                return;
            }
            if (TextUtils.isEmpty(appId)) {
                respond(callback, false, "appId empty");
                return;
            }
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(ctx);
            boolean debug = false;
            if (opts != null) {
                String channel = opts.getString("channel");
                if (!TextUtils.isEmpty(channel)) {
                    strategy.setAppChannel(channel);
                }
                // fastjson returns null for an absent key, so debug stays false unless it is
                // given; for example { channel: "", debug: true } sets no channel and turns debug
                // on.
                Boolean dbg = opts.getBoolean("debug");
                if (dbg != null) {
                    debug = dbg.booleanValue();
                }
            }
            CrashReport.initCrashReport(ctx, appId, debug, strategy);
            // The flag is set only once initCrashReport has returned without throwing.
            sInitialized = true;
            respond(callback, true, null);
        } catch (Throwable t) {
            // A failed init, including a repeat call after an earlier success, clears the flag, so
            // later reporting calls are skipped.
            sInitialized = false;
            respond(callback, false, t.getMessage());
        }
    }

    @UniJSMethod(uiThread = false)
    public void setUserId(String userId) {
        if (!sInitialized) return;
        try {
            CrashReport.setUserId(userId == null ? "" : userId);
        } catch (Throwable ignored) { }
    }

    @UniJSMethod(uiThread = false)
    public void putUserData(String key, String value) {
        if (!sInitialized) return;
        Context ctx = appContext();
        // An empty key is dropped rather than sent to Bugly.
        if (ctx == null || TextUtils.isEmpty(key)) return;
        try {
            CrashReport.putUserData(ctx, key, value == null ? "" : value);
        } catch (Throwable ignored) { }
    }

    /**
     * 上报 JS 侧捕获的异常。
     *
     * @param category   异常类别
     * @param name       异常名
     * @param message    异常描述
     * @param stack      调用栈
     * @param extra      额外信息对象（值转为字符串后一并上报）
     */
    @UniJSMethod(uiThread = false)
    public void postException(
        int category,
        String name,
        String message,
        String stack,
        JSONObject extra
    ) {
        if (!sInitialized) return;
        try {
            Map<String, String> extraInfo = new HashMap<>();
            if (extra != null) {
                // Each value is stringified and null values are left out; for example { retry: 3,
                // tag: null } becomes { "retry": "3" }.
                for (String k : extra.keySet()) {
                    Object v = extra.get(k);
                    if (v != null) {
                        extraInfo.put(k, String.valueOf(v));
                    }
                }
            }
            // An empty name is reported as "js", and an empty message or stack as an empty string.
            CrashReport.postException(
                category,
                safe(name, "js"),
                safe(message, ""),
                safe(stack, ""),
                extraInfo
            );
        } catch (Throwable ignored) { }
    }

    @UniJSMethod(uiThread = false)
    public void setUserSceneTag(int sceneTag) {
        if (!sInitialized) return;
        Context ctx = appContext();
        if (ctx == null) return;
        try {
            CrashReport.setUserSceneTag(ctx, sceneTag);
        } catch (Throwable ignored) { }
    }

    @UniJSMethod(uiThread = false)
    public void testNativeCrash() {
        // No init check is made here, so the call reaches Bugly even before initBugly has
        // succeeded.
        try {
            CrashReport.testNativeCrash();
        } catch (Throwable ignored) { }
    }

    private Context appContext() {
        try {
            if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) return null;
            Context ctx = mUniSDKInstance.getContext();
            // The application context is preferred; when it is null, the instance's own context is
            // returned instead.
            Context app = ctx.getApplicationContext();
            return app != null ? app : ctx;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String safe(String s, String fallback) {
        return TextUtils.isEmpty(s) ? fallback : s;
    }

    private static void respond(UniJSCallback callback, boolean ok, String error) {
        if (callback == null) return;
        try {
            JSONObject res = new JSONObject();
            res.put("ok", ok);
            // The error key is left out on success, and also on a failure whose Throwable has a
            // null message, so callers should read ok, not the presence of error.
            if (error != null) res.put("error", error);
            callback.invoke(res);
        } catch (Throwable ignored) { }
    }
}
