/*
 * Holds a user's email and display name as an immutable value.
 */
package com.welvito.androidfilter.api.model

data class User(val email: String, val displayname: String)
