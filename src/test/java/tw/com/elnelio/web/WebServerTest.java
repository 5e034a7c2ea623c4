/*
 * Drives WebServer over real HTTP on free loopback ports in two setups: demo serves the bundled
 * assets with restriction off, and external serves the www folder in external storage with
 * restriction on. Servers are built through demo or external, which record them for stopServers,
 * and the port field always names the latest one. The tests cover static files and path
 * containment, the icdtrw.php data store and its scrambled form, hand-off to a RequestHandler,
 * login cookies built from uid.bmp user lists, the shared system info, json.php, and the unknown
 * or unsupported CGI answers.
 */
package tw.com.elnelio.web;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Talks real HTTP to WebServer, built the way MainActivity builds it. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    /**
     * Matches the yyyy/MM/dd HH:mm:ss timestamp field and its closing semicolon.
     */
    private static final String DT = "DT=\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2};";
    private final List<WebServer> servers = new ArrayList<>();
    private int port;

    record Resp(int code, String type, String body) {}

    /** Records what reaches transform, answering "H:" + input. */
    static class Recorder extends RequestHandler {
        /**
         * transform runs on a server thread while the test reads the list, hence a list that
         * tolerates concurrent reads and writes.
         */
        final List<String> inputs = new CopyOnWriteArrayList<>();
        @Override public String transform(String input) { inputs.add(input); return "H:" + input; }
    }

    @After public void stopServers() { for (WebServer s : servers) s.stop(); servers.clear(); }

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private WebServer demo(RequestHandler h) throws IOException {
        WebServer s = new WebServer(port = freePort(), app(), true, h);
        s.setRestricted(false);
        servers.add(s);
        return s;
    }

    private WebServer external(RequestHandler h) throws IOException {
        WebServer s = new WebServer(port = freePort(), www().getPath(), app(), false, h);
        s.setRestricted(true);
        servers.add(s);
        return s;
    }

    private static File www() { File d = new File(Environment.getExternalStorageDirectory(), "www"); d.mkdirs(); return d; }

    private static void write(File f, String text) throws IOException { f.getParentFile().mkdirs(); Files.writeString(f.toPath(), text); }

    private static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    private Resp request(String method, String path, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Connection", "close");
        c.setReadTimeout(5000);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(UTF_8)); }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and up, so error bodies come
        // from getErrorStream, which may be null.
        try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new Resp(code, c.getContentType(), in == null ? "" : new String(in.readAllBytes(), UTF_8));
        }
    }

    private Resp get(String path) throws IOException { return request("GET", path, null); }

    /** Raw request: the path reaches the server exactly as written. */
    private String raw(String path) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            // HTTP/1.0 without keep-alive: the server closes after answering, which ends
            // readAllBytes.
            s.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: x\r\n\r\n").getBytes(UTF_8));
            return new String(s.getInputStream().readAllBytes(), UTF_8);
        }
    }

    private String rw(String data, String secret) throws IOException {
        // With a secret parameter the data and the reply travel scrambled, as the tests below send
        // them.
        Resp r = get("/cgibin/icdtrw.php?data=" + enc(data) + (secret == null ? "" : "&secret=" + enc(secret)));
        assertEquals(r.body(), 200, r.code());
        return r.body();
    }

    private String login(String data) throws IOException { return get("/cgibin/icdtusr.php?data=" + enc(data)).body(); }

    /** The "secret" scrambling rule (XOR with length and position); its own inverse here. */
    private static String scramble(String s) {
        char[] c = s.toCharArray();
        int code = c.length & 0xf;
        for (int i = 0; i < c.length; i++) {
            if (c[i] < '0' || c[i] >= 127) continue;
            char ch = (char) (c[i] ^ code ^ (i & 1));
            // A result of 127 or a backslash keeps the original character.
            if (ch != 127 && ch != '\\') c[i] = ch;
        }
        return new String(c);
    }

    /** Inverse of the uid.bmp line decoding: XOR with the rolling seed, plus a padding char at each end. */
    private static String userLine(String plain) {
        byte[] b = plain.getBytes(UTF_8);
        byte seed = 0x55;
        for (int i = 0; i < b.length; i++) {
            // The seed is kept to five bits: 0x15 at index 0, then 0x16, 0x18 and 0x1B, adding the
            // index each time; ASCII bytes stay ASCII, so the UTF-8 round trip keeps them.
            seed = (byte) ((seed + i) & 0x1f);
            b[i] ^= seed;
        }
        return "[" + new String(b, UTF_8) + "]\n";
    }

    private static String md5(String s) throws Exception {
        // Lower-case hex, 32 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)));
    }

    @Test
    public void demoServesAssetPagesAndRefusesMissingOrIni() throws Exception {
        demo(new RequestHandler());
        String page;
        // The reference copy is read straight from the assets, and both "/" and "/index.html" must
        // return it unchanged.
        try (InputStream in = app().getAssets().open("index.html")) { page = new String(in.readAllBytes(), UTF_8); }
        assertTrue(page.contains("Demo HMI"));
        for (String path : new String[] {"/", "/index.html"}) {
            Resp r = get(path);
            assertEquals(path, 200, r.code());
            assertTrue(r.type(), r.type().startsWith("text/html"));
            assertEquals(path, page, r.body());
        }
        assertEquals(404, get("/missing.html").code());
        // A .ini path is refused with 403, not 404.
        Resp ini = get("/x.ini");
        assertEquals(403, ini.code());
        assertTrue(ini.body().contains("403"));
    }

    @Test
    public void externalServesFilesOnlyFromInsideWww() throws Exception {
        write(new File(www(), "page.html"), "<p>hello ext</p>");
        File ext = Environment.getExternalStorageDirectory();
        write(new File(ext, "secret.txt"), "TOPSECRET");
        // www2 shares the prefix of www, testing that a sibling folder does not count as inside.
        write(new File(ext, "www2/secret.txt"), "TOPSECRET");
        external(new RequestHandler());

        Resp r = get("/page.html");
        assertEquals(200, r.code());
        assertTrue(r.type().startsWith("text/html"));
        assertEquals("<p>hello ext</p>", r.body());
        assertEquals(404, get("/nothere.html").code());
        for (String p : new String[] {"/../secret.txt", "/%2e%2e/secret.txt", "/%2E%2E%2Fsecret.txt", "/../www2/secret.txt"}) {
            // raw keeps the client from normalising the path: plain dots, encoded dots, an encoded
            // slash and the sibling folder must all give 404 without the content.
            String reply = raw(p);
            assertTrue(p + " -> " + reply, reply.startsWith("HTTP/1.1 404"));
            assertFalse(p, reply.contains("TOPSECRET"));
        }
    }

    @Test
    public void demoDataStoreWritesReadsFormatsAndScrambles() throws Exception {
        demo(new Recorder());
        assertEquals("Ok", rw("W127.0.0.1;TEMP=12.345", null));
        // p1 and p2 give one and two decimals (12.345 becomes 12.35), no suffix gives the integer,
        // and a tag never written reads 0.
        assertTrue(rw("R127.0.0.1;TEMPp1;TEMPp2;TEMP;OTHER", null)
                .matches("127\\.0\\.0\\.1;" + DT + "TEMPp1=12\\.3;TEMPp2=12\\.35;TEMP=12;OTHER=0;"));

        for (String w : new String[] {"CLK=1234", "D1=100", "D2=101", "D3=1225"}) assertEquals("Ok", rw("W127.0.0.1;" + w, null));
        // p8 shows 1234 as 12:34; p9 shows month and day, with 100 giving --/--, 101 giving 01/01
        // and 1225 giving 12/25.
        assertTrue(rw("R127.0.0.1;CLKp8;D1p9;D2p9;D3p9", null)
                .matches("127\\.0\\.0\\.1;" + DT + "CLKp8=12:34;D1p9=--/--;D2p9=01/01;D3p9=12/25;"));

        String w = scramble("W127.0.0.1;SEC=7.5");
        assertNotEquals("W127.0.0.1;SEC=7.5", w);
        // The reply comes back scrambled too, so it is unscrambled before comparing.
        assertEquals("Ok", scramble(rw(w, "k")));
        String reply = rw(scramble("R127.0.0.1;SECp1"), "k");
        // The tag name must not appear in clear in the scrambled reply.
        assertFalse(reply.contains("SECp1"));
        assertTrue(scramble(reply), scramble(reply).matches("127\\.0\\.0\\.1;" + DT + "SECp1=7\\.5;"));
        // Input with no command after trimming answers Data Err!.
        assertEquals("Data Err!", DataCommand.execute(" ")); // used to throw StringIndexOutOfBoundsException
    }

    @Test
    public void restrictedOrNonLocalDataGoesToHandler() throws Exception {
        Recorder rec = new Recorder();
        external(rec);
        // With restriction on, even data for the local address goes to the handler unchanged.
        assertEquals("H:R127.0.0.1;RST", rw("R127.0.0.1;RST", null));
        // A scrambled write reaches transform unscrambled, and its reply is scrambled on the way
        // back.
        assertEquals("H:W127.0.0.1;RST=5", scramble(rw(scramble("W127.0.0.1;RST=5"), "k")));
        assertEquals(List.of("R127.0.0.1;RST", "W127.0.0.1;RST=5"), rec.inputs);
        assertTrue(rw("R127.0.0.1;RST", null).startsWith("H:")); // nothing was stored by DataCommand
        stopServers();

        Recorder rec2 = new Recorder();
        demo(rec2);
        // With restriction off, data for a non-local address still goes to the handler.
        assertEquals("H:R10.0.0.9;NL", rw("R10.0.0.9;NL", null));
        assertEquals(List.of("R10.0.0.9;NL"), rec2.inputs);
    }

    @Test
    public void loginWithUserListFromExternalStorage() throws Exception {
        String kw = "sPWDKeyWord";
        // One user's stored hash is md5(uid + password + key), the other's md5(uid + md5(password)
        // + key); both must log in.
        String alicePwd = md5("5pw1" + kw), bobPwd = md5("23" + md5("pw2") + kw);
        write(new File(www(), "proj/img/uid.bmp"), userLine("5~alice~" + alicePwd) + userLine("23~bob~" + bobPwd));
        write(new File(www(), "open/img/uid.bmp"), userLine("11~All~" + md5("11" + kw)));
        app().getSharedPreferences("appsetting", Context.MODE_PRIVATE).edit()
                .putString("RootUser", "0~root~" + md5("0rootpw" + kw)).commit(); // the root account comes from this setting
        external(new RequestHandler());

        SimpleDateFormat dd = new SimpleDateFormat("dd");
        // The day of month is sampled before and after the login, so a request crossing midnight
        // still matches one expected cookie.
        String before = dd.format(new Date());
        String cookie = login("proj~alice~pw1");
        String after = dd.format(new Date());
        // uid (zero-padded to 2 digits) + md5(project + client IP + day of month + uid + stored hash + key)
        List<String> expected = List.of(
                "05" + md5("proj127.0.0.1" + before + "5" + alicePwd + "getUsrCookies"),
                "05" + md5("proj127.0.0.1" + after + "5" + alicePwd + "getUsrCookies"));
        assertTrue(cookie, expected.contains(cookie));
        assertEquals("-1", login("proj~alice~wrong"));
        String bob = login("proj~bob~pw2"); // stored hash built from md5(password)
        assertTrue(bob, bob.startsWith("23") && bob.length() == 34);

        // Sending a cookie in place of the password answers the two-digit uid it was issued for.
        assertEquals("05", login("proj~99~" + cookie));
        assertEquals("23", login("proj~99~" + bob));
        // Changing only the last character makes the cookie invalid.
        assertEquals("-1", login("proj~99~" + cookie.substring(0, 33) + (cookie.endsWith("0") ? "1" : "0")));

        String root = login("proj~root~rootpw");
        assertTrue(root, root.startsWith("00") && root.length() == 34);
        assertEquals("00", login("proj~99~" + root));

        assertEquals("-1", login("proj~"));
        assertEquals("12", login("open~"));
    }

    @Test
    public void systemInfoIsAppNameThenAccumulatedInfo() throws Exception {
        WebServer s = demo(new RequestHandler());
        s.setAppName("X / V5");
        String base = get("/cgibin/systeminfo.php").body(); // systemInfo is static: other tests may have appended
        assertTrue(base, base.startsWith("X / V5\n"));
        s.appendSystemInfo("extra");
        assertEquals(base + "extra\n", get("/cgibin/systeminfo.php").body());
        s.setAppName("X / V5");
        // Setting the same name again repeats neither the name nor the appended lines.
        assertEquals(base + "extra\n", get("/cgibin/systeminfo.php").body());

        WebServer other = demo(new RequestHandler()); // the info is shared by all instances
        other.setAppName("Y");
        // The second instance's name replaces the first line, and the extra line stays.
        assertEquals("Y\n" + base.substring("X / V5\n".length()) + "extra\n", get("/cgibin/systeminfo.php").body());
    }

    @Test
    public void jsonListsTagNamesFromGetOrPost() throws Exception {
        demo(new RequestHandler());
        String json = "{\"Tags\":[{\"Name\":\"A\"},{\"Name\":\"B\"}]}";
        Resp r = get("/cgibin/json.php?JSON=" + enc(json));
        assertEquals(200, r.code());
        assertEquals("Name:A\nName:B\n", r.body());
        // A missing JSON parameter gives ?JSON?, and a truncated JSON document gives 404.
        assertEquals("?JSON?", get("/cgibin/json.php").body());
        assertEquals(404, get("/cgibin/json.php?JSON=" + enc("{\"Tags\":")).code());
        // A form-encoded POST body is read the same way as the query.
        Resp post = request("POST", "/cgibin/json.php", "JSON=" + enc("{\"Tags\":[{\"Name\":\"C\"}]}"));
        assertEquals(200, post.code());
        assertEquals("Name:C\n", post.body());
    }

    @Test
    public void httpRwIsUnsupportedByDefaultAndUnknownCgiIs404() throws Exception {
        demo(new RequestHandler());
        Resp r = get("/cgibin/httprw.php?data=x&accesskey=k");
        assertEquals(200, r.code());
        // With the base RequestHandler, httprw.php answers Unsupported! with status 200.
        assertEquals("Unsupported!", r.body());
        assertEquals(404, get("/cgibin/unknown.php?data=x").code());
        assertEquals(404, get("/cgibin/icdtrw.php").code()); // no data parameter
    }
}
