/*
 * Empty final class with no members; nothing here runs.
 */
package com.welvito.androidfilter.util;

@SuppressWarnings("unused")
public final class UnusedMarkerTwo {
}
