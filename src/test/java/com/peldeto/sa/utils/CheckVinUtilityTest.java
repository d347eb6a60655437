/*
 * Checks CheckVinUtility's VIN rules: a length of 17, letters that a VIN may not hold, the
 * manufacturer prefixes of two brands, and per-model lower bounds on the last eight characters.
 * vin builds each test VIN from a prefix and those eight characters. Each case row gives a prefix,
 * a tail and the expected result, so two rows one apart mark the lowest tail that a model accepts.
 */
package com.peldeto.sa.utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CheckVinUtilityTest {

    /** A 17-character VIN: the start padded to nine characters, then the eight of the VIS. */
    private static String vin(String start, String vis) {
        // The prefix is padded with A and cut to nine: "VF3" gives "VF3AAAAAA". With an
        // eight-character tail, every VIN has 9 + 8 = 17 characters.
        return (start + "AAAAAAAAA").substring(0, 9) + vis;
    }

    @Test
    public void lengthLettersAndBrandPrefixes() {
        assertTrue(CheckVinUtility.isCompliantWithLength(vin("VF3", "00000000")));
        // Seven characters instead of 17.
        assertFalse(CheckVinUtility.isCompliantWithLength("VF3L4AB"));
        assertTrue(CheckVinUtility.isWithoutIncorrectLetter("VF3L4ABC"));
        // I, O and Q are rejected in any position, as the leading Q shows.
        for (String reserved : new String[] {"VF3I", "VF3O", "QVF3"}) {
            assertFalse(reserved, CheckVinUtility.isWithoutIncorrectLetter(reserved));
        }
        assertTrue(CheckVinUtility.isCompliantWithPeugeotWmi(vin("VF3", "00000000")));
        // Some prefixes have five characters: "8AD4D" passes where "VF7" fails.
        assertTrue(CheckVinUtility.isCompliantWithPeugeotWmi(vin("8AD4D", "00000000")));
        assertFalse(CheckVinUtility.isCompliantWithPeugeotWmi(vin("VF7", "00000000")));
        for (String start : new String[] {"VF7", "935SL", "935SU", "Z8TND", "8BC"}) {
            assertTrue(start, CheckVinUtility.isCompliantWithCitroenWmi(vin(start, "00000000")));
        }
        assertFalse(CheckVinUtility.isCompliantWithCitroenWmi(vin("VF3", "00000000")));
    }

    private static void checkPeugeot(String[][] cases) {
        for (String[] c : cases) {
            // The prefix and tail form the assertion message, so a failing row names itself.
            assertEquals(c[0] + " " + c[1], Boolean.parseBoolean(c[2]),
                    CheckVinUtility.isCompliantWithCarModelPeugeot(vin(c[0], c[1])));
        }
    }

    private static void checkCitroen(String[][] cases) {
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], Boolean.parseBoolean(c[2]),
                    CheckVinUtility.isCompliantWithCarModelCitroen(vin(c[0], c[1])));
        }
    }

    @Test
    public void peugeotModelsAndTheirVisBounds() {
        // For VF3LB, D1999999 fails, E1058267 passes, E1058266 fails and F0000000 passes. A
        // lowercase "936cm" is accepted like "936CM", and GB00000X fails where GB000001 passes.
        checkPeugeot(new String[][] {
                {"VF3L4", "A0000000", "true"},  // 308 SW: prefix alone
                {"VF3LB", "D1999999", "false"}, // 308: model year before 2014
                {"VF3LB", "E1058267", "true"}, {"VF3LB", "E1058266", "false"}, {"VF3LB", "F0000000", "true"},
                {"VF3CU", "E1091690", "true"}, {"VF3CU", "E1091689", "false"},  // 2008
                {"VF38", "E1009341", "true"}, {"VF38", "E1009340", "false"},    // 508
                {"VF3CA", "EW039952", "true"}, {"VF3CA", "EW039951", "false"},  // 208 Poissy
                {"VF3CR", "ET127948", "true"}, {"VF3CR", "ET127947", "false"},  // 208 Trnava
                {"VF3CC", "EX999999", "false"}, {"VF3CC", "F0000000", "true"},
                {"VF37", "00000000", "true"},   // Partner
                {"936CM", "FB022135", "true"}, {"936CM", "FB022134", "false"},  // AI94
                {"936CM", "GB000001", "true"}, {"936CM", "GB00000X", "false"}, {"936cm", "FB022135", "true"},
                {"936CL", "GB000000", "true"}, {"936CL", "FB999999", "false"}, {"936CL", "HB123456", "true"},
                {"8AD4C", "GG000043", "true"}, {"8AD4C", "GG000042", "false"},  // T71A
                {"8AD4D", "GG000065", "true"}, {"8AD4D", "GG000064", "false"}, {"8AD4D", "HG000000", "true"},
                {"VF3XX", "F0000000", "false"}});
        // A string shorter than a VIN and null both give false instead of throwing.
        assertFalse(CheckVinUtility.isCompliantWithCarModelPeugeot("VF3"));
        assertFalse(CheckVinUtility.isCompliantWithCarModelPeugeot(null));
    }

    @Test
    public void citroenModelsAndTheirVisBounds() {
        // For 8BC, HG000000 passes but H5000000 fails, G9999999 fails and I0000000 passes. This
        // fits comparing character by character, since 5 sorts before G.
        checkCitroen(new String[][] {
                {"VF7NC", "F0000621", "true"}, {"VF7NC", "F0000620", "false"},  // C4
                {"VF7NC", "E9999999", "false"}, {"Z8TND", "G0000000", "true"},
                {"VF7RA", "F0507695", "true"}, {"VF7RA", "F0507694", "false"},  // C5
                {"935SU", "G0501555", "true"}, {"935SU", "G0501554", "false"},  // AI58R
                {"935SU", "H0000000", "true"}, {"935SU", "F9999999", "false"},
                {"935SL", "G0503249", "true"}, {"935SL", "G0503248", "false"},  // AI51
                {"8BC", "HG000000", "true"}, {"8BC", "H5000000", "false"},      // B73M
                {"8BC", "G9999999", "false"}, {"8BC", "I0000000", "true"},
                {"VF73", "E1598823", "true"}, {"VF73", "E1598822", "false"},    // C4 Picasso
                {"VF73", "D9999999", "false"},
                {"VF70", "00000000", "true"}, {"VF7SC", "00000000", "true"},    // prefix alone
                {"VF7RX", "00000000", "true"}, {"VF77", "00000000", "true"},
                {"VF7XX", "F0000000", "false"}});
        // As with the other brand, a bare prefix and null give false.
        assertFalse(CheckVinUtility.isCompliantWithCarModelCitroen("VF7"));
        assertFalse(CheckVinUtility.isCompliantWithCarModelCitroen(null));
    }
}
