/*
 * Starts a j2mod TCP slave on a free loopback port before each test, with unit 1 holding 16 coils,
 * discrete inputs, holding registers and input registers, and checks reads and writes three ways:
 * through the HTTP chain, through a TcpServer driven by hand, and through ModbusConnection
 * directly. tearDown flushes RegisterCache's static devices and closes every slave so no test sees
 * another's devices or port.
 */
package tw.com.elnelio.modbus.register;

import static org.junit.Assert.*;

import com.ghgande.j2mod.modbus.procimg.*;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import java.io.InputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tw.com.elnelio.modbus.register.PollState.PollStatus;
import tw.com.elnelio.modbus.register.SlaveUnit.RegisterType;
import tw.com.elnelio.modbus.tcp.ModbusConnection;
import tw.com.elnelio.web.WebServer;
import tw.com.elnelio.webhmimodbus.TextConverter;

/** Modbus TCP reads and writes against a j2mod slave on 127.0.0.1, through the web chain and TcpServer. */
@RunWith(RobolectricTestRunner.class)
public class ModbusTest {
    /**
     * The code readValue gives while no poll has answered yet.
     */
    private static final int WAIT = PollState.statusToCode(PollStatus.Wait);
    private SimpleProcessImage image = new SimpleProcessImage(1);
    private int port, httpPort;
    private WebServer web;
    private TcpServer tcp;

    private static int freePort() throws Exception {
        // Port 0 lets the system choose a free port, which is released when the socket closes so
        // the caller can bind it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Presets: coil 5 on, discrete input 2 on, holding register 3 at 1234, input register 4 at
        // 4321, all others off or 0.
        for (int i = 0; i < 16; i++) {
            image.addDigitalOut(new SimpleDigitalOut(i == 5));
            image.addDigitalIn(new SimpleDigitalIn(i == 2));
            image.addRegister(new SimpleRegister(i == 3 ? 1234 : 0));
            image.addInputRegister(new SimpleInputRegister(i == 4 ? 4321 : 0));
        }
        port = freePort();
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getByName("127.0.0.1"), port, 5, false);
        slave.addProcessImage(1, image);
        slave.open();
    }

    @After
    public void tearDown() {
        RegisterCache.flush();
        if (tcp != null) tcp.close();
        if (web != null) web.stop();
        ModbusSlaveFactory.close();
    }

    /** Serves like MainActivity in demo mode and sends data to icdtrw.php over HTTP. */
    private String get(String data) throws Exception {
        // The first call builds the web server and starts RegisterCache's poll thread; later calls
        // reuse both.
        if (web == null) {
            httpPort = freePort();
            web = new WebServer(httpPort, RuntimeEnvironment.getApplication(), true, new TextConverter());
            RegisterCache.startPolling();
        }
        URL url = new URL("http://127.0.0.1:" + httpPort + "/cgibin/icdtrw.php?data=" + URLEncoder.encode(data, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    interface Check { boolean done() throws Exception; }

    /** Waits up to 10 s; with drive set, passes time to tcp and lets it poll like RegisterCache's loop. */
    private boolean await(boolean drive, Check check) throws Exception {
        // At most 100 rounds of 100 ms; the check runs once more after the loop so the final state
        // decides.
        for (int i = 0; i < 100 && !check.done(); i++) {
            if (drive) {
                // Mimics one pass of RegisterCache's loop for a TcpServer that is not registered
                // there.
                tcp.tick(100);
                tcp.startPolling();
            }
            Thread.sleep(100);
        }
        return check.done();
    }

    @Test
    public void webReadAnswersWaitThenTheDeviceValue() throws Exception {
        String data = "R127.0.0.1$" + port + ";CO5";
        String first = get(data);
        // Nothing has been polled yet, so the first reply carries the Wait status.
        assertTrue(first, first.startsWith("127.0.0.1$" + port + ";DT=") && first.endsWith(";CO5=Wait;"));
        // An array so the lambda can keep the last reply for the failure message.
        String[] reply = {first};
        // formatValue's format strings are hidden (empty), so a known value shows as "CO5=;"
        assertTrue(reply[0], await(false, () -> (reply[0] = get(data)).endsWith(";CO5=;")));
    }

    @Test
    public void webWriteAnswersOkAndReachesTheDevice() throws Exception {
        assertEquals("Ok", get("W127.0.0.1$" + port + ";CO7=1"));
        // No driving here: the write reaches the slave through RegisterCache's own poll thread.
        assertTrue(await(false, () -> image.getDigitalOut(7).isSet()));
    }

    @Test
    public void tcpServerReadsEachRegisterTypeAndWritesHoldingRegister() throws Exception {
        tcp = new TcpServer("127.0.0.1$" + port);
        assertEquals(WAIT, tcp.readValue(1, 3, RegisterType.hold_reg));
        assertEquals(WAIT, tcp.readValue(1, 4, RegisterType.input_reg));
        assertEquals(WAIT, tcp.readValue(1, 2, RegisterType.input));
        // Expected polled values are holding register 3, input register 4 and discrete input 2
        // from the presets.
        assertTrue(await(true, () -> tcp.readValue(1, 3, RegisterType.hold_reg) == 1234
                && tcp.readValue(1, 4, RegisterType.input_reg) == 4321
                && tcp.readValue(1, 2, RegisterType.input) == 1));
        tcp.writeValue(1, 3, RegisterType.hold_reg, 777);
        assertTrue(await(true, () -> image.getRegister(3).getValue() == 777));
        assertEquals(777, tcp.readValue(1, 3, RegisterType.hold_reg));
    }

    @Test
    public void silentDeviceGivesStatusesNeverAValue() throws Exception {
        // The port was freed again, so connecting is refused.
        tcp = new TcpServer("127.0.0.1$" + freePort()); // nothing listens there
        assertEquals(WAIT, tcp.readValue(1, 5, RegisterType.coil));
        for (int i = 0; i < 20; i++) { // 2 s: the poll falls due after 900 ms and fails to connect
            tcp.tick(100);
            tcp.startPolling();
            Thread.sleep(100);
            assertEquals(WAIT, tcp.readValue(1, 5, RegisterType.coil));
        }
        // One large tick passes the reply timeout at once.
        tcp.tick(30000); // the 30 s reply timeout, simulated
        assertEquals(PollState.statusToCode(PollStatus.Timeout), tcp.readValue(1, 5, RegisterType.coil));
    }

    @Test
    public void exceptionReplyThrowsAndLeavesBusyUntilReset() throws Exception {
        ModbusConnection master = new ModbusConnection("127.0.0.1", port);
        master.prepare();
        master.ensureConnected();
        try {
            // The failed exchange throws before busy is cleared, and the socket stays open.
            master.readCoils(1, 100, 1); // the slave has 16 coils: it answers an exception
            fail("exception reply accepted");
        } catch (java.io.IOException expected) {
            assertTrue(master.isBusy() && master.isConnected());
        }
        master.reset();
        assertFalse(master.isBusy() || master.isConnected());
        master.reset(); // not busy: nothing changes
        master.prepare();
        master.ensureConnected();
        // Coil 5 is preset on; a completed exchange clears busy.
        assertTrue(master.readCoils(1, 5, 1).getBit(0));
        assertFalse(master.isBusy());
        master.close();
    }
}
