package com.solberen.android.easyapp.base.fragments.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EAOrderTrackingProcessorsTest {

    @Test
    public void anOrderConfirmationPageIsAnOrderWithItsAmountAndOtherPagesAreNot() {
        EAOrderTrackingProcessors processors = EAOrderTrackingProcessors.buildOrderTrackingProcessorsFromJson(
                "[{\"url_pattern\":\"/thank-you[.]html\",\"amount_parameter\":\"sum\"},"
                        + "{\"url_pattern\":\"/order-confirmation[.]html\",\"amount_parameter\":\"total\"}]");

        String order = "http://localhost:18089/web/bigcommerce/order-confirmation.html?order=1001&total=%241%2C249.00";
        assertTrue(processors.isOrderPlaced(order));
        assertEquals("$1,249.00", processors.getOrderAmount(order));

        String cart = "http://localhost:18089/web/bigcommerce/cart.html?pid=101&total=%241%2C249.00";
        assertFalse(processors.isOrderPlaced(cart));
        assertNull(processors.getOrderAmount(cart));
    }
}
