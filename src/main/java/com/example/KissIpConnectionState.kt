/*
 * Lists the four connection states, with ERROR kept separate from DISCONNECTED.
 */
package com.example

enum class KissIpConnectionState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
