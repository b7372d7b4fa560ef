/*
 * Catches uncaught exceptions for the whole process through a single eagerly created instance.
 * init keeps the previous default handler and installs this one. On a crash it collects the app
 * version and every field of Build into a shared map, then writes that map and the throwable's
 * stack traces to a timestamped log file. Finally it shows a toast, finishes all activities and
 * kills the process.
 */
package com.mirovio.holo.holo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.mirovio.holo.holo.activity.ActivityStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误报告
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler defaultHandler;

    // CrashHandler实例
    private static CrashHandler instance = new CrashHandler();

    // 程序的Context对象
    private Context context;

    // 用来存储设备信息和异常信息
    private Map<String, String> deviceInfo = new HashMap<String, String>();

    // 用于格式化日期,作为日志文件名的一部分
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * 保证只有一个CrashHandler实例
     */
    private CrashHandler() {
    }

    /**
     * 获取CrashHandler实例 ,单例模式
     */
    public static CrashHandler getInstance() {
        // The instance is created when the class is initialized, so every caller gets the same
        // object.
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Must run before any crash: the context set here is used to collect package info and to
        // show the toast, and a null context would throw inside the handler.
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Returns false only for a null throwable. Otherwise it returns true even if writing the log
     * failed, because the file name that saveCrashLog returns is not checked.
     */
    private boolean handleException(Throwable e) {
        if (e == null) {
            return false;
        }
        // 收集设备参数信息
        collectDeviceInfo(context);
        // 保存日志文件
        saveCrashLog(e);
        return true;
    }

    /**
     * 收集设备参数信息
     */
    public void collectDeviceInfo(Context ctx) {
        // A missing package is only logged, and the Build fields below are still collected.
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null"
                        : pi.versionName;
                String versionCode = pi.versionCode + "";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("CrashHandler", "an error occured when collect package info", e);
        }
        // Reads the static Build fields by reflection, passing null because they belong to the
        // class. A field whose value is null makes toString throw, and that field is logged and
        // skipped. Repeated calls overwrite the same keys in the shared map.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                deviceInfo.put(field.getName(), field.get(null).toString());
                Logger.debug("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Logger.error("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * 保存错误信息到文件中
     *
     * @param ex
     * @return 返回文件名称
     */
    private String saveCrashLog(Throwable ex) {
        // Writes one key=value line per entry, in the map's iteration order, which a HashMap does
        // not fix.
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        Writer writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        // Walks the cause chain until getCause returns null, printing each cause into the same
        // writer.
        Throwable cause = ex.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        pw.close();// 记得关闭
        String result = writer.toString();
        sb.append(result);
        // 保存文件
        try {
            // 创建文件名
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // Joins the formatted second-resolution time with the millisecond timestamp, so two
            // crashes in the same second still get different names.
            String fileName = "holo_crash-" + time + "-" + timestamp + ".log";
            String path = "";
            //判断是否存在sd卡
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // Uses the external storage root when it is mounted, and otherwise the public
                // Documents directory, with a holo_crash folder in both cases.
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/holo_crash/";
            } else {
                //公共文档目录
                path =
                        Environment.getExternalStoragePublicDirectory
                                (Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() +
                                "/holo_crash/";
            }
            File dir = new File(path);
            if (!dir.exists()) {
                // The result of mkdirs is not checked. If the folder cannot be made,
                // FileOutputStream throws and the catch below logs it.
                dir.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(path + fileName);
            try {
                // getBytes encodes with the platform default charset.
                fos.write(sb.toString().getBytes());
            } finally {
                fos.close();
            }
            return fileName;
        } catch (Exception e) {
            Logger.error("CrashHandler", "an error occured while writing file...", e);
        }
        // Reached only after an exception; callers get null instead of a file name.
        return null;
    }

    /**
     * 当UncaughtException发生时会转入该方法来处理
     */
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (!handleException(ex) && defaultHandler != null) {
        }
        // A Toast needs a Looper on the calling thread, and the crashing thread may be a
        // background thread without one.
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }
        Toast.makeText(context, " 对不起，Holo遇到些问题，即将重启", Toast.LENGTH_LONG).show();
        // Activities are finished and the stack cleared before the process is killed, and
        // System.exit follows as a second way to end it.
        ActivityStack.finishAllActivities();
        ActivityStack.clear();
        //异常退出
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }
}
