/*
 * Installs a process-wide uncaught exception handler. It logs the stack trace, saves it to a
 * timestamped file in the app's files directory, then passes the exception to the handler that was
 * the default before init. init stores the context that uncaughtException later needs for the
 * files directory. Calling init again in the same process keeps the handler recorded first rather
 * than chaining to itself.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常处理：写入日志文件后交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static CrashHandler mInstance = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // 同一进程再次init时不把自己当作原来的处理器
        if (handler != this)
            mDefaultHandler = handler;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter writer = new StringWriter();
        ex.printStackTrace(new PrintWriter(writer));
        String report = writer.toString();
        Log.e(TAG, report);
        try {
            // One file per crash, named by epoch milliseconds. A failed write is only logged, so
            // the earlier handler still runs.
            File file = new File(mContext.getFilesDir(), "crash-" + System.currentTimeMillis() + ".log");
            FileOutputStream out = new FileOutputStream(file);
            out.write(report.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.e(TAG, "write crash report", e);
        }
        // Without an earlier handler, the exception stops here after being logged and saved.
        if (mDefaultHandler != null)
            mDefaultHandler.uncaughtException(thread, ex);
    }
}
