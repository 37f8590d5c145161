package com.sencha.gxt.themebuilder.config.shared

/**
 * A quoted string of the configuration.
 */
class CfgStringLiteral extends AbstractCfgObject {
  final String value

  CfgStringLiteral(SourceInfo sourceInfo, String value) {
    super(sourceInfo, null)
    this.value = value
  }

  String resolveString() {
    value
  }
}
