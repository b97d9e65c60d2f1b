/*
 * Names the DNS transport choices a proxy start can request.
 */
package com.welvito.androidfilter.service;

public enum PreferredProtocol {
	UDP,
	TCP,
	TLS,
	ADAPTIVE
}
