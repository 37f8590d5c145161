package com.sencha.gxt.themebuilder.config.shared

/**
 * A value that names another key, such as primaryColor or theme.details.borderRadius. The first
 * name is looked up in the object that holds the reference, then in each parent in turn; the
 * value found there is resolved in its place.
 */
class CfgReference extends AbstractCfgObject {
  final String path

  CfgReference(SourceInfo sourceInfo, String path) {
    super(sourceInfo, null)
    this.path = path
  }

  private AbstractCfgObject target() {
    def first = path.tokenize('.')[0]
    for (CfgObject scope = parent; scope != null; scope = scope.parent) {
      if (scope.keySet().contains(first)) {
        return scope.get(path)
      }
    }
    throw new KeyNotFoundException("Unknown reference ${path} (${sourceInfo})")
  }

  String resolveString() {
    target().resolveString()
  }

  int resolveInt() {
    target().resolveInt()
  }

  double resolveDouble() {
    target().resolveDouble()
  }

  CfgObject resolveObject() {
    target().resolveObject()
  }
}
