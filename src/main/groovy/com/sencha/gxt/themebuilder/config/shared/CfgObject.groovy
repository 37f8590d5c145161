/*
 * An object of the configuration: named values in the order they were put, each with an optional
 * comment. Paths are dotted, so put('internal.slicer.imageFile', ...) creates internal and slicer
 * on the way, and get('theme.details') walks down. Groovy property access reads a key, so
 * config.theme.name is config.get('theme').get('name').
 */
package com.sencha.gxt.themebuilder.config.shared

class CfgObject extends AbstractCfgObject {
  private final Map<String, AbstractCfgObject> entries = [:]
  private final Map<String, String> comments = [:]

  CfgObject(SourceInfo sourceInfo, CfgObject parent) {
    super(sourceInfo, parent)
  }

  /**
   * A String, int or double value is wrapped in a literal; a config value is held as it is, and
   * this object becomes its parent.
   */
  void put(String path, value, String comment = null) {
    def keys = path.tokenize('.')
    CfgObject target = this
    keys.init().each { key ->
      if (!target.entries.containsKey(key)) {
        target.entries[key] = new CfgObject(SourceInfo.GENERATED, target)
      }
      target = target.entries[key].resolveObject()
    }

    AbstractCfgObject cfgValue
    if (value instanceof AbstractCfgObject) {
      cfgValue = value
    } else if (value instanceof Number) {
      cfgValue = new CfgNumberLiteral(SourceInfo.GENERATED, value)
    } else {
      cfgValue = new CfgStringLiteral(SourceInfo.GENERATED, value as String)
    }
    cfgValue.parent = target
    target.entries[keys[-1]] = cfgValue
    target.comments[keys[-1]] = comment
  }

  AbstractCfgObject get(String path) {
    AbstractCfgObject value = this
    path.tokenize('.').each { key ->
      CfgObject object = value.resolveObject()
      if (!object.entries.containsKey(key)) {
        throw new KeyNotFoundException("Key not found: ${path}")
      }
      value = object.entries[key]
    }
    value
  }

  Set<String> keySet() {
    entries.keySet()
  }

  String getComment(String key) {
    comments[key]
  }

  CfgObject resolveObject() {
    this
  }

  def propertyMissing(String name) {
    get(name)
  }
}
