/*
 * Hands each text the web server asks to transform to RegisterCache.process and returns the
 * result.
 */
package tw.com.elnelio.webhmimodbus;

import tw.com.elnelio.modbus.register.RegisterCache;
import tw.com.elnelio.web.RequestHandler;

public class TextConverter extends RequestHandler {

    @Override
    public String transform(String text) {
        return RegisterCache.process(text);
    }
}
