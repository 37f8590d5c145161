package com.sencha.gxt.themebuilder.config.shared

/**
 * Thrown where a value is resolved as a kind that it is not, such as a string as a number.
 */
class WrongTypeException extends RuntimeException {
  WrongTypeException(String message) {
    super(message)
  }
}
