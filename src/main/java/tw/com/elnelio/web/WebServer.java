/*
 * HTTP server that sends /cgibin/ paths to handleRequest, refuses .ini files with 403 and passes
 * every other URI to HttpServer. handleRequest chooses a service by a name contained in the URI:
 * data commands, user login, system info, a pluggable HTTP handler or a JSON tag list. An empty
 * result becomes a 404. Data requests and their replies pass through decodeParam whenever a secret
 * is sent.
 */
package tw.com.elnelio.web;

import android.content.Context;

import tw.com.elnelio.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends HttpServer {
    private UserAuthenticator userAuth;
    public RequestHandler handler = null;
    private static String systemInfo = "";
    private String appName = "";

    private boolean restricted = false;

    private HashMap<String, Object> sessionValues = new HashMap<String, Object>();

    public WebServer(int port, Context context, boolean useAsset, RequestHandler rh) throws IOException {
        super(port, context.getAssets());
        userAuth = new UserAuthenticator(context, useAsset);
        handler = rh;
    }

    public WebServer(int port, String wwwPath, Context context, boolean useAsset, RequestHandler rh) throws IOException {
        super(port, new File(wwwPath).getAbsoluteFile());
        userAuth = new UserAuthenticator(context, useAsset);
        handler = rh;
    }

    // XOR-scrambles printable characters; applying it twice restores the text
    private static String decodeParam(String param, String key) {
        // Only whether key is empty matters; its characters never enter the XOR.
        if( key == null || key.isEmpty() ) return param;
        if( param.isEmpty() ) return param;

        int len = param.length();
        // The XOR value depends on the length: "AB" has code 2, giving 'A'^2 = 'C' and 'B'^2^1 =
        // 'A', so the result is "CA".
        int code = len & 0xf;
        char[] chars = param.toCharArray();
        for( int i = 0; i < len; i++ ) {
            if( chars[i] < '0' || chars[i] >= 127 ) {
                continue;
            }
            // XOR with a value below 16 keeps bits 4 and up, so a changed character stays within
            // '0'..127; a result of 127 or backslash leaves the character as it was.
            char ch = (char)(chars[i] ^ code ^ (i & 1));
            if( ch == 127 || ch == '\\' ) continue;
            chars[i] = ch;
        }
        param = new String(chars);
        return param;
    }

    @Override
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        if (uri.startsWith("/cgibin/")) {
            return handleRequest(uri, method, header, parms, files);
        } else if (uri.endsWith(".ini")) {
            return new Response("403 Forbidden", "text/plain", "Error 403 Access Denied/Forbidden");
        }
        return super.serve(uri, method, header, parms, files);
    }

    public void setAppName(String name) {
        appName = name + "\n";
    }

    public void appendSystemInfo(String info) {
        // systemInfo is static, so text appended through any instance is shared by all of them.
        systemInfo += info + "\n";
    }

    @Override
    public void serveDone(Response r) {
        try {
            // The stream is closed only when the response is flagged to close it, and a failure is
            // only logged.
            if (r.closeStream) {
                r.stream.close();
            }
        } catch (IOException ioe) {
            Logger.logWarning("serveDone" , ioe.toString());
        }
    }

    public void setRestricted(boolean b) {
        restricted = b;
    }

    public Response handleRequest(String uri, String method, Properties header, Properties parms, Properties files) {
        String result = "";
        String data = parms.getProperty("data");
        String secret = parms.getProperty("secret");
        if (secret == null) secret = "";

        if (uri.contains("icdtrw.php") && data != null) {
            data = decodeParam(data, secret);
            if (!restricted && data.indexOf("127.0.0.1;") == 1)
                result = DataCommand.execute(data);
            else if (handler != null)
                result = handler.transform(data);
            // The reply is scrambled with its own length, so its code may differ from the
            // request's.
            result = decodeParam(result, secret);

        } else if (uri.contains("icdtusr.php") && data != null) {
            // The client address comes from the IPAddress header and feeds into the login cookie.
            result = userAuth.userLogin(data, header.getProperty("IPAddress"));

        } else if (uri.contains("systeminfo.php")) {
            result = appName + systemInfo;

        } else if (uri.contains("httprw.php")) {
            String ipAddress = header.getProperty("IPAddress");
            String accessKey = parms.getProperty("accesskey");
            if( accessKey == null ) accessKey = "";
            if( data == null ) data = "";
            result = handler.processHttpRequest(ipAddress, accessKey, data);

        } else if (uri.contains("json.php")) {
            result = "?JSON?";
            if (parms.containsKey("JSON")) {
                // With a JSON parameter, each entry of its Tags array adds a "Name:" line, and a
                // parse error keeps the lines built so far.
                result = "";
                try {
                    JSONObject jobject = new JSONObject(parms.getProperty("JSON"));
                    JSONArray temps = jobject.getJSONArray("Tags");
                    for (int i = 0; i < temps.length(); i++) {
                        JSONObject temp = temps.getJSONObject(i);
                        result = result + "Name:" + temp.getString("Name") + "\n" ;
                    }
                } catch (JSONException e) {
                    Logger.logWarning("JSON Err: ", e.getMessage());
                }
            }
        }

        return result.isEmpty() ? new Response("404 Not Found", "text/plain", "Error 404, file not found.") :
                new Response("200 OK", "text/plain", result);
    }
}
