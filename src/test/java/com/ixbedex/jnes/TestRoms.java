package com.ixbedex.jnes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test ROMs made in code. The program marks RAM with A5 5A C3 at $00, then loops: it reads the
 * pad into $03 (bit order of KeyBindings.getState) and $4017 into $04; each start adds one to $06
 * and each frame (NMI) one to $07. Power-on fills RAM with one value, which $05 keeps.
 */
class TestRoms {
    private static final int[] program = {
        0x78, 0xD8, 0xA2, 0xFF, 0x9A, 0xA9, 0xA5, 0x85, 0x00, 0xA9, 0x5A, 0x85, 0x01, 0xA9, 0xC3, 0x85,
        0x02, 0xE6, 0x06, 0xA9, 0x80, 0x8D, 0x00, 0x20, 0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D,
        0x16, 0x40, 0xA2, 0x08, 0xAD, 0x16, 0x40, 0x4A, 0x66, 0x08, 0xCA, 0xD0, 0xF7, 0xA5, 0x08, 0x85,
        0x03, 0xAD, 0x17, 0x40, 0x85, 0x04, 0x4C, 0x13, 0xC0, 0xE6, 0x07, 0x40,
    };

    static byte[] rom() {
        byte[] rom = new byte[16 + 0x4000 + 0x2000];
        System.arraycopy(new byte[] { 'N', 'E', 'S', 0x1A, 1, 1 }, 0, rom, 0, 6);
        for (int i = 0; i < program.length; ++i) {
            rom[16 + i] = (byte) program[i];
        }
        int[] vectors = { 0x39, 0xC0, 0x00, 0xC0, 0x3B, 0xC0 };
        for (int i = 0; i < vectors.length; ++i) {
            rom[16 + 0x3FFA + i] = (byte) vectors[i];
        }
        return rom;
    }

    static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static File zip(File file, String entry, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
        return file;
    }

    /** RAM $00 to $3F, found by the program's mark in a saved state. */
    static byte[] ram(byte[] state) {
        for (int i = 0; i + 64 <= state.length; ++i) {
            if (state[i] == (byte) 0xA5 && state[i + 1] == 0x5A && state[i + 2] == (byte) 0xC3) {
                return java.util.Arrays.copyOfRange(state, i, i + 64);
            }
        }
        throw new AssertionError("no RAM mark in the state");
    }

    /** Resets since power-on. */
    static int resets(byte[] ram) {
        return (byte) (ram[6] - ram[5] - 1);
    }
}
