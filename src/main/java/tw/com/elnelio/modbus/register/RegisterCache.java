package tw.com.elnelio.modbus.register;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Answers the web pages' read and write commands for Modbus TCP devices from the values that one
 * TcpServer per connection keeps polling. The commands and replies have the same form as
 * DataCommand's.
 */
public class RegisterCache {
    /**
     * How many register addresses all devices together may track until the next flush.
     */
    private static final int MAX_ADDRESSES = 1000;
    private static final int TICK_MS = 100;
    private static final HashMap<String, TcpServer> servers = new HashMap<String, TcpServer>();
    private static int addressCount = 0;
    private static Thread pollThread;

    /**
     * Set by SlaveUnit after a write went through.
     */
    public static boolean enabled = false;

    /**
     * "R<connection>;<tag>;…" gives "<connection>;DT=…;<tag>=<value>;…", "W<connection>;<tag>=<value>"
     * gives "Ok", anything else "Data Err!". A connection is host or host$port.
     */
    public static synchronized String process(String text) {
        text = text.trim();
        int pos = text.indexOf(";");
        if (pos < 2 || !(text.startsWith("R") || text.startsWith("W"))) {
            return "Data Err!";
        }
        String connection = text.substring(1, pos);
        TcpServer server = servers.get(connection);
        if (server == null) {
            server = new TcpServer(connection);
            servers.put(connection, server);
        }
        String[] tags = text.substring(pos + 1).split(";");
        if (text.startsWith("W")) {
            for (String tag : tags) {
                RegisterValue register = new RegisterValue(tag);
                if (!register.isValued()) {
                    continue;
                }
                server.writeValue(register.getUnitId(), register.getAddress(), register.getRegisterType(), register.getWord(0));
                if (register.isDoubleWord()) {
                    server.writeValue(register.getUnitId(), register.getAddress() + 1, register.getRegisterType(), register.getWord(1));
                }
            }
            return "Ok";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StringBuilder result = new StringBuilder(connection + ";DT=" + sdf.format(Calendar.getInstance().getTime()) + ";");
        for (String tag : tags) {
            if (tag.isEmpty()) {
                continue;
            }
            RegisterValue register = new RegisterValue(tag);
            int word = server.readValue(register.getUnitId(), register.getAddress(), register.getRegisterType());
            int word2 = 0;
            if (register.isDoubleWord()) {
                word2 = server.readValue(register.getUnitId(), register.getAddress() + 1, register.getRegisterType());
            }
            String value;
            if (word < 0) {
                value = PollState.codeToStatus(word).name();
            } else if (word2 < 0) {
                value = PollState.codeToStatus(word2).name();
            } else {
                value = register.formatValue(word, word2);
            }
            result.append(tag).append("=").append(value).append(";");
        }
        return result.toString();
    }

    /**
     * Whether one more register address may be tracked.
     */
    public static synchronized boolean canProceed() {
        if (addressCount >= MAX_ADDRESSES) {
            return false;
        }
        addressCount++;
        return true;
    }

    /**
     * Every 100 ms passes the time to each TcpServer and lets it start its next poll.
     */
    public static synchronized void startPolling() {
        if (pollThread != null) {
            return;
        }
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    synchronized (RegisterCache.class) {
                        for (TcpServer server : servers.values()) {
                            server.tick(TICK_MS);
                            server.startPolling();
                        }
                    }
                    try {
                        Thread.sleep(TICK_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        pollThread.setDaemon(true);
        pollThread.start();
    }

    public static synchronized void stopPolling() {
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Stops polling, closes every connection and forgets all devices and addresses.
     */
    public static synchronized void flush() {
        stopPolling();
        for (TcpServer server : servers.values()) {
            server.close();
        }
        servers.clear();
        addressCount = 0;
    }
}
