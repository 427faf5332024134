/*
 * Checks that EnumCodes stores an enum as its ordinal plus one and maps each stored code back to
 * its ordinal. Code 0 means no value, and asking for its ordinal throws.
 */
package enums;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnumCodesTest {

    @Test
    public void storedValuesAreOrdinalPlusOneAndMapBack() {
        // For three constants the codes are 1, 2 and 3, and ordinal maps 1 back to 0.
        int[] values = EnumCodes.values(3);
        assertArrayEquals(new int[] {1, 2, 3}, values);
        for (int i = 0; i < values.length; i++) {
            assertEquals(i, EnumCodes.ordinal(values[i]));
        }
    }

    @Test(expected = NullPointerException.class)
    public void zeroStandsForNoValueAndHasNoOrdinal() {
        EnumCodes.ordinal(0);
    }
}
