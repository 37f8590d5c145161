/*
 * A value of the theme configuration tree. Each value knows the object that holds it, so that a
 * reference can look up other keys through its parents. The resolve methods give the value as the
 * kind that the caller expects, and throw WrongTypeException for any other kind.
 */
package com.sencha.gxt.themebuilder.config.shared

abstract class AbstractCfgObject {
  SourceInfo sourceInfo
  CfgObject parent

  AbstractCfgObject(SourceInfo sourceInfo, CfgObject parent) {
    this.sourceInfo = sourceInfo
    this.parent = parent
  }

  String resolveString() {
    throw wrongType('a string')
  }

  int resolveInt() {
    throw wrongType('an int')
  }

  double resolveDouble() {
    throw wrongType('a number')
  }

  CfgObject resolveObject() {
    throw wrongType('an object')
  }

  /**
   * The visitor's visit overload is chosen by the runtime type of this value.
   */
  void accept(visitor) {
    visitor.visit(this)
  }

  protected WrongTypeException wrongType(String expected) {
    new WrongTypeException("Expected ${expected}, found ${getClass().simpleName} (${sourceInfo})")
  }
}
