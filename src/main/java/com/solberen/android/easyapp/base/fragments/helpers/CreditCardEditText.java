package com.solberen.android.easyapp.base.fragments.helpers;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * The card number field of the card screen. The screen formats and checks the number itself
 * (grouping spaces, card type, Luhn), so the field is a plain edit text under its own name.
 */
public class CreditCardEditText extends AppCompatEditText {

    /**
     * Inflating this view from a layout XML calls the two-argument constructor.
     */
    public CreditCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
