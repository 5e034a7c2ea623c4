/*
 * Keeps, for one Modbus unit id, a table of requested addresses in each of the four register kinds
 * and drives their exchange with the device one request at a time. Callers register interest
 * through request and addValue, and poll rebuilds the sorted key arrays and ticks every PollState.
 * Only addresses present in those arrays are seen by process. Each process call alternates between
 * sending one pending holding-register or coil write and reading one contiguous block. The scan
 * and write cursors kept in fields let the next call resume where the last one stopped, and read
 * replies flow back through setValue into the matching PollState.
 */
package tw.com.elnelio.modbus.register;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import tw.com.elnelio.log.Logger;
import tw.com.elnelio.bitset.BitArray;
import tw.com.elnelio.modbus.register.PollState.PollStatus;
import tw.com.elnelio.modbus.tcp.ModbusConnection;
import tw.com.elnelio.value.MutableValue;
import tw.com.elnelio.value.Value;
import tw.com.elnelio.value.WritableValue;

public class SlaveUnit {
    /**
     * Coils and discrete inputs are single bits, while hold_reg and input_reg are 16-bit words;
     * the order in which process visits the kinds is fixed in process, not by the order of these
     * constants.
     */
    public enum RegisterType {
        coil,
        input,
        hold_reg,
        input_reg
    }

    /**
     * Sorted snapshots of each map's keys, rebuilt only by poll; they are null until the first
     * poll or while a map is empty, which makes the scan and write helpers do nothing for that
     * kind.
     */
    private Integer[] holdRegKeys, inputRegKeys, inputKeys, coilKeys;

    /**
     * State per Modbus address (0..65535) for each register kind; this class adds entries but
     * never removes them.
     */
    private HashMap<Integer, PollState> holdRegs = new HashMap<Integer, PollState>(),
                                            inputRegs = new HashMap<Integer, PollState>(),
                                            inputs = new HashMap<Integer, PollState>(),
                                            coils = new HashMap<Integer, PollState>();

    private boolean enabled = false;
    private int unitId = 1; // 1-byte address range
    /**
     * Set after a read so that the next process call first tries to send a write.
     */
    private boolean polling = false;
    /**
     * scanStart and scanCount mark the last block read of pollType, and the next scan starts at
     * scanStart + scanCount; lastWriteAddress is the last address written of lastWriteType, and -1
     * means start from the lowest key.
     */
    private int scanStart = -1, lastWriteAddress = -1;
    private RegisterType pollType = RegisterType.coil, lastWriteType = RegisterType.coil;
    private int scanCount = 0;

    /**
     * Ids outside 0..255 fall back to the default of 1, so new SlaveUnit(300) addresses unit 1.
     */
    public SlaveUnit(int unitId) {
        if (unitId < 0 || unitId > 255) {
            unitId = this.unitId;
        }
        this.unitId = unitId;
    }

    /**
     * Reads scanCount input registers starting at scanStart and hands each value to setValue. The
     * block must hold 1 to 127 addresses and end at or before 65536, otherwise nothing is sent. A
     * reply is applied only when it has exactly scanCount values, and any exception is logged and
     * resets the connection if it is still connected.
     */
    private void readInputRegisters(int scanStart, int scanCount, ModbusConnection master) {
        if (scanCount > 0 && scanCount < 128 && scanStart >= 0 && scanStart + scanCount <= 65536) {
            try {
                master.prepare();
                master.ensureConnected();
                Value[] inputRegisters = master.readInputRegisters(unitId, scanStart, scanCount);
                if (inputRegisters != null && inputRegisters.length == scanCount) {
                    for (int index = 0; index < inputRegisters.length; index++) {
                        setValue(scanStart + index, RegisterType.input_reg, inputRegisters[index].getValue());
                    }
                }
            } catch (Exception ex) {
                Logger.printConsole("Tcp :" + ex.toString());
                if (master.isConnected()) {
                    master.reset();
                }
            }
        }
    }

