/*
 * Frames Modbus TCP requests by hand, writes them to one socket and reads each reply on the
 * calling thread; the four reads go through readData, which checks the announced byte count, and
 * the two writes call exchange directly. Calls must run prepare, then ensureConnected, then one
 * read or write, since exchange throws while no socket is open.
 */
package tw.com.elnelio.modbus.tcp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

import tw.com.elnelio.bitset.BitArray;
import tw.com.elnelio.value.DefaultValueFactory;
import tw.com.elnelio.value.Value;
import tw.com.elnelio.value.ValueFactory;
import tw.com.elnelio.value.WritableValue;

/**
 * A Modbus TCP master on a plain socket. prepare marks the connection busy for one exchange; an
 * exchange that completes clears busy, one that fails throws and leaves it set until reset closes
 * the socket.
 */
public class ModbusConnection {
    /**
     * Milliseconds, used both for connecting and as the read timeout, so a device that stops
     * answering makes the read throw after 3 s.
     */
    private static final int TIMEOUT = 3000;
    private final String host;
    private final int port;
    private final ValueFactory factory = new DefaultValueFactory();
    private volatile Socket socket;
    private volatile boolean busy = false;
    private int transactionId = 0;

    public ModbusConnection(String host) {
        this(host, 502);
    }

    public ModbusConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void prepare() {
        busy = true;
    }

    public boolean isBusy() {
        return busy;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void ensureConnected() throws IOException {
        if (!isConnected()) {
            Socket s = new Socket();
            // The new socket is stored only after connect and setSoTimeout succeed, so a failed
            // connect leaves the field unchanged.
            s.connect(new InetSocketAddress(host, port), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            socket = s;
        }
    }

    /**
     * Abandons a failed exchange: closes the socket and clears busy. Does nothing while not busy.
     */
    public void reset() {
        if (busy) {
            close();
            busy = false;
        }
    }

    /**
     * Closes the socket; an exchange under way on it then fails.
     */
    public void close() {
        // Copied to a local so that a concurrent close setting the field to null cannot strike
        // between the check and the use.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
            socket = null;
        }
    }

    public BitArray readCoils(int unitId, int start, int count) throws IOException {
        // (count + 7) / 8 rounds up to whole bytes, so 10 coils ask for 2 bytes; function codes 1
        // to 4 are the standard Modbus reads.
        return BitArray.fromBytesWithLength(readData(unitId, 1, start, count, (count + 7) / 8), count);
    }

    public BitArray readDiscreteInputs(int unitId, int start, int count) throws IOException {
        return BitArray.fromBytesWithLength(readData(unitId, 2, start, count, (count + 7) / 8), count);
    }

    public WritableValue[] readHoldingRegisters(int unitId, int start, int count) throws IOException {
        byte[] data = readData(unitId, 3, start, count, count * 2);
        WritableValue[] values = new WritableValue[count];
        for (int i = 0; i < count; i++) {
            values[i] = factory.createWritableValue(data[2 * i], data[2 * i + 1]);
        }
        return values;
    }

    public Value[] readInputRegisters(int unitId, int start, int count) throws IOException {
        byte[] data = readData(unitId, 4, start, count, count * 2);
        Value[] values = new Value[count];
        for (int i = 0; i < count; i++) {
            values[i] = factory.createFixedValue(data[2 * i], data[2 * i + 1]);
        }
        return values;
    }

    public void writeCoil(int unitId, int address, boolean on) throws IOException {
        // Modbus encodes a coil set to on as 0xFF00 and off as 0x0000.
        exchange(unitId, 5, address, on ? 0xFF00 : 0x0000);
    }

    public void writeRegister(int unitId, int address, WritableValue value) throws IOException {
        exchange(unitId, 6, address, value.getValue());
    }

    /**
     * Sends a read request and gives the data of the reply, which must hold byteCount bytes.
     */
    private byte[] readData(int unitId, int function, int start, int count, int byteCount) throws IOException {
        byte[] pdu = exchange(unitId, function, start, count);
        // The PDU is function code, byte count, then data; the announced count must cover
        // byteCount and the array must really hold it, while any extra bytes are left out of the
        // copy.
        if (pdu.length < 2 || (pdu[1] & 0xff) < byteCount || pdu.length < 2 + byteCount) {
            throw new IOException("Modbus: short reply");
        }
        return Arrays.copyOfRange(pdu, 2, 2 + byteCount);
    }

    /**
     * Sends one request of the form function, two-byte address, two-byte value and gives the
     * reply's PDU (function code first).
     */
    private byte[] exchange(int unitId, int function, int address, int value) throws IOException {
        transactionId = (transactionId + 1) & 0xffff;
        // Seven-byte MBAP header (transaction id, protocol id 0, length 6 for the unit id plus
        // five PDU bytes, unit id), followed by function, address and value, each big-endian.
        byte[] request = {
                (byte) (transactionId >> 8), (byte) transactionId, 0, 0, 0, 6, (byte) unitId,
                (byte) function, (byte) (address >> 8), (byte) address, (byte) (value >> 8), (byte) value
        };
        Socket s = socket;
        if (s == null) {
            throw new IOException("Modbus: not connected");
        }
        OutputStream out = s.getOutputStream();
        out.write(request);
        out.flush();
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[7];
        in.readFully(header);
        // The length field counts the unit id plus the PDU, so the PDU is length - 1 bytes; below
        // 2 there would be no function code to read.
        int length = ((header[4] & 0xff) << 8) | (header[5] & 0xff);
        if (length < 2) {
            throw new IOException("Modbus: short reply");
        }
        byte[] pdu = new byte[length - 1];
        in.readFully(pdu);
        // A set high bit on the function code marks an exception reply whose next byte is the
        // exception code; throwing here skips the clearing of busy below.
        if ((pdu[0] & 0x80) != 0) {
            throw new IOException("Modbus: exception " + (pdu.length > 1 ? pdu[1] & 0xff : 0)
                    + " for function " + function);
        }
        busy = false;
        return pdu;
    }
}
