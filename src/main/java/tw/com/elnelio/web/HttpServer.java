/*
 * Wraps a NanoHTTPD server that starts listening in the constructor: each request goes through
 * adapt, which parses POST and PUT bodies and copies headers, parameters and uploaded-file entries
 * into Properties for serve, and toNano turns the returned Response into NanoHTTPD's form. The
 * base serve answers static files from the root folder when one was given, otherwise from the
 * assets.
 */
package tw.com.elnelio.web;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.HashMap;
import java.util.Properties;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves files from an AssetManager or a root folder; subclasses answer other paths by overriding
 * serve. NanoHTTPD does the HTTP protocol work: each request is handed to serve in the Properties
 * form, with the client's address in the header under "IPAddress", and serveDone is called once
 * the response has been sent.
 */
public class HttpServer {
    private AssetManager assets;
    private File root;
    private final NanoHTTPD httpd;

    public HttpServer(int port, AssetManager assets) throws IOException {
        this.assets = assets;
        // Opening the listener can throw, which then surfaces from this constructor.
        httpd = start(port);
    }

    public HttpServer(int port, File root) throws IOException {
        this.root = root;
        httpd = start(port);
    }

    private NanoHTTPD start(int port) throws IOException {
        NanoHTTPD server = new NanoHTTPD(port) {
            @Override
            public NanoHTTPD.Response serve(IHTTPSession session) {
                return adapt(session);
            }
        };
        // The second argument makes NanoHTTPD's listener thread a daemon, so it does not keep the
        // process alive.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    private NanoHTTPD.Response adapt(NanoHTTPD.IHTTPSession session) {
        Map<String, String> fileMap = new HashMap<String, String>();
        NanoHTTPD.Method method = session.getMethod();
        if (method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PUT) {
            try {
                // A body that cannot be parsed is answered with 400 without calling serve.
                session.parseBody(fileMap);
            } catch (IOException | NanoHTTPD.ResponseException e) {
                return toNano(new Response("400 Bad Request", NanoHTTPD.MIME_PLAINTEXT, e.toString()));
            }
        }
        Properties header = new Properties();
        header.putAll(session.getHeaders());
        // Set after the headers are copied, so it replaces any client header of that name.
        header.setProperty("IPAddress", session.getRemoteIpAddress());
        Properties parms = new Properties();
        parms.putAll(session.getParms());
        Properties files = new Properties();
        files.putAll(fileMap);
        return toNano(serve(session.getUri(), method.name(), header, parms, files));
    }

    private NanoHTTPD.Response toNano(final Response r) {
        final String status = r.status;
        NanoHTTPD.Response.IStatus nanoStatus = new NanoHTTPD.Response.IStatus() {
            @Override
            public String getDescription() {
                return status;
            }

            @Override
            public int getRequestStatus() {
                // Takes the code from the first three characters: "404 Not Found" gives 404.
                return Integer.parseInt(status.substring(0, 3));
            }
        };
        // NanoHTTPD closes the data once it is sent, which hands the response to serveDone.
        InputStream data = new FilterInputStream(r.stream) {
            @Override
            public void close() {
                serveDone(r);
            }
        };
        // A known length gives a fixed-length reply; a negative one, as asset streams have, gives
        // a chunked one.
        return r.length >= 0 ? NanoHTTPD.newFixedLengthResponse(nanoStatus, r.mimeType, data, r.length)
                : NanoHTTPD.newChunkedResponse(nanoStatus, r.mimeType, data);
    }

    /**
     * Serves the file at uri from the assets or the root folder; a folder gives its index.html.
     */
    public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
        // For example "/" becomes "index.html" and "/docs/" becomes "docs/index.html".
        String path = uri.startsWith("/") ? uri.substring(1) : uri;
        if (path.isEmpty() || path.endsWith("/")) {
            path += "index.html";
        }
        // Chosen by NanoHTTPD from the file extension.
        String mimeType = NanoHTTPD.getMimeTypeForFile(path);
        try {
            if (root != null) {
                File base = root.getCanonicalFile();
                File file = new File(base, path).getCanonicalFile();
                // Canonical paths resolve ".." and links, and the appended separator keeps a
                // sibling folder such as www2 from passing as inside www; only regular files are
                // served.
                if (file.getPath().startsWith(base.getPath() + File.separator) && file.isFile()) {
                    return new Response("200 OK", mimeType, new FileInputStream(file), file.length());
                }
            } else if (!("/" + path + "/").contains("/../")) {
                return new Response("200 OK", mimeType, assets.open(path), -1);
            }
        } catch (IOException e) {
            // no such file
        }
        // Reached for a missing file, a path outside the root or containing "..", or when opening
        // fails.
        return new Response("404 Not Found", NanoHTTPD.MIME_PLAINTEXT, "Error 404, file not found.");
    }

    /**
     * Called once each response has been sent.
     */
    public void serveDone(Response r) {
    }

    public void stop() {
        httpd.stop();
    }

    public static class Response {
        public String status;
        public String mimeType;
        public InputStream stream;
        /**
         * Whether serveDone closes the stream.
         */
        public boolean closeStream = true;
        /**
         * Negative when unknown.
         */
        private long length;

        public Response(String status, String mimeType, String text) {
            this(status, mimeType, text.getBytes(Charset.forName("UTF-8")));
        }

        private Response(String status, String mimeType, byte[] bytes) {
            this(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
        }

        Response(String status, String mimeType, InputStream stream, long length) {
            this.status = status;
            this.mimeType = mimeType;
            this.stream = stream;
            this.length = length;
        }
    }
}
