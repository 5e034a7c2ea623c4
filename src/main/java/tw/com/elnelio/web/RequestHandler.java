/*
 * Default handler: transform echoes its input unchanged, and processHttpRequest answers every
 * request with "Unsupported!".
 */
package tw.com.elnelio.web;

public class RequestHandler {
    public String transform(String input) {
        return input;
    }

    public String processHttpRequest(String ipAddress, String accessKey, String data) {
        return "Unsupported!";
    }
}
