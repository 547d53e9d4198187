/*
 * Extends CardDelegate without adding any members of its own.
 */
package com.draritia.garrinix;

public interface ExtendedCardDelegate extends CardDelegate {
}
