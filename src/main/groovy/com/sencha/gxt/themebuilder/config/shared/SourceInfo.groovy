/*
 * Where a configuration value comes from: a line of a parsed file, or GENERATED for values that
 * the builder makes itself. Error messages name it.
 */
package com.sencha.gxt.themebuilder.config.shared

class SourceInfo {
  static final SourceInfo GENERATED = new SourceInfo('generated')

  final String description

  SourceInfo(String description) {
    this.description = description
  }

  String toString() {
    description
  }
}
