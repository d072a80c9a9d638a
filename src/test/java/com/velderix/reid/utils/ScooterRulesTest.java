package com.velderix.reid.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the scooter jobs rest on: frame check, command checksum, ride-time format. */
@RunWith(RobolectricTestRunner.class) // android.util.Log
public class ScooterRulesTest {

    @Test
    public void xorCoversTheFirstEightBytesOfAFrame() {
        // 0x01 through 0x40 XOR to 0x7F, so the check over the first eight bytes is 0xAA ^ 0x7F =
        // 0xD5.
        byte[] frame = {(byte) 0xAA, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x00, (byte) 0xBB};
        assertEquals((byte) (0xAA ^ 0x7F), YiHuoUtil.getXor(frame));
        // Bytes 8 and 9 are the check and tail bytes. Changing them must leave the result
        // unchanged.
        frame[8] = 0x55;
        frame[9] = 0x66;
        assertEquals("check and tail bytes stay out", (byte) (0xAA ^ 0x7F), YiHuoUtil.getXor(frame));
    }

    @Test
    public void hexChecksumOfAWholeFrameIsItsTail() {
        // the check byte is the XOR of the bytes before it, so all the bytes XOR to the tail 0xBB
        assertEquals("bb", YiHuoUtil.checkCodeXor20("aa01020408102040d5bb"));
        // 0xAA ^ 0x04 = 0xAE is this frame's check byte, so the whole frame again XORs to 0xBB.
        assertEquals("bb", YiHuoUtil.checkCodeXor12("aa040000aebb"));
    }

    @Test
    public void zeroBitsOfAHexCommand() {
        assertEquals(0, DensityUtil.getZeroOfTime("FF"));
        assertEquals(24, DensityUtil.getZeroOfTime("000000"));
        // 0x33 is 0011 0011, which has four zero bits; 0xFFFF adds none.
        assertEquals(4, DensityUtil.getZeroOfTime("33FFFF"));
    }

    @Test
    public void rideTimeFormat() {
        // changeTomin pads hours, minutes and seconds to two digits. change writes them unpadded
        // as "h m s".
        assertEquals("00:00:00", ChangeToHour.changeTomin(0));
        assertEquals("00:59:59", ChangeToHour.changeTomin(3599));
        assertEquals("01:00:00", ChangeToHour.changeTomin(3600));
        assertEquals("01:01:00", ChangeToHour.changeTomin(3660));
        assertEquals("01:00:59", ChangeToHour.changeTomin(3659));
        assertEquals("1 h 0 m 0 s", ChangeToHour.change(3600));
        assertEquals("1 h 1 m 0 s", ChangeToHour.change(3660));
    }
}
