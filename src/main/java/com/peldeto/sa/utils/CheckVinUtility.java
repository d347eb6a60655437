/*
 * Static, stateless predicates that check whether a VIN string fits one of two manufacturer groups
 * and one of their listed model ranges. isCompliantWithLength, the two ...Wmi methods and
 * isWithoutIncorrectLetter test the length, the first characters and the reserved letters.
 * isCompliantWithCarModelPeugeot and isCompliantWithCarModelCitroen OR together the per-model
 * checks. Each model check matches a 3-, 4- or 5-character prefix against the constant lists, and
 * some also test the VIS, the final eight characters: its first character is checked against
 * letter lists, and its last six are compared as text against a minimum sequence. Model checks
 * catch exceptions from short input and return false, while the length, prefix and letter checks
 * do not catch them.
 */
package com.peldeto.sa.utils;

import android.text.TextUtils;

import com.peldeto.sa.protocol.message.utils.MessageConstants;

import java.util.Arrays;
import java.util.List;

public class CheckVinUtility {

    /**
     * Three-character prefixes compared with the start of the VIN by the two ...Wmi checks.
     */
    public static final String PEUGEOT_WMI = "VF3";
    public static final String CITROEN_WMI = "VF7";

    /**
     * Five-character prefixes, each paired with its own VIS rule in
     * isCompliantWithCarModelPeugeotAMLAT.
     */
    private static final String PEUGEOT_WMI_AI91 = "936CL";
    private static final String PEUGEOT_WMI_AI94 = "936CM";
    private static final String PEUGEOT_WMI_T71A = "8AD4C";
    private static final String PEUGEOT_WMI_T73A = "8AD4D";

    /**
     * Minimum six-character sequences that isCompliantWithCarModelPeugeotAMLAT passes as
     * visNumbersSequence, one for each prefix above.
     */
    private static final String VIS_PEUGEOT_AI91 = "000000";
    private static final String VIS_PEUGEOT_AI94 = "022135";
    private static final String VIS_PEUGEOT_T71A = "000043";
    private static final String VIS_PEUGEOT_T73A = "000065";

    /**
     * Three-character prefix, compared with the first three characters of the VIN.
     */
    private static final String CITROEN_B73M = "8BC";

    public static final String CITROEN_AI51 = "935SL";
    public static final String CITROEN_AI58R = "935SU";
    public static final String CITROEN_C4_RUSSIA = "Z8TND";

    /**
     * Minimum sequences for a VIS whose first letter is G, used by the AI51 and AI58R checks.
     */
    public static final String VIS_CITROEN_AI51 = "503249";
    public static final String VIS_CITROEN_AI58R = "501555";

    /**
     * Minimum sequences compared with the VIS's last six characters when its first letter is the
     * one the matching check tests for.
     */
    public static final String VIS_CITROEN_C4 = "000621";
    public static final String VIS_CITROEN_C5 = "507695";
    public static final String VIS_CITROEN_C4_PICASSO = "598823";

    public static final String VIS_PEUGEOT_308_BERLINE = "058267";
    public static final String VIS_PEUGEOT_2008 = "091690";
    public static final String VIS_PEUGEOT_208_POISSY = "039952";
    public static final String VIS_PEUGEOT_208_TRNAVA = "127948";
    public static final String VIS_PEUGEOT_508 = "009341";

