// A plain stand-in for the pie chart library, which is not served here: only the easing option
// that the report names.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
