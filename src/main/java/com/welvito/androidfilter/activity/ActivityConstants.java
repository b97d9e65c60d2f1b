/*
 * Declares an empty final class with no constants or other members.
 */
package com.welvito.androidfilter.activity;

public final class ActivityConstants {
}
