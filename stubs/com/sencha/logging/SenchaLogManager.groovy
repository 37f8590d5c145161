/*
 * Stand-in for the outside logging manager, which can't be had here: a small working replacement
 * that reads and sets the level of java.util.logging's root logger and of its handlers, which the
 * program's slf4j loggers go through (slf4j-jdk14).
 */
package com.sencha.logging

import java.util.logging.Level
import java.util.logging.Logger

class SenchaLogManager {
  static Level getLogLevel() {
    Logger.getLogger('').level
  }

  static void setLogLevel(Level level) {
    def root = Logger.getLogger('')
    root.level = level
    root.handlers.each { it.level = level }
  }
}
