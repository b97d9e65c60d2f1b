/*
 * Declares an empty final class without any members or behaviour.
 */
package com.welvito.androidfilter.service;

public final class ServicePlaceholder {

}