    /**
     * Passes the elapsed time to each PollState listed in the snapshot; the containsKey check
     * skips snapshot keys missing from the map, and an exception ends the pass for this kind after
     * logging.
     */
    private void tickRegisters(HashMap<Integer, PollState> registers, Integer[] registerKeys, int elapsed) {
        if (registerKeys == null) return;
        try {
            for (int index = 0; index < registerKeys.length; index++) {
                if (registers.containsKey(registerKeys[index])) {
                    registers.get(registerKeys[index]).tick(elapsed);
                }
            }
        } catch (Exception ex) {
            Logger.printConsole("Tcp" + ex.toString());
        }
    }

    /**
     * Gate only for creating new entries in request and addValue; existing entries are still
     * served when it returns false.
     */
    private boolean isAllowed() {
        return RegisterCache.canProceed();
    }

    /**
     * Chooses the next block to read for one register kind and sends it, returning true once a
     * block is chosen even if the read is rejected by its range check or fails. The scan begins
     * just past the previous block and takes the first address whose poll is due as the block
     * start. It then widens the block over each later key lying less than 10 past the block's
     * current end, due or not, and calls startTimeout on every covered entry.
     */
    private boolean scanAndRespond(HashMap<Integer, PollState> registers, RegisterType registersType, ModbusConnection master, int maxResponseBytes, Integer[] registerKeys) {
        if (registerKeys == null) return false;
        // With the initial -1 and 0 this gives -1, so a fresh scan considers every key.
        scanStart += scanCount;
        int count = 0, start = -1;
        for (int index = 0; index < registerKeys.length; index++) {
            if (registers.containsKey(registerKeys[index])) {
                int modbusAddress = registerKeys[index];
                PollState state = registers.get(modbusAddress);
                if (modbusAddress >= scanStart) {
                    if (start < 0 && state.isPollDue()) {
                        start = modbusAddress;
                        state.startTimeout();
                        count = 1;
                    } else {
                        // Gaps of up to 9 unrequested addresses are read as part of the block;
                        // setValue drops their values because they have no entry.
                        if (start >= 0 && modbusAddress < start + count + 10) {
                            count = modbusAddress - start + 1;
                            // Estimated reply size: 5 bytes plus 1 byte per 8 bits for coils and
                            // inputs, or 2 bytes per word for registers.
                            int responseByteCount = 5;
                            if (registersType == RegisterType.coil || registersType == RegisterType.input) {
                                responseByteCount += (count + 7) / 8;
                            } else {
                                responseByteCount += count * 2;
                            }
                            state.startTimeout();
                            // For holding registers with maxResponseBytes 64 the limit is 60: 27
                            // words give 59 bytes and the block keeps growing, 28 words give 61
                            // and end it, so a dense run is read 28 at a time.
                            if (responseByteCount < maxResponseBytes - 4) {
                                continue;
                            }
                            // If this response is reasonably large, send it
                            break;
                        }
                    }
                }
            }
        }

        // Storing the chosen block lets the following call resume after it, since the next scan
        // starts at scanStart + scanCount.
        if (start >= 0 && count > 0) {
            scanStart = start;
            scanCount = count;
            switch (registersType) {
                case coil:
                    readCoils(start, count, master);
                    return true;
                case input:
                    readDiscreteInputs(start, count, master);
                    return true;
                case hold_reg:
                    readHoldingRegisters(start, count, master);
                    return true;
                case input_reg:
                    readInputRegisters(start, count, master);
                    return true;
                default:
                    break;

            }
        }
        return false;
    }

