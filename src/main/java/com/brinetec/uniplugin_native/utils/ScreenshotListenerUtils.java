/*
 * Watches the system screenshot folder for newly created files and runs a registered Runnable on
 * the main thread, at most once per second. setListener stores the callback, start picks the
 * folder by manufacturer, replaces any earlier observer and begins watching, and stop ends
 * watching. The callback is read only when an event fires, so it can be set before or after start.
 */
package com.brinetec.uniplugin_native.utils;

import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * 截屏监听工具类
 * 基于 FileObserver 监听截屏目录（小米为 DCIM/Screenshots，其他为 Pictures/Screenshots）
 */
public class ScreenshotListenerUtils {
    private FileObserver observer;
    private Runnable callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time in milliseconds of the last accepted create event; it lives on the outer object, so it
     * is kept across observers made by repeated start calls.
     */
    private long lastObserverTime = 0; // FileObserver 防抖时间戳

    // === 日志 TAG ===
    private static final String TAG = "ScreenshotListener";

    public void setListener(Runnable callback) {
        this.callback = callback;
    }

    public void start() {
        Log.d(TAG, "开始监听截屏...");

        String path;
        // Compared ignoring case, so a manufacturer of "Xiaomi" selects DCIM/Screenshots.
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots").getPath();
        } else {
            path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots").getPath();
        }
        Log.d(TAG, "监听目录: " + path);

        // Stops the previous observer so that repeated start calls do not leave two watchers
        // firing.
        if (observer != null) {
            observer.stopWatching();
        }

        observer = new FileObserver(path, FileObserver.CREATE) {
            @Override
            public void onEvent(int event, String fileName) {
                if (event == FileObserver.CREATE && fileName != null) {
                    long now = System.currentTimeMillis();
                    // === 防抖：1 秒内只触发一次 ===
                    if (now - lastObserverTime < 1000) {
                        return;
                    }
                    lastObserverTime = now;

                    String fullPath = new File(path, fileName).getPath();
                    Log.d(TAG, "检测到截屏: " + fullPath);
                    if (callback != null) {
                        // onEvent runs on FileObserver's own background thread, so the callback is
                        // posted to the main looper instead of being run here.
                        mainHandler.post(() -> callback.run());
                    }
                }
            }
        };
        observer.startWatching();
        Log.d(TAG, "FileObserver 已启动");
    }

    /**
     * Does nothing if start was never called or stop already ran.
     */
    public void stop() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
            Log.d(TAG, "FileObserver 已停止");
        }
    }
}
