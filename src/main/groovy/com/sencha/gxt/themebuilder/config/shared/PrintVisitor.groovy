/*
 * Writes a configuration tree in the syntax that ConfigParser reads: the root's entries at the top
 * level, an object as name { ... }, a value as key = value, each comment as // lines above its key.
 */
package com.sencha.gxt.themebuilder.config.shared

class PrintVisitor {
  private final StringBuilder out = new StringBuilder()
  private int depth = 0

  void visit(CfgObject object) {
    def indent = '  ' * depth
    object.keySet().each { key ->
      object.getComment(key)?.eachLine { out << indent << '// ' << it << '\n' }
      def value = object.get(key)
      out << indent << key
      if (value instanceof CfgObject) {
        out << ' {\n'
        depth++
        value.accept(this)
        depth--
        out << indent << '}\n'
      } else {
        out << ' = '
        value.accept(this)
        out << '\n'
      }
    }
  }

  void visit(CfgStringLiteral literal) {
    out << '"' << literal.value.replace('\\', '\\\\').replace('"', '\\"') << '"'
  }

  void visit(CfgNumberLiteral literal) {
    out << literal.value
  }

  void visit(CfgReference reference) {
    out << reference.path
  }

  String toString() {
    out.toString()
  }
}
