package com.sencha.gxt.themebuilder.config.shared

/**
 * Thrown by the config parser where a token stands out of place.
 */
class ParseException extends Exception {
  ParseException(String message) {
    super(message)
  }
}
