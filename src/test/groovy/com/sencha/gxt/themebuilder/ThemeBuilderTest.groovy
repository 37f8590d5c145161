/*
 * Runs ThemeBuilder.main as a user runs it, one test a job of the command line. System.exit is
 * turned into an exception, so that a run that ends with a status can be checked here.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.config.vm.ConfigParser
import com.sencha.gxt.themebuilder.config.shared.PrintVisitor
import groovy.json.JsonSlurper
import java.util.jar.JarFile
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ThemeBuilderTest {
  /**
   * This carries the status that System.exit was given back to run.
   */
  static class Exit extends RuntimeException {
    int status
  }

  /**
   * The bad and override configs of the tests below are made from this text.
   */
  static final String THEME = '''theme {
  name = "mytheme"
  basePackage = "com.example.mytheme"
  details {
    borderRadius = 3
    disabledOpacity = 0.5
    tools {
      primaryColor = "#0000ff"
      warningColor = "#d24d4d"
      allowColor = "#4fa44f"
    }
  }
}
'''

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder()

  private String phantomBin

  @Before
  void interceptExit() {
    // The property is saved here and put back in restore, because configErrorsAreListedTogether
    // changes it.
    phantomBin = System.getProperty('phantomBin')
    // With exit replaced, a run that would end the JVM throws Exit instead, and run turns that
    // into a status.
    System.metaClass.static.exit = { int status -> throw new Exit(status: status) }
  }

  @After
  void restore() {
    // Removing the meta class brings back the real System.exit for later tests.
    GroovySystem.metaClassRegistry.removeMetaClass(System)
    System.setProperty('phantomBin', phantomBin)
  }

  /** Runs main and gives [status, out, err]; status is null when main returns. */
  private List run(String... args) {
    def out = new ByteArrayOutputStream()
    def err = new ByteArrayOutputStream()
    // Both streams flush on every write, so the text is complete when it is read. The finally
    // block restores the streams even when main throws something other than Exit, such as
    // ConfigError, which then reaches the test.
    def (oldOut, oldErr) = [System.out, System.err]
    System.out = new PrintStream(out, true)
    System.err = new PrintStream(err, true)
    try {
      ThemeBuilder.main(args)
      return [null, out.toString(), err.toString()]
    } catch (Exit e) {
      return [e.status, out.toString(), err.toString()]
    } finally {
      System.out = oldOut
      System.err = oldErr
    }
  }

  private File file(String name, String text) {
    // Parent directories are made first, so nested names such as images/tools/close.svg work.
    def f = new File(tmp.root, name)
    f.parentFile.mkdirs()
    f.text = text
    f
  }

  private static int rgb(File png, int x, int y) {
    // The mask drops alpha and leaves 0xRRGGBB.
    ImageIO.read(png).getRGB(x, y) & 0xffffff
  }

  @Test
  void usageOnHelpMissingOrAbsentConfig() {
    // Help, no arguments and a config path that does not exist all exit with status 1 and print
    // usage. The last two also give an error on err.
    def (status, out) = run('-h')
    assert status == 1 && out.contains('usage: ThemeBuilder [options] [config ...]')

    def (status2, out2, err2) = run()
    assert status2 == 1 && err2.contains('Command missing config files') && out2.contains('usage:')

    def (status3, out3, err3) = run(new File(tmp.root, 'none.theme').path)
    assert status3 == 1 && err3.contains('Config file does not exist') && out3.contains('usage:')
  }

  @Test
  void sampleConfigLoadsBackOnceEdited() {
    def sample = new File(tmp.root, 'sample.theme')
    run('-generateConfig', sample.path)
    // The sample is generated twice to one path. A single theme block afterwards shows that the
    // second run replaces the file rather than adding to it.
    def (status) = run('-generateConfig', sample.path)
    def text = sample.text

    assert status == null
    assert text.count('theme {') == 1
    assert text.contains('name = "theme"') && text.contains('basePackage = "com.theme"')
    // Each comment sits at its key's indent: two spaces a level, so borderRadius at depth 2 has
    // four and primaryOverColor at depth 3 has six.
    assert text.contains('// corner radius of widgets, in pixels\n    borderRadius = 3\n')
    assert text.contains('// icon fill colour under the mouse\n      primaryOverColor = "#6b8cb0"\n')
    def printer = new PrintVisitor()
    ConfigParser.parse(text).accept(printer)
    // Parsing drops comments, so printing the parsed tree must give the file minus its comment
    // lines. This holds only while the generated file uses PrintVisitor's exact layout.
    assert printer.toString() == text.readLines().findAll { !it.contains('//') }.join('\n') + '\n'

    sample.text = text.replace('"theme"', '"edited"').replace('com.theme', 'com.edited')
    // The edited copy is loaded from a File, not a stream.
    def config = ConfigHandler.load(sample)
    assert config.theme.name.resolveString() == 'edited'
    assert config.theme.details.disabledOpacity.resolveDouble() == 0.5d
  }

  @Test
  void buildsThemeJarFromMergedConfigs() {
    def base = file('base.theme', THEME)
    // This config is on one line, since entries need no separators. Its borderRadius and
    // primaryColor should win over base's in the merge.
    def override = file('override.theme', 'theme { details { borderRadius = 7 tools { primaryColor = "#ff0000" } } }')
    def gen = new File(tmp.root, 'gen')
    def jar = new File(tmp.root, 'my.jar')
    def image = new File(tmp.root, 'capture.png')
    def manifest = new File(tmp.root, 'capture.json')

    // The war directory's name holds a space.
    def (status, out, err) = run('-gen', gen.path, '-out', jar.path, '-warDir', new File(tmp.root, 'my war').path,
        '-imageFile', image.path, '-manifestFile', manifest.path, base.path, override.path)

    // err is the assertion message, so a failing build shows its error output.
    assert status == null, err
    def theme = new File(gen, 'com/example/mytheme')
    assert new File(theme, 'Theme.gwt.xml').text.contains('mytheme')
    def impl = new File(theme, 'client/ThemeDetailsImpl.java').text
    assert impl.startsWith('package com.example.mytheme.client;')
    assert impl =~ /int borderRadius\(\) \{\s*return 7;/
    assert impl.contains('return borderRadius() + "px";')
    assert new File(gen, 'com/sencha/gxt/themebuilder/base/client/config/TypeDetails.java').exists()

    def icons = new File(theme, 'client/base')
    // Both close icons are red, so the over colour follows the merged primaryColor rather than
    // base's blue.
    assert rgb(new File(icons, 'tools/closeIcon.png'), 7, 7) == 0xff0000
    assert rgb(new File(icons, 'tools/closeOverIcon.png'), 7, 7) == 0xff0000
    ['field/trigger', 'field/triggerOver', 'field/triggerClick', 'tabs/tabClose', 'tabs/tabCloseOver'].each {
      assert new File(icons, "${it}.png").exists()
    }
    // tabCloseClick is expected to be absent while tabClose and tabCloseOver exist.
    assert !new File(icons, 'tabs/tabCloseClick.png').exists()
    assert new File(theme, 'client/ThemeDetailsImpl.class').exists()

    def slices = new JsonSlurper().parse(manifest).slices
    // Each sliced PNG must have the size that its manifest entry records.
    assert ImageIO.read(image) != null && slices.size() == 3
    slices.each { slice ->
      def png = ImageIO.read(new File(theme, "client/sliced/${slice.name}.png"))
      assert [png.width, png.height] == [slice.width, slice.height]
    }

    def entries = new JarFile(jar).entries()*.name
    ['Theme.gwt.xml', 'client/ThemeDetailsImpl.java', 'client/ThemeDetailsImpl.class',
     'client/base/tools/closeIcon.png', "client/sliced/${slices[0].name}.png"].each {
      // Entries sit under the package path com/example/mytheme.
      assert entries.contains("com/example/mytheme/$it".toString())
    }
    assert out.contains("Copy the jar (${jar.canonicalPath})")
    assert out.contains('<inherits name="com.example.mytheme.Theme" />')
  }

  @Test
  void configErrorsAreListedTogether() {
    // Three faults are made at once: a hyphen in the name, a string where an int is wanted, and a
    // missing disabledOpacity.
    def bad = file('bad.theme', THEME.replace('"mytheme"', '"my-theme"').replace('borderRadius = 3', 'borderRadius = "3px"')
        .replace('disabledOpacity = 0.5', ''))
    try {
      run('-gen', new File(tmp.root, 'gen').path, bad.path)
      assert false
    } catch (ConfigHandler.ConfigError e) {
      def lines = e.message.readLines()
      // ConfigError escapes main instead of ending with a status. After the header and the name
      // error, the other two lines are compared as a set, so their order does not matter.
      assert lines[0..1] == ['Configuration Errors: ', 'Invalid theme name my-theme. Must be proper java ident: theme.name']
      assert lines.drop(2) as Set == [
          'Type mismatch for configuration: theme.details.borderRadius - Expected: int ; got :class com.sencha.gxt.themebuilder.config.shared.CfgStringLiteral',
          'Missing property: theme.details.disabledOpacity'] as Set
    }

    // phantomBin now names a file that does not exist in the temporary folder; a valid config then
    // exits with status 1 and the message asserted below.
    System.setProperty('phantomBin', new File(tmp.root, 'phantomjs').path)
    def (status, out, err) = run(file('good.theme', THEME).path)
    assert status == 1 && err.contains('phantomBin property not set') && out.contains('usage:')
  }

  @Test
  void customImagesReplaceBundledOnes() {
    def images = new File(tmp.root, 'images')
    file('images/tools/close.svg', '<svg xmlns="http://www.w3.org/2000/svg" width="16" height="16"><rect width="16" height="8"/></svg>')
    file('images/field/trigger.svg', '<svg xmlns="http://www.w3.org/2000/svg" width="16" height="16"><rect width="16" height="16"/></svg>')
    // The template reads the loaded config, so each trigger is filled with allowColor.
    file('images/field/trigger.cssTemplate', '* { fill: ${config.theme.details.tools.allowColor.resolveString()}; }')
    def prebuilt = new java.awt.image.BufferedImage(5, 5, java.awt.image.BufferedImage.TYPE_INT_RGB)
    // A ready-made 5-by-5 PNG stands where a bundled icon would be rendered.
    ImageIO.write(prebuilt, 'png', new File(images, 'tabs/tabClose.png').with { parentFile.mkdirs(); it })
    def gen = new File(tmp.root, 'gen')

    def (status) = run('-gen', gen.path, '-out', new File(tmp.root, 'my.jar').path, '-i', images.path, file('my.theme', THEME).path)

    assert status == null
    def icons = new File(gen, 'com/example/mytheme/client/base')
    def close = new File(icons, 'tools/closeIcon.png')
    // (7, 2) lies in the rect's top half and takes primaryColor blue; (7, 13) lies below it and
    // has alpha 0.
    assert rgb(close, 7, 2) == 0x0000ff && (ImageIO.read(close).getRGB(7, 13) >>> 24) == 0
    ['trigger', 'triggerOver', 'triggerClick'].each { assert rgb(new File(icons, "field/${it}.png"), 7, 7) == 0x4fa44f }
    // The custom PNG is kept at its width of 5, while tabCloseOver still comes from the bundled
    // image at width 12.
    assert ImageIO.read(new File(icons, 'tabs/tabClose.png')).width == 5
    assert ImageIO.read(new File(icons, 'tabs/tabCloseOver.png')).width == 12
  }
}
