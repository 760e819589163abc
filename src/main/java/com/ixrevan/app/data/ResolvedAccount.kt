/*
 * A plain value, not marked serializable, that pairs an account name with its bank's code and
 * name.
 */
package com.ixrevan.app.data

data class ResolvedAccount(val accountName: String, val bankCode: String, val bankName: String)
