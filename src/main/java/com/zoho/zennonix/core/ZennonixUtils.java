/*
 * Empty abstract class; it declares no members and cannot be instantiated.
 */
package com.zoho.zennonix.core;

public abstract class ZennonixUtils {
}
