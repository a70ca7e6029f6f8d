// Stand-in for com.travijuu.numberpicker (no registry serves it): what changed the picker's value.
package com.travijuu.numberpicker.library.Enums;

public enum ActionEnum { INCREMENT, DECREMENT, MANUAL }
