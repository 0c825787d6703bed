/*
 * Stand-in for ffmpeg4android's LoadJNI, a licensed native transcoder that is not available here.
 * Its licence check stays in force and nothing passes it: run never transcodes. It writes the
 * refusal to vk.log in the work folder, ending with "Transcoding Status: Failed", which
 * GeneralUtils.getReturnCodeFromLog then reports.
 */
package com.netcompss.loader;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class LoadJNI {
    private static final String TAG = "ffmpeg4android";
    static final String LICENSE_FILE = "ffmpeglicense.lic";

    public LoadJNI() {
    }

    public void run(String[] args, String workFolder, Context ctx) {
        StringBuilder command = new StringBuilder();
        for (int i = 0; args != null && i < args.length; i++)
            command.append(i == 0 ? "" : " ").append(args[i]);
        String log = "ffmpeg4android: command: " + command + "\n"
                + "ffmpeg4android: license check failed: no valid license (" + LICENSE_FILE + ") for this app in "
                + workFolder + "; the transcoder refuses to run\n"
                + "ffmpeg4android: Transcoding Status: Failed\n";
        Log.e(TAG, "license check failed, not transcoding");
        Writer out = null;
        try {
            File folder = new File(workFolder);
            folder.mkdirs();
            out = new OutputStreamWriter(new FileOutputStream(new File(folder, "vk.log")), "UTF-8");
            out.write(log);
        } catch (IOException e) {
            Log.e(TAG, "cannot write vk.log: " + e);
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException ignored) {
            }
        }
    }
}
