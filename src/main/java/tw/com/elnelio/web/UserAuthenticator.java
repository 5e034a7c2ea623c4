/*
 * Logs users in against an account list stored as uid.bmp under a named folder, read either from
 * the app assets or from a www folder on external storage. decodeUserString turns each line into
 * "uid~name~hash". checkUser compares a salted MD5 of the password with that hash and, on a match,
 * buildUserCookie issues a cookie tied to the folder, the client address, the day of month, the
 * uid and the hash. A later login with uid "99" sends that cookie, and authenticateUser rebuilds
 * the cookie for each account to find a match. userLogin stores the client address in ipAddress
 * before any cookie is built, and "-1" means failure.
 */
package tw.com.elnelio.web;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import tw.com.elnelio.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class UserAuthenticator {
    private AssetManager am;
    private boolean useFileSystem = false;
    private String ipAddress = "";
    /**
     * The root account's line ("uid~name~hash", as in uid.bmp) from the "appsetting" preference
     * RootUser; empty unless set, and an empty line matches no login.
     */
    private String rootUser;

    public UserAuthenticator(Context context, boolean useAsset) {
        am = context.getAssets();
        useFileSystem = !useAsset;
        rootUser = context.getSharedPreferences("appsetting", Context.MODE_PRIVATE).getString("RootUser", "");
    }

    private int parseIntSafely(String s) {
        // Unparsable text, including null, yields -2.
        int n = -2;
        try {
            n = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return n;
    }

    // Drops the first and last character and XORs the rest with a rolling seed
    private String decodeUserString(String cookieStr, byte seed) {
        // A line shorter than two characters throws StringIndexOutOfBoundsException, which
        // readUserList does not catch.
        String s = cookieStr.substring(1, cookieStr.length() - 1);
        byte[] b = s.getBytes(Charset.forName("UTF-8"));
        for (int i = 0; i < b.length; i++) {
            // The seed accumulates: starting from 0x55, the XOR values for the first four bytes
            // are 21, 22, 24 and 27.
            seed = (byte) ((seed + i) & 0x1f);
            b[i] ^= seed;
        }
        return new String(b, Charset.forName("UTF-8"));
    }

    private String buildUserCookie(String uid, String fileName, String userpd) {
        SimpleDateFormat df = new SimpleDateFormat("dd");
        Date d = new Date();
        // Normalizes the uid, so "07" and "7" build the same cookie.
        uid = String.valueOf(parseIntSafely(uid));
        // The day of month is part of the hash, so a cookie built on one day no longer matches on
        // another.
        String cookieStr = fileName + ipAddress + df.format(d) + uid + userpd;
        cookieStr = uid + md5Hex(cookieStr + "getUsrCookies");
        // Pads to two digits so that the first two characters hold the uid: uid 7 gives "07"
        // followed by 32 hex digits.
        return parseIntSafely(uid) < 10 ? "0" + cookieStr : cookieStr;
    }

    private String verifyUserCookie(String uid, String user, String cookie, String fileName) {
        try {
            // Splits "uid~name~hash"; a line without two '~' throws, which is caught and gives
            // "-1".
            int pos = user.indexOf("~");
            String uidstr = user.substring(0, pos).trim();
            user = user.substring(pos + 1);
            pos = user.indexOf("~");
            String namestr = user.substring(0, pos).trim();
            user = user.substring(pos + 1);
            if( parseIntSafely(uid) != parseIntSafely(uidstr) ) {
                uid = "-1";
            } else if (!buildUserCookie(uid, fileName, user).equals(cookie)) {
                uid = "-1";
            }
        } catch (Exception e) {
            uid = "-1";
        }
        return uid;
    }

    private ArrayList<String> readUserList(String fileName) {
        ArrayList<String> userList = new ArrayList<String>();
        try {
            InputStream is;
            if (useFileSystem) {
                File base = new File(Environment.getExternalStorageDirectory() + "/www/").getCanonicalFile();
                File extension = new File(Environment.getExternalStorageDirectory() + "/www/" + fileName + "/img/uid.bmp");
                // Resolves the path and requires it to stay below www, so a folder name that
                // climbs out with ".." fails with IOException.
                if (!extension.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
                    throw new IOException("Invalid path: " + fileName);
                }
                is = new BufferedInputStream(new FileInputStream(extension));
            } else {
                // For assets, any ".." segment in the folder name is rejected instead.
                if (hasParentSegment(fileName)) {
                    throw new IOException("Invalid path: " + fileName);
                }
                is = am.open(fileName + "/img/uid.bmp");
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            if (is != null) {
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        line = decodeUserString(line, (byte) 0x55);
                        userList.add(line);
                    }
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            // A read failure is logged and the lines read so far are returned; an empty list makes
            // every account check fail.
            Logger.logWarning("test:Fault to.open", e.toString());
        }
        return userList;
    }

    private boolean hasParentSegment(String path) {
        // Splits on both '/' and '\', so "a/../b" is rejected and "a..b" is not.
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private String checkUser(String name, String password, String user, String fileName) {
        try {
            int pos = user.indexOf("~");
            String uidstr = user.substring(0, pos).trim();
            user = user.substring(pos + 1);
            pos = user.indexOf("~");
            String namestr = user.substring(0, pos).trim();
            String pwdstr = user.substring(pos + 1);
            if (name.equals(namestr)) {
                // The hash is the MD5 of uid, password and a fixed suffix, in lowercase hex.
                String md5Str = uidstr + password + "sPWDKeyWord";
                md5Str = md5Hex(md5Str);
                if (md5Str.equals(pwdstr)) {
                    return buildUserCookie(uidstr, fileName, pwdstr);
                } else {
                    // Also matches a stored hash that was built from the MD5 hex of the password
                    // rather than from the password itself.
                    md5Str = uidstr + md5Hex(password) + "sPWDKeyWord";
                    md5Str = md5Hex(md5Str);
                    if (md5Str.equals(pwdstr)) {
                        return buildUserCookie(uidstr, fileName, pwdstr);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWarning("checkUser", e.toString());
        }
        // Also returned when the name differs and for an empty rootUser line.
        return "-1";
    }

    private String authenticateUser(String uid, String fileName, String cookie) {
        String result;
        ArrayList<String> userList;
        // An empty cookie or "11" only asks whether the admin account exists, giving "12" or "-1".
        if (cookie.isEmpty() || cookie.equals("11")) {
            result = hasAdminAccount(fileName) ? "12" : "-1";
        } else {
            userList = readUserList(fileName);
            String userID = uid;
            // From userLogin the uid is always "99", so the uid to match comes from the cookie's
            // first two characters; a cookie shorter than two characters throws.
            if (userID.equals("99")) userID = cookie.substring(0, 2);
            for (String user : userList) {
                result = verifyUserCookie(userID, user, cookie, fileName);
                if (!result.equals("-1")) return result;
            }
            // The root account is tried last, after every listed account.
            result = verifyUserCookie(cookie.substring(0, 2), rootUser, cookie, fileName);
        }
        return result;
    }

    private String md5Hex(String s) {
        String md5str;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes());
            byte[] by = messageDigest.digest();
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < by.length; i++) {
                // Produces 32 lowercase hex digits, or "Err" if MD5 is unavailable.
                sb.append(String.format("%02x", by[i] & 0xff));
            }
            md5str = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            md5str = "Err";
        }
        return md5str;
    }

    private boolean hasAdminAccount(String fileName) {
        boolean result = false;
        ArrayList<String> userList = readUserList(fileName);
        for (String user : userList) {
            int pos = user.indexOf("~");
            if (parseIntSafely(user.substring(0, pos).trim()) != 11) continue;
            user = user.substring(pos + 1);
            pos = user.indexOf("~");
            String namestr = user.substring(0, pos).trim();
            String pwdstr = user.substring(pos + 1);
            // This hash is what checkUser computes for uid 11 with an empty password, so the loop
            // finds an account 11 named "All" that still has that password.
            String md5Str = "11sPWDKeyWord";
            md5Str = md5Hex(md5Str);
            if (namestr.equals("All") && md5Str.equals(pwdstr)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public String userLogin(String userData, String hostname) {
        String result = "-1";
        // Must be set before any cookie is built, and it stays on the instance across calls.
        ipAddress = hostname;
        Logger.logWarning("IPAddress", ipAddress);
        if (am != null) {
            // Expects "folder~uid~password", "folder~99~cookie" or "folder~", and an empty folder
            // name leaves "-1".
            int pos = userData.indexOf("~");
            if( pos > 0 ) {
                String fileName = userData.substring(0, pos);
                userData = userData.substring(pos + 1);
                if( userData.isEmpty() ) {
                    result = hasAdminAccount(fileName) ? "12" : "-1";
                } else {
                    pos = userData.indexOf("~");
                    try {
                        // Without a second '~', substring(0, -1) throws; the exception is logged
                        // and the result stays "-1".
                        String uid = userData.substring(0, pos);
                        String password = userData.substring(pos + 1);
                        if (uid.equals("99")) {//使用 Cookie 登入
                            result = authenticateUser(uid, fileName, password);
                        } else {
                            ArrayList<String> userList = readUserList(fileName);
                            for (String user : userList) {
                                result = checkUser(uid, password, user, fileName);
                                if( !result.equals("-1")) {
                                    return result;
                                }
                            }
                            // When the admin account exists the answer is "12", and the root
                            // account is not tried.
                            result = hasAdminAccount(fileName) ? "12" : checkUser(uid, password, rootUser, fileName);
                        }
                    } catch (Exception e) {
                        Logger.logWarning("userLogin", e.toString());
                    }
                }
            }

        }
        return result;
    }
}