    /**
     * Prefix lists checked with contains() against the first four or five VIN characters, so the
     * substring length used by each check must equal the length of its entries. Arrays.asList
     * lists are fixed-size, so add or remove throws UnsupportedOperationException.
     */
    public static final List<String> PEUGEOT_WMI_308_SW_LIST_START_CODE = Arrays.asList("VF3L4", "VF3LC", "VF3LJ", "VF3LR", "VF3LX", "VF3L8", "VF3L9");
    public static final List<String> PEUGEOT_WMI_2008_LIST_START_CODE = Arrays.asList("VF3CU");
    public static final List<String> PEUGEOT_WMI_508_LIST_START_CODE = Arrays.asList("VF38");
    public static final List<String> PEUGEOT_WMI_PARTNER_LIST_START_CODE = Arrays.asList("VF37");
    public static final List<String> PEUGEOT_WMI_208_LIST_START_CODE = Arrays.asList("VF3CA", "VF3CC", "VF3CR");
    public static final List<String> PEUGEOT_WMI_308_BERLINE_LIST_START_CODE = Arrays.asList("VF3L3", "VF3LB", "VF3LH", "VF3LP", "VF3LW");
    public static final List<String> PEUGEOT_WMI_AMLAT_LIST_START_CODE = Arrays.asList(PEUGEOT_WMI_AI94, PEUGEOT_WMI_AI91, PEUGEOT_WMI_T71A, PEUGEOT_WMI_T73A);

    public static final List<String> CITROEN_WMI_C4_PICASSO_LIST_START_CODE = Arrays.asList("VF73");
    public static final List<String> CITROEN_WMI_C4_CACTUS_LIST_START_CODE = Arrays.asList("VF70");
    public static final List<String> CITROEN_WMI_C4_LIST_START_CODE = Arrays.asList("VF7NC", "VF7ND", "VF7NR", "VF7NN");
    public static final List<String> CITROEN_WMI_C3_LIST_START_CODE = Arrays.asList("VF7SC", "VF7SR", "VF7SN");
    public static final List<String> CITROEN_WMI_C5_LIST_START_CODE = Arrays.asList("VF7RX");
    public static final List<String> CITROEN_WMI_C5_C5_LIST_START_CODE = Arrays.asList("VF7R");
    public static final List<String> CITROEN_WMI_BERLINGO_LIST_START_CODE = Arrays.asList("VF77");

