package com.ralverex;

import android.content.Context;

import com.ralverex.log.FriendsLog;

import org.cocos2dx.lib.Cocos2dxActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Crash reports: each one is written as a ".stacktrace" file in the app's "crashes" folder.
 */
public class HockeyAppController {

    private static final String TAG = "HockeyAppController";

    /** Records a Java exception with the label as its message, for crashes on the native side. */
    public static void saveJavaDummyException(String label) {
        Context context = Cocos2dxActivity.getActivity();
        Exception exception = new Exception(label);
        File dir = new File(context.getFilesDir(), "crashes");
        // The result of mkdirs is not checked. If the folder is missing, FileWriter's IOException
        // is logged below.
        dir.mkdirs();
        // The file is named by the current time in milliseconds, so reports sort by when they were
        // written.
        File report = new File(dir, System.currentTimeMillis() + ".stacktrace");
        try (PrintWriter writer = new PrintWriter(new FileWriter(report))) {
            writer.println("Package: " + context.getPackageName());
            writer.println("Date: " + new Date());
            writer.println();
            // The trace shows the call path into this method, because the exception is created
            // here and never thrown.
            exception.printStackTrace(writer);
            FriendsLog.d(TAG, "Crash report saved: " + report.getName());
        } catch (IOException e) {
            FriendsLog.e(TAG, "Crash report not saved: " + e);
        }
    }
}
