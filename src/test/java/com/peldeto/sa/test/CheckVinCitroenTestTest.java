/*
 * Runs the VIN checker's main with System.out sent into a buffer and compares the trimmed printed
 * line with the expected verdict, OK or KO!!.
 */
package com.peldeto.sa.test;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;

public class CheckVinCitroenTestTest {

    private static String run(String... args) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            CheckVinCitroenTest.main(args);
        } finally {
            // Restored in finally, so a main that throws doesn't leave later tests printing into
            // the buffer.
            System.setOut(console);
        }
        return printed.toString().trim();
    }

    @Test
    public void printsOkForACitroenVinAndKoForAnother() throws Exception {
        assertEquals("Vin :VF7RXABC0EA000000 OK", run("VF7RXABC0EA000000"));
        assertEquals("Vin :VF3LBABC0EA000000 KO!!", run("VF3LBABC0EA000000"));
        // With no argument, main still prints a verdict, for a VIN of its own.
        assertEquals("Vin :8BC000000HI000000 OK", run());
    }
}
