/*
 * An IOException subclass that carries a message and an optional cause.
 */
package com.github.kr328.clash.rancho

import java.io.IOException

class RanchoApiException(message: String, cause: Throwable? = null) : IOException(message, cause)
