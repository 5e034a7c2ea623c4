/*
 * Tracks the polling life of one register: its status, its last value, a dirty flag for a locally
 * changed value, and three counters that tick() advances by the time that has passed. tick()
 * counts down a discard window and a response timeout, and sets Discard or Timeout when either
 * runs out. startTimeout() arms the timeout when a request goes out, and acceptResponse() takes
 * the reply and clears the timeout. updateValue() and getResult() both re-arm the discard window,
 * so polling continues only while the register is being written or read. statusToCode() and
 * codeToStatus() map statuses onto negative ints outside 0..65535, so one int can carry either a
 * register word or a status.
 */
package tw.com.elnelio.modbus.register;

public class PollState {
    /**
     * The time allowed without a read or write before tick() switches the status to Discard and
     * isPollDue() turns false.
     */
    private final int discardTime = 40000;
    private final int timeoutTime = 30000;
    private SlaveUnit.RegisterType registerType;
    private PollStatus status;
    private int value;
    private boolean dirty;
    private int elapsed;
    private int timeoutCountdown;
    private int discardCountdown;

    public enum PollStatus {
        Ok,
        Error,
        Wait,
        Timeout,
        Discard,
        Restricted
    }

    public PollState(SlaveUnit.RegisterType aRegisterType) {
        value = -1;
        elapsed = 0;
        timeoutCountdown = 0;
        dirty = false;
        status = PollStatus.Wait;
        discardCountdown = discardTime;
        registerType = aRegisterType;
    }

    /**
     * Every non-Ok code is below 0, so it can never be mistaken for a 16-bit register word;
     * getResult() returns the value itself for Ok rather than this 0.
     */
    public static int statusToCode(PollStatus status) {
        int code = 0;
        switch (status) {
            case Ok:
                code = 0;
                break;
            case Error:
                code = -65536;
                break;
            case Wait:
                code = -65537;
                break;
            case Timeout:
                code = -65538;
                break;
            case Discard:
                code = -65539;
                break;
            case Restricted:
                code = -65540;
                break;
        }
        return code;
    }

    /**
     * Any value in 0..65535 counts as Ok, and any other number not listed, including anything
     * above 65535, maps to Error.
     */
    public static PollStatus codeToStatus(int code) {
        PollStatus status;
        if (code >= 0 && code <= 65535) {
            status = PollStatus.Ok;
        } else {
            switch (code) {
                case -65540:
                    status = PollStatus.Restricted;
                    break;
                case -65539:
                    status = PollStatus.Discard;
                    break;
                case -65538:
                    status = PollStatus.Timeout;
                    break;
                case -65537:
                    status = PollStatus.Wait;
                    break;
                case -65536:
                    return PollStatus.Error;
                default:
                    return PollStatus.Error;
            }
        }
        return status;
    }

    /**
     * Zeroing the countdown cancels any pending timeout.
     */
    public void setDirty(boolean newDirty) {
        dirty = newDirty;
        timeoutCountdown = 0;
    }

    /**
     * A poll is due once at least 900 units have passed since the last response or request, for
     * example after two tick(500) calls from zero.
     */
    public boolean isPollDue() {
        return (status != PollStatus.Discard && elapsed >= 900 && discardCountdown > 0);
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean tick(int deltaTime) {
        boolean timedOut = false;
        // elapsed only needs to pass the 900 threshold, so it stops growing once it reaches 5000
        // and can overshoot by at most one deltaTime.
        if (elapsed < 5000)
            elapsed += deltaTime;
        if (discardCountdown > 0) {
            if (discardCountdown > deltaTime) {
                discardCountdown -= deltaTime;
            } else {
                status = PollStatus.Discard;
                discardCountdown = 0;
                timeoutCountdown = 0;
            }
        }
        if (timeoutCountdown > 0) {
            if (timeoutCountdown > deltaTime) {
                timeoutCountdown -= deltaTime;
            } else {
                status = PollStatus.Timeout;
                timeoutCountdown = 0;
            }
        }
        // This is true on every tick while the status stays Timeout, not only on the tick that set
        // it.
        if (status == PollStatus.Timeout)
            timedOut = true;
        return timedOut;
    }

    public PollStatus getStatus() {
        return status;
    }

    /**
     * A dirty value is still waiting to be written, so a reply must not overwrite it; only a
     * Timeout is cleared back to Wait.
     */
    public void acceptResponse(int newValue) {
        if (!dirty) {
            value = newValue;
            status = PollStatus.Ok;
        } else if (status == PollStatus.Timeout) {
            status = PollStatus.Wait;
        }
        elapsed = 0;
        timeoutCountdown = 0;
    }

    public void startTimeout() {
        // Arms the timeout only if it is not already running, so repeated sends do not push the
        // deadline back.
        if (timeoutCountdown == 0)
            timeoutCountdown = timeoutTime;
        elapsed = 0;
    }

    /**
     * Any write re-arms the discard window; only a changed value is marked dirty, and a status
     * that is not Ok falls back to Wait.
     */
    public void updateValue(int newValue) {
        discardCountdown = discardTime;
        if (newValue != value) {
            value = newValue;
            dirty = true;
            if (status != PollStatus.Ok)
                status = PollStatus.Wait;
        }
    }

    public int getValue() {
        return value;
    }

    /**
     * Reading re-arms the discard window and wakes a discarded register back to Wait, so it is
     * polled again.
     */
    public int getResult() {
        discardCountdown = discardTime;
        if (status == PollStatus.Discard)
            status = PollStatus.Wait;
        return (status == PollStatus.Ok) ? value : statusToCode(status);
    }
}
