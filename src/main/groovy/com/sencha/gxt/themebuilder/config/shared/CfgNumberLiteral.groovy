package com.sencha.gxt.themebuilder.config.shared

/**
 * A number of the configuration: an int when written without a decimal point, else a double.
 */
class CfgNumberLiteral extends AbstractCfgObject {
  final Number value

  CfgNumberLiteral(SourceInfo sourceInfo, Number value) {
    super(sourceInfo, null)
    this.value = value
  }

  int resolveInt() {
    if (!(value instanceof Integer)) {
      throw wrongType('an int')
    }
    value
  }

  double resolveDouble() {
    value.doubleValue()
  }
}
