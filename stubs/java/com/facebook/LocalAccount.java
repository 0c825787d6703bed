/*
 * Stand-in plumbing for the Facebook sign-in stand-in (no class of the Facebook SDK): the
 * signed-in account. It is read from a JSON file, stubs/facebook/account.json unless the system
 * property swipeme.fb.account names another, when SimpleFacebook.login signs in. Photos named in
 * the file's albums are image files beside it, handed out as file: URLs.
 */
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocalAccount {
    public static final String PROPERTY = "swipeme.fb.account";
    public static final String DEFAULT_FILE = "stubs/facebook/account.json";

    private static JSONObject account;
    private static File folder;

    private LocalAccount() {
    }

    /** Reads the account file and makes its account the signed-in one (with a current AccessToken). */
    public static synchronized AccessToken signIn() throws IOException, JSONException {
        File file = new File(System.getProperty(PROPERTY, DEFAULT_FILE)).getAbsoluteFile();
        JSONObject read = new JSONObject(readText(file));
        String id = read.optString("id", "");
        if (id.length() == 0)
            throw new JSONException("account file " + file + " has no id");
        account = read;
        folder = file.getParentFile();
        AccessToken token = new AccessToken("local-token-" + id + "-" + System.currentTimeMillis());
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    /** The signed-in account, or null when nobody is signed in. */
    public static synchronized JSONObject current() {
        return AccessToken.getCurrentAccessToken() == null ? null : account;
    }

    /** A photo of the account's albums as a file: URL. */
    public static synchronized String photoUrl(String fileName) {
        return photoFile(fileName).toURI().toString();
    }

    /** {width, height} of a PNG photo (from its header), {0, 0} when it cannot be read. */
    public static synchronized int[] photoSize(String fileName) {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(photoFile(fileName)));
            byte[] head = new byte[16];
            in.readFully(head);
            return new int[]{in.readInt(), in.readInt()};
        } catch (IOException e) {
            return new int[]{0, 0};
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static File photoFile(String fileName) {
        File f = new File(fileName);
        return f.isAbsolute() || folder == null ? f.getAbsoluteFile() : new File(folder, fileName);
    }

    private static String readText(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
