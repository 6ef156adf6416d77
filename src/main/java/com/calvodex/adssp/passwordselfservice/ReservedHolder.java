/*
 * Declares an empty abstract class with no members; it cannot be instantiated and supplies only a
 * type.
 */
package com.calvodex.adssp.passwordselfservice;

public abstract class ReservedHolder {
}
