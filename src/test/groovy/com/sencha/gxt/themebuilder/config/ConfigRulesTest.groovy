/*
 * The rules that loading a config rests on: the syntax, references through parent objects,
 * typed resolving, dotted paths and the merge in which a later file wins.
 */
package com.sencha.gxt.themebuilder.config

import com.sencha.gxt.themebuilder.config.shared.KeyNotFoundException
import com.sencha.gxt.themebuilder.config.shared.ParseException
import com.sencha.gxt.themebuilder.config.shared.SourceInfo
import com.sencha.gxt.themebuilder.config.shared.ThemerUtils
import com.sencha.gxt.themebuilder.config.shared.TokenMgrError
import com.sencha.gxt.themebuilder.config.shared.WrongTypeException
import com.sencha.gxt.themebuilder.config.vm.ConfigParser
import org.junit.Test

class ConfigRulesTest {
  /**
   * Throwable is caught so that Errors such as TokenMgrError count as well. The closing assert
   * stands outside the try, so it cannot be caught there.
   */
  private static void fails(Class type, Closure code) {
    try {
      code()
    } catch (Throwable e) {
      assert type.isInstance(e)
      return
    }
    assert false, "expected ${type.simpleName}"
  }

  @Test
  void parsesValuesReferencesAndComments() {
    // Groovy's escapes reduce \\" to \" and \\\\ to \\ in the config text, which parses to say
    // "hi" \.
    def config = ConfigParser.parse('''// top
a {
  text = "say \\"hi\\" \\\\"   // a comment
  count = -3
  ratio = 0.25
  b { alias = count  deep = a.b.own  own = "x" }
}''')
    assert config.a.text.resolveString() == 'say "hi" \\'
    assert config.get('a.count').resolveInt() == -3
    assert config.a.ratio.resolveDouble() == 0.25d
    // count is not in b, so the search moves to the parent a and finds -3.
    assert config.get('a.b.alias').resolveInt() == -3
    assert config.a.b.deep.resolveString() == 'x'
    assert config.a.keySet() as List == ['text', 'count', 'ratio', 'b']

    fails(KeyNotFoundException) { config.get('a.missing') }
    // The parse succeeds; the unknown name fails only when it is resolved.
    fails(KeyNotFoundException) { ConfigParser.parse('a { b = nowhere }').a.b.resolveString() }
    fails(WrongTypeException) { config.a.text.resolveDouble() }
    fails(WrongTypeException) { config.a.count.resolveString() }
    fails(WrongTypeException) { config.a.text.resolveObject() }
    fails(TokenMgrError) { ConfigParser.parse('a { b = 1 # }') }
    fails(ParseException) { ConfigParser.parse('a { b = }') }
    fails(ParseException) { ConfigParser.parse('a { b = 1') }
  }

  @Test
  void laterConfigWinsInDeepMerge() {
    // ref stays a reference in base and is looked up when resolved, so after the merge it finds
    // keep = 9 through its parent t.
    def base = ConfigParser.parse('t { keep = 1  over = 2  o { x = "a"  y = "b" }  ref = keep }')
    def next = ConfigParser.parse('t { over = 3  o { y = "c" }  keep = 9  added = "n" }')
    def merged = new ThemerUtils(SourceInfo.GENERATED, base).extend(base, next)

    assert merged.t.over.resolveInt() == 3
    assert merged.t.o.x.resolveString() == 'a' && merged.t.o.y.resolveString() == 'c'
    assert merged.t.added.resolveString() == 'n'
    assert merged.t.ref.resolveInt() == 9

    // The dotted path creates internal and slicer on the way.
    merged.put('internal.slicer.imageFile', '/tmp/x.png')
    merged.put('internal.configFiles.1', 'a.theme')
    assert merged.internal.slicer.imageFile.resolveString() == '/tmp/x.png'
    // The subscript reads key '1', which cannot follow a dot as a property name.
    assert merged.internal.configFiles['1'].resolveString() == 'a.theme'
  }
}
