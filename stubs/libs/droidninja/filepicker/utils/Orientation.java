// Stand-in for com.droidninja:filepicker (no registry serves it): the screen orientation of the picker.
package droidninja.filepicker.utils;

public enum Orientation { PORTRAIT_ONLY, LANDSCAPE_ONLY, UNSPECIFIED }