    /**
     * Sends one pending write for a holding register or coil: the first key above lastWriteAddress
     * whose entry is dirty and in Wait or Ok status. It returns true once such an entry is found
     * and a write is attempted, even if the attempt threw, so a failed write still uses this
     * call's turn. In that case the entry stays dirty and is tried again once the cursor has been
     * reset to -1.
     */
    private boolean sendWrite(HashMap<Integer, PollState> registers, Integer[] registerKeys, RegisterType registerType, ModbusConnection master) {
        if (registerKeys == null) return false;
        for (int index = 0; index < registerKeys.length; index++) {
            if (registers.containsKey(registerKeys[index])) {
                int modbusAddress = registerKeys[index];

                if (modbusAddress > lastWriteAddress) {
                    PollState state = registers.get(modbusAddress);
                    if (state.getStatus() == PollStatus.Wait || state.getStatus() == PollStatus.Ok) {
                        if (state.isDirty()) {
                            lastWriteType = registerType;
                            lastWriteAddress = modbusAddress;
                            state.startTimeout();
                            if (registerType == RegisterType.hold_reg) {
                                try {
                                    MutableValue dirtyValue = new MutableValue(state.getValue());
                                    master.prepare();
                                    master.ensureConnected();
                                    master.writeRegister(unitId, lastWriteAddress, dirtyValue);
                                    // Cleared only after the write call returns without an
                                    // exception.
                                    state.setDirty(false);
                                    RegisterCache.enabled = true;
                                } catch (Exception ex) {
                                    Logger.printConsole("Tcp :" + ex.toString());
                                    if (master.isConnected()) {
                                        master.reset();
                                    }
                                }
                                return true;
                            } else if (registerType == RegisterType.coil) {
                                try {
                                    master.prepare();
                                    master.ensureConnected();
                                    // Any positive stored value writes the coil on; zero or a
                                    // negative value writes it off.
                                    master.writeCoil(unitId, lastWriteAddress, state.getValue() > 0);
                                    state.setDirty(false);
                                    RegisterCache.enabled = true;
                                } catch (Exception ex) {
                                    Logger.printConsole("Tcp :" + ex.toString());
                                    if (master.isConnected()) {
                                        master.reset();
                                    }
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the map's keys in ascending order, or null when the map is empty; every caller
     * treats null as nothing to scan.
     */
    private Integer[] sortedKeys(HashMap<Integer, PollState> map) {
        if (map.size() > 0) {
            Integer[] keys = new Integer[map.size()];
            Iterator<Integer> it = map.keySet().iterator();
            int index = 0;
            while (it.hasNext()) {
                keys[index] = it.next();
                index = index + 1;
            }
            Arrays.sort(keys);
            return keys;
        }
        return null;
    }

    /**
     * Same range limits, length check and error handling as readInputRegisters, applied to holding
     * registers.
     */
    private void readHoldingRegisters(int scanStart, int scanCount, ModbusConnection master) {
        if (scanCount > 0 && scanCount < 128 && scanStart >= 0 && scanStart + scanCount <= 65536) {
            try {
                master.prepare();
                master.ensureConnected();
                WritableValue[] outputs = master.readHoldingRegisters(unitId, scanStart, scanCount);
                if (outputs != null && outputs.length == scanCount) {
                    for (int i = 0; i < outputs.length; i++) {
                        setValue(scanStart + i, RegisterType.hold_reg, outputs[i].getValue());
                    }
                }
            } catch (Exception ex) {
                Logger.printConsole("Tcp :" + ex.toString());
                if (master.isConnected()) {
                    master.reset();
                }
            }
        }
    }

    /**
     * Bit i of the reply is stored as 1 or 0 for address scanStart + i. The reply is accepted when
     * it holds at least scanCount / 8 bytes in integer division, so 10 inputs need at least 1
     * byte.
     */
    private void readDiscreteInputs(int scanStart, int scanCount, ModbusConnection master) {
        if (scanCount > 0 && scanCount < 128 && scanStart >= 0 && scanStart + scanCount <= 65536) {
            try {
                master.prepare();
                master.ensureConnected();
                BitArray discreteInputs = master.readDiscreteInputs(unitId, scanStart, scanCount);
                // fail silently
                if (discreteInputs != null && discreteInputs.getByteCount() >= scanCount / 8) {
                    for (int index = 0; index < scanCount; index++) {
                        int newValue = discreteInputs.getBit(index) ? 1 : 0;
                        setValue(scanStart + index, RegisterType.input, newValue);
                    }
                }
            } catch (Exception ex) {
                Logger.printConsole("Tcp :" + ex.toString());
                if (master.isConnected()) {
                    master.reset();
                }
            }
        }
    }

    /**
     * Coil counterpart of readDiscreteInputs, with the same range and byte-count checks.
     */
    private void readCoils(int deviceRegister, int quantity, ModbusConnection master) {
        if (quantity > 0 && quantity < 128 && deviceRegister >= 0 && deviceRegister + quantity <= 65536) {
            try {
                master.prepare();
                master.ensureConnected();
                BitArray coils = master.readCoils(unitId, deviceRegister, quantity);
                if (coils != null && coils.getByteCount() >= quantity / 8) {
                    for (int i = 0; i < quantity; i++) {
                        int newValue = coils.getBit(i) ? 1 : 0;
                        setValue(deviceRegister + i, RegisterType.coil, newValue);
                    }
                }
            } catch (Exception ex) {
                Logger.printConsole("Tcp :" + ex.toString());
                if (master.isConnected()) {
                    master.reset();
                }
            }
        }
    }

    /**
     * Returns the cached result for an address. The first time an address is asked for and
     * isAllowed permits, it registers a new PollState and reports Wait, but the entry is not
     * scanned until the next poll rebuilds the key arrays. When new entries are not allowed it
     * reports Restricted without storing anything, so later calls ask again.
     */
    public int request(int registerIndex, RegisterType registerType) {
        if (registerIndex < 0 || registerIndex > 65535) {
            // Invalid register address
            return PollState.statusToCode(PollStatus.Error);
        }
        switch (registerType) {
            case coil:
                if (coils.containsKey(registerIndex)) {
                    return coils.get(registerIndex).getResult();
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.coil);
                    coils.put(registerIndex, state);
                    return PollState.statusToCode(PollStatus.Wait);
                } else {
                    return PollState.statusToCode(PollStatus.Restricted);
                }

            case input:
                if (inputs.containsKey(registerIndex)) {
                    return inputs.get(registerIndex).getResult();
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.input);
                    inputs.put(registerIndex, state);
                    return PollState.statusToCode(PollStatus.Wait);
                } else {
                    return PollState.statusToCode(PollStatus.Restricted);
                }

            case hold_reg:
                if (holdRegs.containsKey(registerIndex)) {
                    return holdRegs.get(registerIndex).getResult();
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.hold_reg);
                    holdRegs.put(registerIndex, state);
                    return PollState.statusToCode(PollStatus.Wait);
                } else {
                    return PollState.statusToCode(PollStatus.Restricted);
                }

            case input_reg:
                if (inputRegs.containsKey(registerIndex)) {
                    return inputRegs.get(registerIndex).getResult();
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.input_reg);
                    inputRegs.put(registerIndex, state);
                    return PollState.statusToCode(PollStatus.Wait);
                } else {
                    return PollState.statusToCode(PollStatus.Restricted);
                }

            default:
                return PollState.statusToCode(PollStatus.Error);
        }
    }

    /**
     * process and its helpers use only the key arrays rebuilt here, so entries added after the
     * last poll are neither read nor written until the next one; afterwards each entry is ticked
     * by elapsed.
     */
    public void poll(int elapsed) {
        holdRegKeys = sortedKeys(holdRegs);
        inputRegKeys = sortedKeys(inputRegs);
        inputKeys = sortedKeys(inputs);
        coilKeys = sortedKeys(coils);
        tickRegisters(holdRegs, holdRegKeys, elapsed);
        tickRegisters(inputRegs, inputRegKeys, elapsed);
        tickRegisters(inputs, inputKeys, elapsed);
        tickRegisters(coils, coilKeys, elapsed);
    }

    /**
     * Delivers a value read from the device to an existing entry via acceptResponse. Addresses
     * with no entry, such as gap addresses inside a block, are dropped, and no entry is created.
     */
    public void setValue(int registerIndex, RegisterType registerType, int newValue) {
        if (registerIndex < 0 || registerIndex > 65535) {
            // ignore invalid request
            return;
        }
        switch (registerType) {
            case hold_reg:
                if (holdRegs.containsKey(registerIndex)) {
                    holdRegs.get(registerIndex).acceptResponse(newValue);
                }
                break;
            case input_reg:
                if (inputRegs.containsKey(registerIndex)) {
                    inputRegs.get(registerIndex).acceptResponse(newValue);
                }
                break;
            case input:
                if (inputs.containsKey(registerIndex)) {
                    inputs.get(registerIndex).acceptResponse(newValue);
                }
                break;
            case coil:
                if (coils.containsKey(registerIndex)) {
                    coils.get(registerIndex).acceptResponse(newValue);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Performs at most one exchange with the device and returns true if one was attempted. On
     * calls where polling is set it first tries a write, beginning with the kind written last so
     * that writes to one kind continue in address order. The write cursor resets to -1 before the
     * search moves to the other kind. Otherwise, or when nothing is dirty, it reads one block,
     * trying up to four kinds in turn.
     */
    public boolean process(ModbusConnection master, int maxResponseBytes) {
        if (polling) {
            // Every other call sends a pending write before reading
            polling = false;
            if (lastWriteType == RegisterType.coil) {
                if (sendWrite(coils, coilKeys, RegisterType.coil, master)) {
                    return true;
                }

                lastWriteAddress = -1;
                if (sendWrite(holdRegs, holdRegKeys, RegisterType.hold_reg, master)) {
                    return true;
                }
            } else {
                if (sendWrite(holdRegs, holdRegKeys, RegisterType.hold_reg, master)) {
                    return true;
                }

                lastWriteAddress = -1;
                if (sendWrite(coils, coilKeys, RegisterType.coil, master)) {
                    return true;
                }
            }
        }
        polling = true;
        HashMap<Integer, PollState> registers;
        Integer[] keys;
        // Try each of the four register types once
        for (int attempt = 4; attempt > 0; attempt = attempt - 1) {
            switch (pollType) {
                case coil:
                    registers = coils;
                    keys = coilKeys;
                    break;
                case hold_reg:
                    registers = holdRegs;
                    keys = holdRegKeys;
                    break;
                case input:
                    registers = inputs;
                    keys = inputKeys;
                    break;
                default:
                    registers = inputRegs;
                    keys = inputRegKeys;
                    break;
            }

            // A kind that read keeps pollType and its window, so the next read resumes after that
            // block; a kind with nothing due resets the window and the rotation moves coil, input,
            // hold_reg, input_reg, then back to coil.
            if (scanAndRespond(registers, pollType, master, maxResponseBytes, keys)) {
                return true;
            }
            // Reset indices
            scanStart = -1;
            scanCount = 0;

            switch (pollType) {
                case coil:
                    pollType = RegisterType.input;
                    break;
                case input:
                    pollType = RegisterType.hold_reg;
                    break;
                case hold_reg:
                    pollType = RegisterType.input_reg;
                    break;
                default:
                    pollType = RegisterType.coil;
                    break;
            }
        }
        return false;
    }

    /**
     * Passes a caller value to the entry's updateValue, creating the entry first when it is new
     * and isAllowed permits; otherwise a new address is dropped silently. Only holding-register
     * and coil entries are ever passed to sendWrite, so values given to the input kinds are never
     * written to the device.
     */
    public void addValue(int registerIndex, RegisterType registerType, int newValue) {
        if (registerIndex < 0 || registerIndex > 65535) {
            // ignore invalid request
            return;
        }
        switch (registerType) {
            case hold_reg:
                if (holdRegs.containsKey(registerIndex)) {
                    holdRegs.get(registerIndex).updateValue(newValue);
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.hold_reg);
                    state.updateValue(newValue);
                    holdRegs.put(registerIndex, state);
                }
                break;
            case input_reg:
                if (inputRegs.containsKey(registerIndex)) {
                    inputRegs.get(registerIndex).updateValue(newValue);
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.input_reg);
                    state.updateValue(newValue);
                    inputRegs.put(registerIndex, state);
                }
                break;
            case input:
                if (inputs.containsKey(registerIndex)) {
                    inputs.get(registerIndex).updateValue(newValue);
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.input);
                    state.updateValue(newValue);
                    inputs.put(registerIndex, state);
                }
                break;
            case coil:
                if (coils.containsKey(registerIndex)) {
                    coils.get(registerIndex).updateValue(newValue);
                } else if (isAllowed()) {
                    PollState state = new PollState(RegisterType.coil);
                    state.updateValue(newValue);
                    coils.put(registerIndex, state);
                }
                break;
            default:
                break;

        }
    }
}
