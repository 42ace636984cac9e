/*
 * Exception type that carries only a message, with no cause attached.
 */
package com.alvobex.app

class ScanError(message: String) : Exception(message)
