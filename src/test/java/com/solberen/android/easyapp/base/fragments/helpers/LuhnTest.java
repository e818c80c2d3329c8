package com.solberen.android.easyapp.base.fragments.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LuhnTest {

    @Test
    public void passesValidNumbersAndFailsAChangedDigit() {
        assertTrue(Luhn.Check("4111111111111111"));
        assertTrue(Luhn.Check("378282246310005"));
        assertFalse(Luhn.Check("4111111111111112"));
    }

    @Test
    public void failsTextThatIsNotDigits() {
        assertFalse(Luhn.Check("4111 1111 1111 1111"));
        assertFalse(Luhn.Check(""));
    }
}
