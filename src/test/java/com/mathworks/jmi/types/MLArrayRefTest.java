package com.mathworks.jmi.types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import host.OnHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MLArrayRefTest
{
    @BeforeAll
    static void startHost()
    {
        OnHost.start();
    }

    @Test
    void refsDescribeTheHostsArraysAndGiveTheirDataOnTheHostThread() throws Throwable
    {
        MLArrayRef matrix = Host.newArray(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12}, 2, 3, 2);
        assertEquals("[2x3x2  double array]", matrix.toString());
        assertTrue(matrix.isDouble());
        assertEquals(2, matrix.getM());
        // getN gives the product of the trailing dimensions: 3 x 2 = 6 for a 2x3x2 array.
        assertEquals(6, matrix.getN());
        assertFalse(matrix.isEmpty());
        // A 0x5 array counts as empty though one of its dimensions is nonzero.
        assertTrue(Host.newArray(new double[0], 0, 5).isEmpty());
        // Off the host thread getData gives null; the same call run through OnHost.call gives the
        // values.
        assertNull(matrix.getData());
        assertArrayEquals(new double[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12},
                          (double[]) OnHost.call(matrix::getData));

        assertEquals("[0x0  cell array]", new MLArrayRef(MLArrayRef.mxCELL_CLASS).toString());
        assertEquals("[invalid]", new MLArrayRef(99).toString());
    }

    @Test
    void cellsAndStructsGiveRefsToTheirContents() throws Throwable
    {
        // The third cell is null, and for it no ref is made.
        MLArrayRef cell = Host.newArray(new Object[] {"ab", new int[] {4, 5}, null});
        MLArrayRef strings = Host.newArray(new Object[] {"a", "b"});
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("name", "point");
        fields.put("size", new double[] {3});
        MLArrayRef struct = Host.newArray(fields);

        // The info refs may be had off the host thread, the contents only on it.
        assertTrue(cell.cellInfoAt(1).isInt32());
        // The int[] {4, 5} cell is 1x2, so getN is 2.
        assertEquals(2, cell.cellInfoAt(1).getN());
        // Off the host thread cellAt gives null even for the "ab" cell, which has contents.
        assertNull(cell.cellAt(0));
        assertTrue(struct.fieldInfoAt("name", 0).isChar());
        assertNull(struct.fieldAt("name", 0));
        assertFalse(cell.isCellStr());
        assertTrue(strings.isCellStr());
        // Field names come back in insertion order, which the LinkedHashMap keeps.
        assertArrayEquals(new String[] {"name", "size"}, struct.fieldNames());
        // An assertion that fails inside is rethrown by OnHost.call, so it fails the test.
        OnHost.call(() -> {
            assertEquals("ab", cell.cellAt(0).getData());
            assertNull(cell.cellAt(2));
            assertArrayEquals(new double[] {3}, (double[]) struct.fieldAt("size", 0).getData());
            return null;
        });
    }

    @Test
    void onlyMByNByThreeDoubleOrUint8ArraysConvertToPixels()
    {
        // The planes are R, G and B, each 1x2. The first pixel takes 1, 0, 0 (red). The second
        // takes 0, 1, 0.5, where 0.5 * 255 = 127.5 rounds to 0x80.
        MLArrayRef doubles = Host.newArray(new double[] {1, 0, 0, 1, 0, 0.5}, 1, 2, 3);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF00FF80}, MLArrayRef.convertImageData(doubles));
        // uint8 values go in unscaled: 255 sits in the red plane of the first pixel and the blue
        // plane of the second.
        MLArrayRef bytes = Host.newArray(new byte[] {(byte) 255, 0, 0, 0, 0, (byte) 255}, 1, 2, 3);
        assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, MLArrayRef.convertCData(bytes));
        // A 2x2 array has no third dimension of 3, and int32 is neither double nor uint8, so both
        // give null.
        assertNull(MLArrayRef.convertImageData(Host.newArray(new double[] {1, 0, 0, 1}, 2, 2)));
        assertNull(MLArrayRef.convertImageData(Host.newArray(new int[] {1, 0, 0}, 1, 1, 3)));
    }

    @Test
    void disposeOffTheHostThreadIsDoneThereAndFreesTheArray() throws Throwable
    {
        // dispose called off the host thread runs later on it. The empty OnHost.call waits until
        // it has run, and only then is the count read.
        MLArrayRef ref = Host.newArray("text");
        int held = Host.heldArrays();
        ref.dispose();
        OnHost.call(() -> null);
        assertEquals(held - 1, Host.heldArrays());
        assertTrue(ref.isUnknown());
        assertEquals("[invalid]", ref.toString());
    }
}
