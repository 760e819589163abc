package com.ixrevan.app.main

/**
 * Base address for the engine page, with no trailing slash.
 */
private const val ENGINE_BASE_URL = "https://engine.example"
/**
 * The wss scheme means the relay connection uses TLS.
 */
private const val RELAY_URL = "wss://relay.example"
