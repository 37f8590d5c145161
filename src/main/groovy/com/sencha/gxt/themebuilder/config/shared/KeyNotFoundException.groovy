package com.sencha.gxt.themebuilder.config.shared

/**
 * Thrown where a key, or the key that a reference names, is not in the configuration.
 */
class KeyNotFoundException extends RuntimeException {
  KeyNotFoundException(String message) {
    super(message)
  }
}
