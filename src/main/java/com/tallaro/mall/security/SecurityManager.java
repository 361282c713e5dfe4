/*
 * Runs the environment checks (debugger, injection, emulator, root and signature) on one
 * background thread, once right after init and then repeatedly. Any finding either kills the
 * process, when isReleaseMode is set, or posts a warning Toast on the main thread.
 * enablePeriodicChecks is read only inside init, so it must be set before init is called.
 * isReleaseMode is read on every run, so changing it later takes effect at the next check. Both
 * tasks share the single-thread executor, so check runs never overlap.
 */
package com.tallaro.mall.security;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SecurityManager {

    private static final String TAG = "Security-Manager";
    // 单线程定时调度器：负责安全巡检
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    // 是否在生产环境运行（控制威胁拦截强度）
    public static boolean isReleaseMode = false;
    /**
     * Changing this after init neither starts nor stops the scheduled task.
     */
    public static boolean enablePeriodicChecks = true;

    /**
     * 初始化安检中心，启动定时安全巡检。
     * @param context 全局application上下文
     */
    public static void init(Context context) {
        // Calling init again submits another initial run and, if enabled, a second periodic
        // schedule on the same thread.
        Log.i(TAG, "Initializing Security Manager...");
        
        // 执行首次综合安检
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // An exception escaping a submitted task would only be stored in the discarded
                    // Future, so it is caught here to reach the log.
                    runChecks(context);
                } catch (Exception e) {
                    Log.e(TAG, "Error during initial security check", e);
                }
            }
        });

        // The first periodic run starts 5 seconds after init, and each later run starts 5 seconds
        // after the previous one finishes, so slow checks push the schedule back.
        if (enablePeriodicChecks) {
            // 每5秒进行一次安全核查（发现运行过程中动态挂载的 Frida / Xposed）
            executor.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception escaping a fixed-delay task cancels all later runs, so
                        // catching it keeps periodic checking alive.
                        runChecks(context);
                    } catch (Exception e) {
                        Log.e(TAG, "Error during periodic security check", e);
                    }
                }
            }, 5, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * 统一调用各项安检模块。
     */
    private static void runChecks(Context context) {
        // All five modules run on every pass, even after an earlier hit, so the log reports every
        // category; the signature result is inverted, with true meaning valid.
        boolean isDebug = AntiDebug.checkAll(context);
        boolean isInject = AntiInjection.checkAll();
        boolean isEmu = AntiEmulator.checkAll();
        boolean isRoot = AntiRoot.checkAll(context);
        boolean isSignValid = SignatureVerifier.verifySignature(context);

        // 如果存在任何安全风险
        if (isDebug || isInject || isEmu || isRoot || !isSignValid) {
            Log.e(TAG, "!!! SECURITY THREAT DETECTED !!!\n" +
                        "- Debugger Attached: " + isDebug + "\n" +
                        "- Injection/Hook Detected: " + isInject + "\n" +
                        "- Emulator Environment: " + isEmu + "\n" +
                        "- Rooted Device: " + isRoot + "\n" +
                        "- Official Signature Match: " + isSignValid);

            if (isReleaseMode) {
                // 生产模式：直接退出 App
                handleThreatDetected();
            } else {
                // 非生产模式：弹窗提示，不中断运行流
                showDebugWarning(context, isDebug, isInject, isEmu, isRoot, isSignValid);
            }
        }
    }

    /**
     * 风险阻断处理：终止当前进程
     */
    private static void handleThreatDetected() {
        Log.e(TAG, "Security Manager is terminating the process due to a security violation.");
        // killProcess on the app's own pid ends the process; System.exit(10) runs only if that
        // call returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    /**
     * 非生产模式下的风险提示
     */
    private static void showDebugWarning(final Context context, 
                                              final boolean debugger, 
                                              final boolean injection, 
                                              final boolean emulator, 
                                              final boolean root, 
                                              final boolean sigValid) {
        // Checks run on the executor thread while a Toast needs a Looper thread, so the message is
        // posted to the main looper; in non-release mode a new toast follows each detecting pass,
        // about every 5 seconds.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                StringBuilder sb = new StringBuilder("[安全预警] 检测到运行环境不安全：\n");
                if (debugger) sb.append("- 调试器处于挂载状态\n");
                if (injection) sb.append("- 检测到 Frida/Xposed 注入框架\n");
                if (emulator) sb.append("- 运行在模拟器环境\n");
                if (root) sb.append("- 设备已 Root\n");
                if (!sigValid) sb.append("- 应用签名校验未通过\n");
                sb.append("（生产模式下此状态将触发应用自动退出闪退）");
                // The application context is used so the Toast holds no reference to a
                // shorter-lived context.
                Toast.makeText(context.getApplicationContext(), sb.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
