/*
 * The app's start on these machines, not a test: it asserts nothing. Robolectric, the app's Android
 * host here, runs only through JUnit, so this is a JUnit class; its name matches none of surefire's
 * test patterns, so `mvn -B test` leaves it out. Run it as `mvn -B test -Dtest=RunApp [-Dport=N]`
 * and stop it with Ctrl-C. It starts a j2mod Modbus TCP slave on 127.0.0.1 port 5020, unit 1, as a
 * stand-in for the device that the app polls, creates MainActivity as Android does, and keeps idling
 * the main looper so that the app's posted work runs.
 */
package tw.com.elnelio.webhmimodbus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private static final int DEVICE_PORT = 5020;

    @Test
    public void run() throws Exception {
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("appsetting", Context.MODE_PRIVATE);
        String port = System.getProperty("port");
        if (port != null) {
            sp.edit().putInt("HttpPort", Integer.parseInt(port)).commit();
        }

        SimpleProcessImage image = new SimpleProcessImage(1);
        for (int i = 0; i < 16; i++) {
            image.addDigitalOut(new SimpleDigitalOut(i % 2 == 1));
            image.addDigitalIn(new SimpleDigitalIn(i % 3 == 0));
            image.addRegister(new SimpleRegister(100 + i));
            image.addInputRegister(new SimpleInputRegister(200 + i));
        }
        ModbusSlave device = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), DEVICE_PORT, 5, false);
        device.addProcessImage(1, image);
        device.open();

        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("HMI Pages: open http://127.0.0.1:" + sp.getInt("HttpPort", 8080) + "/");
        System.out.println("Modbus TCP device stand-in: 127.0.0.1$" + DEVICE_PORT + ", unit 1, e.g. "
                + "/cgibin/icdtrw.php?data=R127.0.0.1$" + DEVICE_PORT + ";CO1");
        System.out.println("Stop with Ctrl-C.");
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
