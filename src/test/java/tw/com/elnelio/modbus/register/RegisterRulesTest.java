package tw.com.elnelio.modbus.register;

import static org.junit.Assert.*;

import org.junit.Test;
import tw.com.elnelio.modbus.register.PollState.PollStatus;
import tw.com.elnelio.modbus.register.SlaveUnit.RegisterType;
import tw.com.elnelio.value.MutableValue;

/** PollState's timing and dirty rules and RegisterValue's tag parsing and word encodings. */
public class RegisterRulesTest {
    private static int code(PollStatus s) {
        return PollState.statusToCode(s);
    }

    @Test
    public void pollStateTimesOutDiscardsAndKeepsPendingWrites() {
        for (PollStatus s : PollStatus.values()) assertEquals(s, PollState.codeToStatus(code(s)));
        assertEquals(PollStatus.Ok, PollState.codeToStatus(65535));
        assertEquals(PollStatus.Error, PollState.codeToStatus(65536));
        assertEquals(PollStatus.Error, PollState.codeToStatus(-1));

        PollState p = new PollState(RegisterType.coil);
        for (int i = 0; i < 8; i++) p.tick(100);
        assertFalse(p.isPollDue());
        p.tick(100);
        assertTrue(p.isPollDue());
        p.startTimeout();
        assertFalse(p.isPollDue());
        assertFalse(p.tick(29900));
        assertTrue(p.tick(100));
        assertEquals(code(PollStatus.Timeout), p.getResult());
        p.tick(40000); // nobody asked for 40 s
        assertEquals(PollStatus.Discard, p.getStatus());
        assertFalse(p.isPollDue());
        assertEquals(code(PollStatus.Wait), p.getResult());

        p.acceptResponse(1);
        assertEquals(1, p.getResult());
        p.updateValue(0);
        assertTrue(p.isDirty());
        p.acceptResponse(1); // a read while the write is pending does not undo it
        assertEquals(0, p.getResult());
        p.setDirty(false);
        p.acceptResponse(1);
        assertEquals(1, p.getResult());

        PollState w = new PollState(RegisterType.hold_reg);
        w.updateValue(5);
        w.startTimeout();
        w.tick(30000);
        assertEquals(PollStatus.Timeout, w.getStatus());
        w.acceptResponse(9); // a reply ends the timeout but keeps the pending value
        assertEquals(PollStatus.Wait, w.getStatus());
        assertEquals(5, w.getValue());
    }

    private static void assertWords(String tag, int word0, int word1, boolean doubleWord) {
        RegisterValue r = new RegisterValue(tag);
        assertEquals(tag, word0, r.getWord(0));
        assertEquals(tag, word1, r.getWord(1));
        assertEquals(tag, doubleWord, r.isDoubleWord());
    }

    @Test
    public void registerValueParsesTagsAndEncodesWords() {
        // The type names are hidden, so every tag is a coil at the number after two characters.
        RegisterValue r = new RegisterValue("CO12#3;");
        assertEquals(RegisterType.coil, r.getRegisterType());
        assertEquals(12, r.getAddress());
        assertEquals(3, r.getUnitId());
        assertFalse(r.isValued());
        assertTrue(new RegisterValue("CO7=1").isValued());

        int f = Float.floatToIntBits(1.5f); // 0x3FC00000
        assertWords("X1F=1.5", f >>> 16, f & 0xFFFF, true);
        assertWords("X1Fsw=1.5", f & 0xFFFF, f >>> 16, true);
        assertWords("X1U=65538", 1, 2, true);
        assertWords("X1Usw=65538", 2, 1, true); // Usw precedes U in the enum
        assertWords("X1S=-2", 0xFFFF, 0xFFFE, true);
        assertWords("X1d1=-1.5", 0xFFF1, 0, false);
        assertWords("X1bcd=1234", 0x1234, 0, false);
        assertWords("X1=70000", 65535, 0, false);
        assertWords("X1*2=9", 5, 0, false); // 9 / 2 rounded

        // Decoding floats used to throw BufferUnderflowException; the hidden formats give "".
        assertEquals("", new RegisterValue("X1F").formatValue(f >>> 16, f & 0xFFFF));
        assertEquals("", new RegisterValue("X1Fsw").formatValue(f & 0xFFFF, f >>> 16));
        assertEquals("--/--", new RegisterValue("X1p9").formatValue(100, 0));

        MutableValue empty = new MutableValue(); // used to hold no bytes: setValue threw NullPointerException
        empty.setValue(0x1234);
        assertEquals(0x1234, empty.getValue());
    }
}
