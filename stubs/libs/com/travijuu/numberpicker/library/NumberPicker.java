// Stand-in for com.travijuu.numberpicker (no registry serves it): a "-" button, the value and a "+" button, kept
// between a minimum of 1 and the maximum, telling its listener each change.
package com.travijuu.numberpicker.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;

public class NumberPicker extends LinearLayout {

    /**
     * The limits start at 1 and 100, and no layout attribute sets them, unlike the library's min
     * and max attributes.
     */
    private int min = 1;
    private int max = 100;
    private int value = 1;
    private final TextView display;
    private ValueChangedListener valueChangedListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        Button decrement = new Button(context);
        decrement.setText("-");
        // The value is a plain TextView, so MANUAL never occurs here, unlike the library's
        // editable field.
        display = new TextView(context);
        display.setGravity(Gravity.CENTER);
        display.setMinEms(2);
        Button increment = new Button(context);
        increment.setText("+");
        addView(decrement);
        addView(display);
        addView(increment);
        decrement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                change(value - 1, ActionEnum.DECREMENT);
            }
        });
        increment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                change(value + 1, ActionEnum.INCREMENT);
            }
        });
        display.setText(String.valueOf(value));
    }

    private void change(int newValue, ActionEnum action) {
        if (newValue < min || newValue > max) return;
        setValue(newValue);
        if (valueChangedListener != null) valueChangedListener.valueChanged(value, action);
    }

    public void setMax(int max) {
        this.max = max;
        if (value > max) setValue(max);
    }

    public void setValue(int value) {
        this.value = Math.max(min, Math.min(max, value));
        display.setText(String.valueOf(this.value));
    }

    public int getValue() {
        return value;
    }

    public void setValueChangedListener(ValueChangedListener valueChangedListener) {
        this.valueChangedListener = valueChangedListener;
    }
}
