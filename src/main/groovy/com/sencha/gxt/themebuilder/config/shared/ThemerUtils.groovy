package com.sencha.gxt.themebuilder.config.shared

/**
 * Merges configuration trees.
 */
class ThemerUtils {
  final SourceInfo sourceInfo
  final CfgObject root

  ThemerUtils(SourceInfo sourceInfo, CfgObject root) {
    this.sourceInfo = sourceInfo
    this.root = root
  }

  /**
   * Deep merge of next into base, which is returned: where both hold an object at a key, the two
   * are merged; any other value of next replaces base's, together with its comment.
   */
  CfgObject extend(CfgObject base, CfgObject next) {
    next.keySet().each { key ->
      def value = next.get(key)
      if (value instanceof CfgObject && base.keySet().contains(key) && base.get(key) instanceof CfgObject) {
        extend(base.get(key), value)
      } else {
        base.put(key, value, next.getComment(key))
      }
    }
    base
  }
}
