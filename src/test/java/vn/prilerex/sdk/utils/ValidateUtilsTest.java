/*
 * Checks ValidateUtils.isValidEmail: an address needs a name, an @ and a domain. A missing domain,
 * a missing @, empty text and null all give false, and null does not throw.
 */
package vn.prilerex.sdk.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidateUtilsTest {

    @Test
    public void emailNeedsANameAndADomain() {
        assertTrue(ValidateUtils.isValidEmail("linh@example.com"));
        assertFalse(ValidateUtils.isValidEmail("linh@"));
        assertFalse(ValidateUtils.isValidEmail("linh.example.com"));
        assertFalse(ValidateUtils.isValidEmail(""));
        assertFalse(ValidateUtils.isValidEmail(null));
    }
}