    /**
     * Values for the VIS's first character. The INVALID lists cause rejection and the VALID lists
     * cause acceptance, and all entries are uppercase single characters, so a lowercase letter
     * never matches any of them.
     */
    public static final List<String> VIS_INVALID_YEAR_BEFORE_2014_LIST = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D");
    public static final List<String> VIS_INVALID_LETTERS_LIST = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E");
    public static final List<String> VIS_INVALID_LETTERS_LIST_0_TO_F = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F");
    public static final List<String> VIS_INVALID_LETTERS_LIST_0_TO_G = Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", "G");
    public static final List<String> VIS_VALID_LETTERS_LIST = Arrays.asList("F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    public static final List<String> VIS_VALID_LETTERS_LIST_G = Arrays.asList("G");
    public static final List<String> VIS_VALID_LETTERS_LIST_H = Arrays.asList("H");
    public static final List<String> VIS_VALID_LETTERS_LIST_H_TO_Z = Arrays.asList("H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");
    public static final List<String> VIS_VALID_LETTERS_LIST_I_TO_Z = Arrays.asList("I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z");

    /**
     * Needs a non-null vin, or length() throws NullPointerException.
     */
    public static boolean isCompliantWithLength(String vin) {
        return MessageConstants.VIN_SIZE == vin.length();
    }

    /**
     * Returns true for a VF3 start, or for one of the four five-character prefixes in
     * PEUGEOT_WMI_AMLAT_LIST_START_CODE. The substring(0, 5) call runs only when the first test
     * fails, so a VIN that does not start with VF3 must have at least five characters or it
     * throws.
     */
    public static boolean isCompliantWithPeugeotWmi(String vin) {
        boolean result = false;

        CharSequence startSequence = vin.subSequence(0, PEUGEOT_WMI.length());
        String starSequenceString = startSequence.toString();
        if (PEUGEOT_WMI.contentEquals(starSequenceString) || PEUGEOT_WMI_AMLAT_LIST_START_CODE.contains(vin.substring(0, 5))) {
            result = true;
        }
        return result;
    }

    public static boolean isCompliantWithCitroenWmi(String vin) {
        boolean result = false;
        // All five prefixes are cut before any test, so a VIN shorter than five characters throws
        // StringIndexOutOfBoundsException here even when it starts with VF7.
        CharSequence startSequence = vin.subSequence(0, CITROEN_WMI.length());
        CharSequence startSequenceAi51 = vin.subSequence(0, CITROEN_AI51.length());
        CharSequence startSequenceAi58R = vin.subSequence(0, CITROEN_AI58R.length());
        CharSequence startSequenceC4Ru = vin.subSequence(0, CITROEN_C4_RUSSIA.length());
        CharSequence startSequenceB73M = vin.subSequence(0, CITROEN_B73M.length());

        String starSequenceString = startSequence.toString();
        String starSequenceStringAi51 = startSequenceAi51.toString();
        String starSequenceStringAi58R = startSequenceAi58R.toString();
        String starSequenceStringC4Ru = startSequenceC4Ru.toString();
        String starSequenceStringB73M = startSequenceB73M.toString();

        // Any one of the five prefixes sets the result, and the later ifs never reset it to false.
        if (starSequenceString.contentEquals(CITROEN_WMI)
                || CITROEN_AI51.contentEquals(starSequenceStringAi51)
                || CITROEN_AI58R.contentEquals(starSequenceStringAi58R)) {
            result = true;
        }

        if (CITROEN_C4_RUSSIA.contentEquals(starSequenceStringC4Ru))
            result = true;

        if (CITROEN_B73M.contentEquals(starSequenceStringB73M))
            result = true;

        return result;
    }

    /**
     * Returns false at the first uppercase I, O or Q. An empty string returns true, and lowercase
     * letters pass.
     */
    public static boolean isWithoutIncorrectLetter(String value) {
        //Les lettres I,O,Q sont reservees pour eviter les confusions entre celles-ci et les chiffres 1 et 0 et ne peuvent etre utilisees
        // a l'interieur du VIN
        boolean result = true;
        // The loop condition includes result, so scanning stops at the first reserved letter
        // instead of letting later characters overwrite the false.
        for (int i=0; result && i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {  //get the character.
                case 'I': //compare it with the character case.
                case 'O':
                case 'Q':
                    result= false;
                    break;
                default:
                    result= true;
                    break;
            }
        }
        return result;
    }

    /**
     * Returns true if any of the six model checks accepts the VIN. The checks are tried in order,
     * and && stops the chain at the first one that accepts.
     */
    public static boolean isCompliantWithCarModelPeugeot(String vin) {
        boolean result = true;
        if (vin == null) {
            result = false;
        } else {
            if (!isCompliantWithCarModelPeugeot308(vin) &&
                    !isCompliantWithCarModelPeugeot2008(vin) &&
                    !isCompliantWithCarModelPeugeot508(vin) &&
                    !isCompliantWithCarModelPeugeot208(vin) &&
                    !isCompliantWithCarModelPeugeotPartner(vin) &&
                    !isCompliantWithCarModelPeugeotAMLAT(vin)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Unlike its siblings, result starts true and is cleared only on a failed match or an
     * exception.
     */
    public static boolean isCompliantWithCarModelPeugeot308(String vin) {
        boolean result = true;
        if (vin == null) {
            result = false;
        } else {
            try {
                // By operator grouping, a prefix from PEUGEOT_WMI_308_SW_LIST_START_CODE is
                // accepted with no VIS test. A prefix from PEUGEOT_WMI_308_BERLINE_LIST_START_CODE
                // also needs checkPeugeotVis308 to pass.
                if (!(PEUGEOT_WMI_308_SW_LIST_START_CODE.contains(vin.substring(0, 5))) &&
                        !(PEUGEOT_WMI_308_BERLINE_LIST_START_CODE.contains(vin.substring(0, 5))
                                && checkPeugeotVis308(vin))) {
                    result = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads the last eight characters of the VIN, not fixed positions, so a longer string is
     * judged by its tail. Fewer than eight characters throws, and the calling check catches the
     * exception.
     */
    public static boolean checkPeugeotVis308(String vin) {
        boolean result = false;
        //vis = The 8-digits characters at position 10 to 17 of the VIN
        String vis = vin.substring(vin.length() - 8);   //The check begin by the 8th last characters
        // A first VIS character from 0-9 or A-D rejects at once. Any other character goes on to
        // the number test.
        if (vis == null || !VIS_INVALID_YEAR_BEFORE_2014_LIST.contains(vis.substring(0, 1))) {
            //if the VIS is compliant, we check its value
            //for E sequences, the VIS's last six characters must be at least 058267
            String visNumber = vin.substring(vin.length() - 6);
            // Only a VIS starting with E is compared with the minimum. For vis "EL058300",
            // "058300".compareTo("058267") is positive, so it passes, while "EL012345" fails. Any
            // other first letter, such as F, passes without the number test.
            if (vis != null && vis.length() == 8 && vis.startsWith("E")) {
                // String comparison matches numeric order only because both sides are six digits
                // long.
                if (visNumber.compareTo(VIS_PEUGEOT_308_BERLINE) >= 0) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * result starts false, so an exception from a short VIN simply leaves it false.
     */
    public static boolean isCompliantWithCarModelPeugeot2008(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                if (PEUGEOT_WMI_2008_LIST_START_CODE.contains(vin.substring(0, 5))
                        && checkPeugeotVis2008(vin)) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Works like checkPeugeotVis308, with VIS_PEUGEOT_2008 as the minimum. For example, "EL091689"
     * fails and "EL091690" passes.
     */
    public static boolean checkPeugeotVis2008(String vin) {
        boolean result = false;
        //vis = The 8-digits characters at position 10 to 17 of the VIN
        String vis = vin.substring(vin.length() - 8);   //The check begin by the 8th last characters
        if (vis == null || !VIS_INVALID_YEAR_BEFORE_2014_LIST.contains(vis.substring(0, 1))) {
            //if the VIS is compliant, we check its value
            //for E sequences, the VIS's last six characters must be at least 091690
            String visNumber = vin.substring(vin.length() - 6);
            if (vis != null && vis.length() == 8 && vis.startsWith("E")) {
                if (visNumber.compareTo(VIS_PEUGEOT_2008) >= 0) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelPeugeot508(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // The list entries have four characters, so only the first four VIN characters are
                // compared.
                if ((PEUGEOT_WMI_508_LIST_START_CODE.contains(vin.substring(0, 4)) && checkPeugeotVis508(vin))) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Accepts on the four-character prefix alone, with no VIS test.
     */
    public static boolean isCompliantWithCarModelPeugeotPartner(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                if (PEUGEOT_WMI_PARTNER_LIST_START_CODE.contains(vin.substring(0, 4))) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Works like checkPeugeotVis308, with VIS_PEUGEOT_508 as the minimum for E sequences.
     */
    public static boolean checkPeugeotVis508(String vin) {
        boolean result = false;
        String vis = vin.substring(vin.length() - 8);   //The check begin by the 8th last characters
        if (vis == null || !VIS_INVALID_YEAR_BEFORE_2014_LIST.contains(vis.substring(0, 1))) {
            String visNumber = vin.substring(vin.length() - 6);
            if (vis != null && vis.length() == 8 && vis.startsWith("E")) {
                if (visNumber.compareTo(VIS_PEUGEOT_508) >= 0) {
                    result = true;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelPeugeot208(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Both the prefix and checkPeugeotVis208 must pass. A shorter VIN throws and is
                // caught, so it leaves result false.
                if ((PEUGEOT_WMI_208_LIST_START_CODE.contains(vin.substring(0, 5))) &&
                        checkPeugeotVis208(vin)) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static boolean checkPeugeotVis208(String vin) {
        boolean result = false;
        //vis = The 8-digits characters at position 10 to 17 of the VIN
        String vis = vin.substring(vin.length() - 8);   //The check begin by the 8th last characters
        if (vis == null || !VIS_INVALID_YEAR_BEFORE_2014_LIST.contains(vis.substring(0, 1))) {
            //if the VIS is compliant, we check its value
            //for EW sequence (POISSY factory), the VIS’s last characters must be during the range [039952 (inclusive) to EW999999 (inclusive)]
            //for ET sequence (TRNAVA factory), the VIS’s last characters must be during the range [127948 (inclusive) to ET999999(inclusive)].
            String visNumber = vin.substring(vin.length() - 6);
            // An E sequence must continue with W or T. Any other second character, such as
            // "EX123456", leaves result false, and a first letter after E passes without a number
            // test.
            if (vis != null && vis.length() == 8 && vis.startsWith("E")) {
                if (vis.startsWith("EW")) {
                    // "EW040000" passes because "040000" is at or above "039952". "ET100000" fails
                    // because "100000" is below "127948".
                    if (visNumber.compareTo(VIS_PEUGEOT_208_POISSY) >= 0) {
                        result = true;
                    }
                } else if (vis.startsWith("ET")) {
                    if (visNumber.compareTo(VIS_PEUGEOT_208_TRNAVA) >= 0) {
                        result = true;
                    }
                }
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Each of the four five-character prefixes, compared without regard to case, is paired with
     * its own exact letters, minimum sequence and later-letters regex. The VIN is accepted if any
     * pair matches.
     */
    public static boolean isCompliantWithCarModelPeugeotAMLAT(String vin) {
        boolean result = true;
        if (vin == null) {
            result = false;
        } else {
            try {
                // The prefix test runs first, so checkPeugeotVisAMLAT runs only for the prefix
                // that matched.
                if (!((PEUGEOT_WMI_AI94.equalsIgnoreCase(vin.substring(0, 5)) && checkPeugeotVisAMLAT(vin, "FB", VIS_PEUGEOT_AI94, "[G-Z]B"))
                        || (PEUGEOT_WMI_AI91.equalsIgnoreCase(vin.substring(0, 5)) && checkPeugeotVisAMLAT(vin, "GB", VIS_PEUGEOT_AI91, "[H-Z]B"))
                        || (PEUGEOT_WMI_T71A.equalsIgnoreCase(vin.substring(0, 5)) && checkPeugeotVisAMLAT(vin, "GG", VIS_PEUGEOT_T71A, "[H-Z]G"))
                        || (PEUGEOT_WMI_T73A.equalsIgnoreCase(vin.substring(0, 5)) && checkPeugeotVisAMLAT(vin, "GG", VIS_PEUGEOT_T73A, "[H-Z]G")))) {
                    result = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * The VIN needs at least eight characters. The two-letter cut comes before the length test,
     * but the caller's catch covers any exception.
     */
    private static boolean checkPeugeotVisAMLAT(final String vin, final String visExactLetters, final String visNumbersSequence, final String visLettersRegex) {
        //vis = The 8-digits characters at position 10 to 17 of the VIN
        String vis = vin.substring(vin.length() - 8);   //The check begin by the 8th last characters
        //with the exact starting letters, the VIS's last six characters must be at least the given sequence;
        //with later letters matching the regex, the VIS's last six characters must only be digits.
        String visLetters = vis.substring(0, 2);
        // These are the same characters as vis.substring(2), since vis holds the last eight.
        String visNumber = vin.substring(vin.length() - 6);
        // For 936CM with vis "FB022200", FB equals the exact letters and "022200" >= "022135", so
        // it passes. "KB123456" matches the full-string regex [G-Z]B and is all digits, so it
        // passes. "KB12345X" fails because TextUtils.isDigitsOnly returns false.
        boolean result = ((vis != null) && (vis.length() == 8)
                && ((visExactLetters.equals(visLetters)
                    && (visNumber.compareTo(visNumbersSequence) >= 0))
                    || (visLetters.matches(visLettersRegex)
                    && TextUtils.isDigitsOnly(visNumber))));
        return result;
    }

    /**
     * Returns true if any of the ten model checks accepts the VIN. A VF7RX VIN is accepted through
     * isCompliantWithCarModelCitroenC5 even when isCompliantWithCarModelCitroenC5C5 rejects its
     * VIS.
     */
    public static boolean isCompliantWithCarModelCitroen(String vin) {
        boolean result = true;
        if (vin == null) {
            result = false;
        } else {
            if (!isCompliantWithCarModelCitroenC4(vin) &&
                    !isCompliantWithCarModelCitroenC4Picasso(vin) &&
                    !isCompliantWithCarModelCitroenC4Cactus(vin) &&
                    !isCompliantWithCarModelCitroenC3(vin) &&
                    !isCompliantWithCarModelCitroenC5(vin) &&
                    !isCompliantWithCarModelCitroenBerlingo(vin) &&
                    !isCompliantWithCarModelCitroenC5C5(vin) &&
                    !isCompliantWithCarModelCitroenAI51(vin) &&
                    !isCompliantWithCarModelCitroenAI58R(vin)&&
                    !isCompliantWithCarModelCitroenB73M(vin)
                    ) {
                result = false;
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelCitroenC4Picasso(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Four-character prefix VF73, followed by the VIS test of
                // checkCitroenVisC4Picasso.
                if (CITROEN_WMI_C4_PICASSO_LIST_START_CODE.contains(vin.substring(0, 4))
                        && checkCitroenVisC4Picasso(vin)) {
                    result = true;
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return result;
    }

    /**
     * Works like checkPeugeotVis308, with VIS_CITROEN_C4_PICASSO as the minimum. For example,
     * "EL598822" fails and "EL598823" passes.
     */
    public static boolean checkCitroenVisC4Picasso(String vin) {
        boolean result = false;
        String vis = vin.substring(vin.length() - 8);
        if(vis==null || !VIS_INVALID_YEAR_BEFORE_2014_LIST.contains(vis.substring(0,1))){
            //if the VIS is compliant, we check its value
            //for E sequences, the VIS's last six characters must be at least 598823
            String visNumber = vin.substring(vin.length() - 6);
            if(vis != null && vis.length() == 8 && vis.startsWith("E")){
                //at least 598823
                if(visNumber.compareTo(VIS_CITROEN_C4_PICASSO)>=0){
                    result = true;
                }
            }else{
                result=true;
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelCitroenC4Cactus(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Accepts on the four-character VF70 prefix alone.
                if (CITROEN_WMI_C4_CACTUS_LIST_START_CODE.contains(vin.substring(0, 4))) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;

    }

    public static boolean isCompliantWithCarModelCitroenC4(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // String.contains against a five-character constant with a five-character
                // substring behaves as an equality test here.
                if (CITROEN_WMI_C4_LIST_START_CODE.contains(vin.substring(0, 5)) || CITROEN_C4_RUSSIA.contains(vin.substring(0, 5))) {
                    // Uses fixed indices 9 to 16 rather than the tail, so a VIN shorter than 17
                    // characters throws and is caught, and any characters beyond 17 are ignored.
                    String vis = vin.substring(9, 17);
                    // The first VIS character must be an uppercase letter from F to Z.
                    if (!VIS_INVALID_LETTERS_LIST.contains(vis.substring(0, 1)) && VIS_VALID_LETTERS_LIST.contains(vis.substring(0, 1))) {
                        String visNumber = vin.substring(11, 17);
                        // A VIS starting with F needs its last six characters at or above
                        // "000621", so "FX000700" passes and "FX000600" fails. Letters from G to Z
                        // pass with any trailing characters.
                        if (vis != null && vis.length() == 8 && (!vis.startsWith("F") || visNumber.compareTo(VIS_CITROEN_C4) >= 0)) {
                            result = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelCitroenC5C5(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // The four-character prefix VF7R also covers every VF7RX VIN, which
                // isCompliantWithCarModelCitroenC5 accepts with no VIS test.
                if (CITROEN_WMI_C5_C5_LIST_START_CODE.contains(vin.substring(0, 4))) {
                    String vis = vin.substring(9, 17);
                    if (!VIS_INVALID_LETTERS_LIST.contains(vis.substring(0, 1)) && VIS_VALID_LETTERS_LIST.contains(vis.substring(0, 1))) {
                        String visNumber = vin.substring(11, 17);
                        // F requires a sequence of at least "507695". G to Z pass directly.
                        if (vis != null && vis.length() == 8 && (!vis.startsWith("F") || visNumber.compareTo(VIS_CITROEN_C5) >= 0)) {
                            result = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    public static boolean isCompliantWithCarModelCitroenAI58R(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // A five-character substring is tested with contains against a five-character
                // constant, so it must equal 935SU.
                if (CITROEN_AI58R.contains((vin.substring(0, 5)))) {
                    String vis = vin.substring(9, 17);
                    // Digits and A to F reject. H to Z accept outright. G needs the number test,
                    // and any other character, such as lowercase, falls through as false.
                    if (!VIS_INVALID_LETTERS_LIST_0_TO_F.contains(vis.substring(0, 1))) {
                        if (VIS_VALID_LETTERS_LIST_H_TO_Z.contains(vis.substring(0, 1))) {
                            result = true;
                        } else if (VIS_VALID_LETTERS_LIST_G.contains(vis.substring(0, 1))) {
                            String visNumber = vin.substring(11, 17);
                            // For vis "GA501600", "501600" >= "501555", so it passes. "GA501000"
                            // fails.
                            if (vis != null && vis.length() == 8 && visNumber.compareTo(VIS_CITROEN_AI58R) >= 0) {
                                result = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;

    }

    /**
     * Needs at least 17 characters for the VIS cut, and shorter input is caught and returns false.
     */
    public  static boolean isCompliantWithCarModelCitroenB73M(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Three characters are compared with the three-character 8BC constant, so this is
                // effectively an equality test.
                if (CITROEN_B73M.contains((vin.substring(0, 3)))) {
                    String vis = vin.substring(9, 17);
                    if (!VIS_INVALID_LETTERS_LIST_0_TO_G.contains(vis.substring(0, 1))) {
                        if (VIS_VALID_LETTERS_LIST_H.contains(vis.substring(0, 1))) {
                            if (!VIS_INVALID_LETTERS_LIST_0_TO_F.contains(vis.substring(1, 2))) {
                                    result = true;
                            }
                        } else if (VIS_VALID_LETTERS_LIST_I_TO_Z.contains(vis.substring(0, 1))) {
                                result = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }



    /**
     * Same rules as isCompliantWithCarModelCitroenAI58R, with the 935SL prefix and
     * VIS_CITROEN_AI51 as the minimum for a G VIS.
     */
    public static boolean isCompliantWithCarModelCitroenAI51(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                if (CITROEN_AI51.contains((vin.substring(0, 5)))) {
                    String vis = vin.substring(9, 17);
                    if (!VIS_INVALID_LETTERS_LIST_0_TO_F.contains(vis.substring(0, 1))) {
                        if (VIS_VALID_LETTERS_LIST_H_TO_Z.contains(vis.substring(0, 1))) {
                            result = true;
                        } else if (VIS_VALID_LETTERS_LIST_G.contains(vis.substring(0, 1))) {
                            String visNumber = vin.substring(11, 17);
                            // For vis "GA503300", "503300" >= "503249", so it passes.
                            if (vis != null && vis.length() == 8 && visNumber.compareTo(VIS_CITROEN_AI51) >= 0) {
                                result = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelCitroenC3(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Accepts on the five-character prefix alone, with no VIS test.
                if (CITROEN_WMI_C3_LIST_START_CODE.contains(vin.substring(0, 5))) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelCitroenC5(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Accepts VF7RX on the prefix alone. The VIS rule for the wider VF7R prefix sits
                // in isCompliantWithCarModelCitroenC5C5.
                if (CITROEN_WMI_C5_LIST_START_CODE.contains(vin.substring(0, 5))) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isCompliantWithCarModelCitroenBerlingo(String vin) {
        boolean result = false;
        if (vin == null) {
            result = false;
        } else {
            try {
                // Accepts on the four-character VF77 prefix alone. A VIN shorter than four
                // characters throws, is caught, and returns false.
                if (CITROEN_WMI_BERLINGO_LIST_START_CODE.contains(vin.substring(0, 4))) {
                    result = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

}
