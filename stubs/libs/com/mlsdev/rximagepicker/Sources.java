// Stand-in for com.mlsdev.rximagepicker (no registry serves it): where the image comes from.
package com.mlsdev.rximagepicker;

public enum Sources { CAMERA, GALLERY }
