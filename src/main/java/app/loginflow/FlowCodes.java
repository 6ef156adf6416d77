/*
 * Declares numbered Long constants and, by extending DialogCallback, lets any implementing class
 * inherit both these constants and the callback contract.
 */
package app.loginflow;

import app.passwordpolicy.DialogCallback;

public interface FlowCodes extends DialogCallback {
    /**
     * Interface fields are implicitly public, static and final. These are boxed Long objects, so
     * compare them with equals rather than ==.
     */
    public static final Long CODE_1 = 1L;
    public static final Long CODE_2 = 2L;
    public static final Long CODE_3 = 3L;
    public static final Long CODE_4 = 4L;
    public static final Long CODE_5 = 5L;
    public static final Long CODE_6 = 6L;
    public static final Long CODE_7 = 7L;
    public static final Long CODE_8 = 8L;
    public static final Long CODE_9 = 9L;
    public static final Long CODE_10 = 10L;
    public static final Long CODE_11 = 11L;
    public static final Long CODE_12 = 12L;
    public static final Long CODE_13 = 13L;
    public static final Long CODE_14 = 14L;
    public static final Long CODE_15 = 15L;
    public static final Long CODE_16 = 16L;

    public static final Long CODE_18 = 18L;
    public static final Long CODE_19 = 19L;
}
