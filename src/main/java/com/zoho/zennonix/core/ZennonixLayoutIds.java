/*
 * Exposes one layout resource id through a non-final static field.
 */
package com.zoho.zennonix.core;

public abstract class ZennonixLayoutIds {
    public static int diagnosticSelectionItem = R.layout.zennonix_diagnostic_selection_item;
}
