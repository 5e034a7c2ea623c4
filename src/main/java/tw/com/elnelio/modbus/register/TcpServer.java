/*
 * Shares one Modbus TCP connection among slave units keyed by unit id 0..255, each created on
 * first use by readValue or writeValue. tick advances time for every unit and closes the
 * connection after more than 20 seconds without a transmission. startPolling runs a background
 * pass in which units take turns until one performs an exchange. Calling tick before startPolling
 * lets each unit's key arrays include recently added addresses.
 */
package tw.com.elnelio.modbus.register;

import java.util.concurrent.ConcurrentHashMap;

import tw.com.elnelio.log.Logger;
import tw.com.elnelio.modbus.register.PollState.PollStatus;
import tw.com.elnelio.modbus.tcp.ModbusConnection;

public class TcpServer {
    private Thread pollThread;
    /**
     * Read by the poll thread while callers add units and close clears it.
     */
    private ConcurrentHashMap<Integer, SlaveUnit> slaves = new ConcurrentHashMap<Integer, SlaveUnit>();
    /**
     * Passed to SlaveUnit.process as maxResponseBytes, capping each read block's estimated reply
     * size.
     */
    private final int batchSize = 64;
    /**
     * Last unit id served; the next pass starts at the following id, so units take turns across
     * passes.
     */
    private int slaveIndex = 0;
    private int idleCounter = 0;
    /**
     * Milliseconds since the last transmission, reset by a pass that transmits and by tick once it
     * passes 20000.
     */
    private int elapsed = 0;
    private ModbusConnection connection;

    /**
     * For "plc$1502" the host is "plc" and the port is 1502; a missing or unparsable port, or one
     * outside 1..65534, becomes 502. Without a '$' the whole string goes to the single-argument
     * ModbusConnection constructor.
     */
    public TcpServer(String connectionString) {
        // A '$' separates the host from a specific port
        if (connectionString.contains("$")) {
            String portStringPart = connectionString.substring(
                connectionString.indexOf("$") + 1);
            int port = 502;
            try {
                port = Integer.parseInt(portStringPart);
            } catch (NumberFormatException ex) {
                Logger.logWarning("TcpServer Port", ex.toString());
            }
            if (port <= 0 || port >= 65535) {
                port = 502;
            }

            String hostname = connectionString.substring(0,
                connectionString.indexOf("$"));
            connection = new ModbusConnection(hostname, port);
        } else {
            connection = new ModbusConnection(connectionString);
        }
    }

    private class SendSlaveSub implements Runnable {
        public void run() {
            // Only known slaves count as attempts
            int attempts = slaves.size();
            // Empty ids do not decrement attempts, so with slaves present the loop keeps going
            // through the 0..255 ring until every known slave has had its turn or close() has
            // forgotten them all.
            while (attempts > 0 && !slaves.isEmpty()) {
                // Ids wrap from 255 to 0, so a pass walks the ring starting after the last id
                // served.
                slaveIndex++;
                if (slaveIndex > 255) {
                    slaveIndex = 0;
                }
                if (slaves.containsKey(slaveIndex)) {
                    SlaveUnit slave = slaves.get(slaveIndex);
                    boolean response = false;
                    try {
                        response = slave.process(connection, batchSize);
                    } catch (Exception ex) {
                        Logger.logWarning("SendSlaveSub", "Exception:" + ex.toString());
                    }
                    if (response) {
                        elapsed = 0;
                        // We transmitted this round.
                        break;
                    }
                    attempts = attempts - 1;
                }
            }
        }
    }

    /**
     * Out-of-range ids or addresses get the Error code. Otherwise the unit is created if needed,
     * and it stays in the map even when its request returns Restricted.
     */
    public int readValue(int deviceId, int registerIndex,
                                SlaveUnit.RegisterType registerType) {
        if (deviceId < 0 || deviceId > 255 || registerIndex < 0 || registerIndex > 65535) {
            return PollState.statusToCode(PollStatus.Error);
        }
        if (slaves.containsKey(deviceId)) {
            return slaves.get(deviceId).request(registerIndex, registerType);
        }
        else {
            SlaveUnit slave = new SlaveUnit(deviceId);
            slaves.put(deviceId, slave);
            return slave.request(registerIndex, registerType);
        }

    }

    /**
     * Clearing the slave map makes a running pass stop at its next loop check.
     */
    public void close() {
        if (connection != null) {
            connection.close();
        }
        if (slaves != null) {
            slaves.clear();
        }
    }

    public void tick(int elapsedMilliseconds) {
        elapsed += elapsedMilliseconds;
        if (elapsed > 20000) {
            elapsed = 0;
            connection.close();
        }

        // Each poll rebuilds that unit's sorted key arrays, so addresses added since the last tick
        // become visible to process.
        for (Integer entry : slaves.keySet()) {
            if (slaves.containsKey(entry)) {
                SlaveUnit slave = slaves.get(entry);
                slave.poll(elapsedMilliseconds);
            }
        }
    }

    /**
     * Out-of-range ids or addresses are ignored without any result; otherwise the value goes to
     * the unit's addValue, creating the unit first if needed.
     */
    public void writeValue(int deviceId, int registerIndex,
                                              SlaveUnit.RegisterType registerType,
                                              int newValue) {
        if (deviceId < 0 || deviceId > 255 || registerIndex < 0
            || registerIndex > 65535) {
            return;
        }
        if (slaves.containsKey(deviceId)) {
            slaves.get(deviceId).addValue(registerIndex, registerType, newValue);
        }
        else {
            SlaveUnit slave = new SlaveUnit(deviceId);
            slaves.put(deviceId, slave);
            slave.addValue(registerIndex, registerType, newValue);
        }
    }

    /**
     * A new poll thread starts only when the connection is not busy and the previous thread has
     * ended, or once more than 200 calls have found it busy or the previous thread still running;
     * the reset then abandons the stuck exchange.
     */
    public void startPolling() {
        boolean running = connection.isBusy() || (pollThread != null && pollThread.isAlive());
        if (running) {
            idleCounter++;
        }
        if (idleCounter > 200 || !running) {
            idleCounter = 0;
            connection.reset();
            // Each pass stops at the first unit that transmitted, and process makes at most one
            // request, so a thread sends at most one request.
            pollThread = new Thread(
                new SendSlaveSub()
            );
            pollThread.start();
        }
    }
}
