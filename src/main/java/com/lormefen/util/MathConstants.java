/*
 * Float constants for fractions of pi and for degree–radian conversion: multiply degrees by
 * DEG2RAD, radians by RAD2DEG.
 */
package com.lormefen.util;

public interface MathConstants {
    public static final float PI = (float) (Math.PI);
    public static final float PI_2 = (float) (Math.PI / 2);
    public static final float PI_4 = (float) (Math.PI / 4);
    public static final float RAD2DEG = (float) (180.0 / Math.PI);
    public static final float DEG2RAD = (float) (Math.PI / 180.0);
}
