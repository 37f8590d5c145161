package com.sencha.gxt.themebuilder.config.shared

/**
 * Thrown by the config parser at a character that starts no token.
 */
class TokenMgrError extends Error {
  TokenMgrError(String message) {
    super(message)
  }
}
