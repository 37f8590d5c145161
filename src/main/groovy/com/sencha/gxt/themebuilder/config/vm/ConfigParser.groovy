/*
 * Reads the theme configuration syntax into a tree of CfgObjects:
 *
 *   theme {                      an object, holding entries
 *     name = "mytheme"           a quoted string; \" and \\ stand for " and \
 *     details {
 *       borderRadius = 3         a number, an int without a decimal point
 *       tools {
 *         primaryOverColor = primaryColor    a reference to another key, dotted where it nests
 *       }
 *     }
 *   }
 *   // a comment, to the end of the line
 *
 * A character that starts no token throws TokenMgrError; a token out of place throws
 * ParseException.
 */
package com.sencha.gxt.themebuilder.config.vm

import com.sencha.gxt.themebuilder.config.shared.AbstractCfgObject
import com.sencha.gxt.themebuilder.config.shared.CfgNumberLiteral
import com.sencha.gxt.themebuilder.config.shared.CfgObject
import com.sencha.gxt.themebuilder.config.shared.CfgReference
import com.sencha.gxt.themebuilder.config.shared.CfgStringLiteral
import com.sencha.gxt.themebuilder.config.shared.ParseException
import com.sencha.gxt.themebuilder.config.shared.SourceInfo
import com.sencha.gxt.themebuilder.config.shared.TokenMgrError

import java.util.regex.Pattern

/**
 * Tokens are read by the private constructor's caller, parse, which also makes the root; the
 * parser reads left to right with one token of lookahead, and position only grows.
 */
class ConfigParser {
  /**
   * Each pattern is tried at the current index in this map's order, and the first that matches is
   * taken, not the longest. A // comment counts as space, so comments never reach the token list.
   */
  private static final Map<String, Pattern> TOKENS = [
      space : ~/\s+|\/\/[^\n]*/,
      string: ~/"(?:[^"\\]|\\.)*"/,
      number: ~/-?\d+(?:\.\d+)?/,
      ident : ~/[A-Za-z_$][A-Za-z0-9_$]*/,
      symbol: ~/[{}=.]/
  ]

  /**
   * Each token is a map of type, text and line. A symbol's type is its own text, so expect('}')
   * and expect('=') name the symbol itself.
   */
  private final List<Map> tokens
  private int position = 0

  private ConfigParser(List<Map> tokens) {
    this.tokens = tokens
  }

  /**
   * The root has no parent, so a reference's search for its first name ends at the root. The final
   * expect turns any leftover token, such as a stray '}', into a ParseException.
   */
  static CfgObject parse(String text) {
    def parser = new ConfigParser(tokenize(text))
    def root = new CfgObject(new SourceInfo('line 1'), null)
    parser.entries(root)
    parser.expect('end of input')
    return root
  }

  /**
   * region plus lookingAt anchors each match at index. Newlines are counted in every match, spaces
   * and strings included, so each token records the line it starts on.
   */
  private static List<Map> tokenize(String text) {
    def tokens = []
    int line = 1
    int index = 0
    while (index < text.length()) {
      // findResult gives the first non-null result of the closure.
      def match = TOKENS.findResult { type, pattern ->
        def matcher = pattern.matcher(text).region(index, text.length())
        matcher.lookingAt() ? [type: type, text: matcher.group()] : null
      }
      // This happens where no pattern matches, as with the '#' in 'a { b = 1 # }'.
      if (match == null) {
        throw new TokenMgrError("Unexpected character '${text[index]}' at line ${line}")
      }
      if (match.type != 'space') {
        tokens << [type: match.type == 'symbol' ? match.text : match.type, text: match.text, line: line]
      }
      line += match.text.count('\n')
      index += match.text.length()
    }
    // This token always ends the list, so the lookahead in entries and value finds a token at the
    // end of the text.
    tokens << [type: 'end of input', text: 'end of input', line: line]
    return tokens
  }

  private Map next() {
    tokens[position++]
  }

  /**
   * The token is consumed even when it does not match; the exception then ends the parse.
   */
  private Map expect(String type) {
    def token = next()
    if (token.type != type) {
      throw new ParseException("Expected ${type}, found ${token.text} at line ${token.line}")
    }
    token
  }

  /**
   * This stops at the first token that is not an ident and leaves that token to the caller. Parsed
   * entries are put without a comment.
   */
  private void entries(CfgObject object) {
    while (tokens[position].type == 'ident') {
      def key = next()
      if (tokens[position].type == '{') {
        next()
        // The child gets its parent now, so references inside it can already look up through the
        // enclosing objects.
        def child = new CfgObject(new SourceInfo("line ${key.line}"), object)
        entries(child)
        expect('}')
        object.put(key.text, child)
      } else {
        expect('=')
        object.put(key.text, value())
      }
    }
  }

  /**
   * A string loses its quotes, and every backslash pair becomes the character after the backslash,
   * so "a\"b\\" gives a"b\. A number without a point goes through Integer.valueOf, so one beyond
   * int range throws NumberFormatException.
   */
  private AbstractCfgObject value() {
    def token = next()
    def source = new SourceInfo("line ${token.line}")
    switch (token.type) {
      case 'string':
        def text = token.text.substring(1, token.text.length() - 1)
        return new CfgStringLiteral(source, text.replaceAll(/\\(.)/, '$1'))
      case 'number':
        if (token.text.contains('.')) {
          return new CfgNumberLiteral(source, Double.valueOf(token.text))
        }
        return new CfgNumberLiteral(source, Integer.valueOf(token.text))
      case 'ident':
        def path = token.text
        // Dotted parts are joined into one path, so a.b.own becomes a single reference. A '.' with
        // no ident after it throws ParseException from expect.
        while (tokens[position].type == '.') {
          next()
          path += '.' + expect('ident').text
        }
        return new CfgReference(source, path)
    }
    // This is reached by '}', '=', '{', '.' or end of input in value position, as in 'a { b = }'.
    throw new ParseException("Expected a value, found ${token.text} at line ${token.line}")
  }
}
