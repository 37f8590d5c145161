/*
 * The calls that other code makes: loading a config from a stream, the Java identifier check,
 * writing the details methods from a reflected interface, and the SVG helpers.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.slicer.graphics.Css3GradientInfo
import com.sencha.gxt.themebuilder.template.client.ThemeDetails
import com.sencha.gxt.themebuilder.util.SvgUtils
import java.awt.Color
import org.apache.batik.transcoder.image.PNGTranscoder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CallsForOtherCodeTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder()

  @Test
  void loadsStreamOverBridgeAndWritesDetailMethods() {
    // THEME defines no primaryOverColor, so this expects load to add it with primaryColor's value.
    def config = ConfigHandler.load(new ByteArrayInputStream(ThemeBuilderTest.THEME.bytes))
    def tools = config.theme.details.tools
    assert tools.primaryOverColor.resolveString() == '#0000ff'

    def writer = new StringWriter()
    // The output is expected to hold a method for each int, double and String member with its
    // literal value, an anonymous ToolDetails class, and a derived borderRadius() + "px" method.
    // It should end with getName returning "theme", not THEME's name.
    TemplateGenerator.generateDetailMethods(ThemeDetails, config.theme.details.resolveObject(), writer)
    def java = writer.toString()
    assert java =~ /public int borderRadius\(\) \{\s*return 3;/
    assert java =~ /public double disabledOpacity\(\) \{\s*return 0.5;/
    assert java =~ /public java.lang.String primaryClickColor\(\) \{\s*return "#0000ff";/
    assert java.contains('return new com.sencha.gxt.themebuilder.template.client.ThemeDetails.ToolDetails() {')
    assert java.contains('return borderRadius() + "px";')
    assert java.trim().endsWith('public String getName() {return "theme";}')
  }

  @Test
  void validJavaIdentifiers() {
    // The empty string, a leading digit and a hyphen are each rejected.
    assert ConfigHandler.isValidJavaIdent('my_theme2')
    assert !ConfigHandler.isValidJavaIdent('')
    assert !ConfigHandler.isValidJavaIdent('2theme')
    assert !ConfigHandler.isValidJavaIdent('my-theme')
  }

  @Test
  void svgIsStyledGradedAndTranscoded() {
    def svg = tmp.newFile('icon.svg')
    svg.text = '''<svg xmlns="http://www.w3.org/2000/svg" width="10" height="10">
  <defs><style type="text/css">rect { fill: #000000; }</style>
  <linearGradient id="g"><stop offset="0%" style="stop-color: #000000"/><stop offset="100%"/></linearGradient></defs>
  <rect width="10" height="10"/>
</svg>'''
    def css = tmp.newFile('icon.css')
    css.text = 'rect { fill: #00ff00; }'

    def doc = SvgUtils.loadSvg(svg)
    def style = SvgUtils.applyStylesheet(doc, css)
    // The file already holds one style element, so item(1) is the one that applyStylesheet added
    // and returned.
    assert doc.getElementsByTagName('style').item(1).is(style)

    // Only one stop is given, so the first stop takes its offset and colour, and the second keeps
    // offset 100% with no style.
    SvgUtils.updateGradients(doc, 'g', [new Css3GradientInfo(percent: '40%', color: new Color(255, 128, 0))])
    def stops = doc.getElementById('g').getElementsByTagName('stop')
    assert stops.item(0).getAttribute('offset') == '40%'
    assert SvgUtils.getElementStyle(stops.item(0)) == ['stop-color': '#ff8000', 'stop-opacity': '1']
    assert stops.item(1).getAttribute('offset') == '100%' && SvgUtils.getElementStyle(stops.item(1)) == [:]

    // The 10-pixel image is drawn at width 20, so (10, 10) lies inside the rect. Green there shows
    // that the added stylesheet's fill wins over the embedded black one.
    def image = SvgUtils.transcode(doc, svg, [PNGTranscoder.KEY_WIDTH, 20f])
    assert image.width == 20 && (image.getRGB(10, 10) & 0xffffff) == 0x00ff00
  }
}
