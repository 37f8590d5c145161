/*
 * Renders theme icons as PNG files under the theme's client/base output directory, starting from
 * SVG sources copied off the classpath. generate reads the theme name, base package and output
 * directory from the config and copies the icon SVGs into a temp directory. It then walks every
 * SVG there. For each of the plain, Over and Click states that the file's path allows, it either
 * copies a prebuilt PNG from the override path or styles the SVG with a generated stylesheet and
 * transcodes it at a size chosen from its folder and name. clientPathBase is shared state set by
 * generate, so generate must run before any icon is written.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.config.shared.CfgObject
import com.sencha.gxt.themebuilder.util.ResourceUtils
import com.sencha.gxt.themebuilder.util.SvgUtils

import groovy.text.SimpleTemplateEngine
import groovy.util.logging.Slf4j

import java.util.regex.Pattern

import org.apache.batik.transcoder.image.ImageTranscoder
import org.apache.batik.transcoder.image.PNGTranscoder

@Slf4j
class ImageGenerator {

  /**
   * The platform separator, so the path fragments below match File.path on the current operating
   * system.
   */
  private static final def S = File.separator
  /**
   * An icon whose path contains any of these fragments also gets an Over variant; the tabClose
   * entry matches a file-name prefix inside tabs, not a folder.
   */
  private static final def PATHS_WITH_OVER_ICON = [
      "${S}tools${S}", "${S}field${S}", "${S}tabs${S}tabClose"
  ]
  /**
   * Only icons under a field folder get a Click variant.
   */
  private static final def PATHS_WITH_CLICK_ICON = [
      "${S}field${S}"
  ]

  /**
   * Maps a path fragment to a suffix added after the state, so tools/close.svg in the Over state
   * is written as closeOverIcon.png.
   */
  private static final Map<String, String> PATH_ICON_SUFFIX = [
    (S+'tools'+S): 'Icon'
  ]

  CfgObject config
  private def themeName
  private def basePackage
  private def targetDirectory

  private def clientPathBase

  def generate() {
    themeName = config.theme.name.resolveString()
    basePackage = config.theme.basePackage.resolveString()
    targetDirectory = config.internal.outputDir.resolveString()

    // Adds the trailing dot if missing, so "a.b" and "a.b." both give a themePath ending in
    // "a/b/".
    if (!basePackage.endsWith('.')) {
      basePackage += '.'
    }

    def themePath = "$targetDirectory/${basePackage.replaceAll(/\./, '/')}"
    clientPathBase = "$themePath/client/base"

    CfgObject toolDetails = config.theme.details.tools.resolveObject()

    def svgDirectory = ResourceUtils.createTempDirectory()

    Pattern p = ~/^.*(com\/sencha\/gxt\/themebuilder\/slicer\/graphics\/icons\/)(.+)$/

    ResourceUtils.copyClassPathFiles(svgDirectory.path, p, [])

    log.trace 'generating icons'

    return generateIcons(svgDirectory, toolDetails)
  }

  private def generateIcons(def svgDirectory, CfgObject toolDetails) {
    // Built once and reused for every icon that has neither its own template nor a per-icon color.
    def defaultCss = createGlobalCss(toolDetails.primaryColor.resolveString(),
        toolDetails.primaryOverColor.resolveString(), toolDetails.primaryClickColor.resolveString())
    def css = null

    return svgDirectory.eachFileRecurse { svgFile ->
      if (svgFile.isDirectory() || !svgFile.name.endsWith('.svg')) {
        return
      }

      // Reset for each file so that an override template from an earlier file does not carry over.
      css = defaultCss
      // Groovy string minus removes the first occurrence, so "/tmp/x/tools/close.svg" minus
      // "/tmp/x" and ".svg" gives "/tools/close".
      def imagePathNoExt =  (svgFile.path - svgDirectory.path) - '.svg'
      // strip leading dot
      def propertyPath = imagePathNoExt.replaceAll(/[\/\\]/, '.')[1..-1]

      // An SVG with the same relative path under the override directory replaces the bundled one,
      // and later template, state and scale checks then use the override file's path.
      def alternateSvg = new File("${config.get('internal.imageOverridePath').resolveString()}/${imagePathNoExt}.svg")
      if (alternateSvg.exists()) {
        svgFile = alternateSvg
        log.debug "Using custom SVG: ${alternateSvg.getCanonicalPath()}"
      }

      // A .cssTemplate beside the chosen SVG replaces the default stylesheet for all of that
      // icon's states.
      def overrideCss = new File("${svgFile.path - '.svg'}.cssTemplate")
      if (overrideCss.exists()) {
        css = createCssFromExisting(overrideCss)
      }

      ['', "Over", "Click"].each { state ->
        generateIcon(state, toolDetails, propertyPath, svgFile, css, imagePathNoExt)
      }
    }
  }

  /**
   * The order of precedence is a prebuilt PNG in the override path, then a color under the key
   * propertyPath plus state in the tool details, then the stylesheet that was passed in.
   */
  private def generateIcon(state, toolDetails, propertyPath, svgFile, defaultCss, imagePathNoExt) {
    if (!hasState(state, svgFile)) {
      return
    }

    def fileSuffix = getFileSuffix(svgFile)

    def existingIcon = new File("${config.get('internal.imageOverridePath').resolveString()}/${imagePathNoExt}${state}${fileSuffix}.png")
    if (existingIcon.exists()) {
      copyExistingIcon(existingIcon, imagePathNoExt, "${state}${fileSuffix}")
      return
    } else {
      // toString is needed because a GString does not equal a String in a key-set lookup.
      if (toolDetails.keySet().contains("${propertyPath}${state}".toString())) {
        return generateIcon(imagePathNoExt, state, svgFile,
            createCss(toolDetails.get("${propertyPath}${state}".toString()).resolveString()), "${state}${fileSuffix}")
      } else {
        return generateIcon(imagePathNoExt, state, svgFile, defaultCss, "${state}${fileSuffix}")
      }
    }
  }

  private def copyExistingIcon(imageFile, imagePathNoExt, fileSuffix) {
    def outPath = "${imagePathNoExt}${fileSuffix}.png"
    def out = new File("${clientPathBase}/$outPath")
    log.debug "Using custom image: ${imageFile.getCanonicalPath()}"
    // The file is deleted first because << appends to a file that already exists; its folder may
    // not exist yet when no icon of that folder was written before.
    out.delete()
    out.parentFile.mkdirs()
    out << imageFile.bytes
  }

  private def generateIcon(imagePathNoExt, state, svgFile, css, fileSuffix) {

    def doc = SvgUtils.loadSvg(svgFile)
    SvgUtils.applyStylesheet(doc, css)
    // Setting the state attribute on the root lets the global stylesheet's [state='Over'] and
    // [state='Click'] selectors pick the fill color.
    doc.getDocumentElement().setAttribute('state', state)
    // Flattened into alternating keys and values: the width and the optional height from getScale,
    // then the alternate stylesheet path.
    def transcodingHints = [getScale(svgFile), ImageTranscoder.KEY_ALTERNATE_STYLESHEET, css.path].flatten()

    def bufferedImage = SvgUtils.transcode(doc, svgFile, transcodingHints)
    def outPath = "${imagePathNoExt}${fileSuffix}.png"

    return ResourceUtils.writeImage(bufferedImage, "${clientPathBase}/$outPath")
  }

  /**
   * The three colors fill the plain, Over and Click rules; the warning and allow colors are read
   * from the config on each call.
   */
  private File createGlobalCss(primaryColor, overColor, clickColor) {
    def css = ResourceUtils.createTempFile('css')
    css << """
* {
  fill: $primaryColor;
}

*[state='Over'] * {
  fill: $overColor;
}

*[state='Click'] * {
  fill: $clickColor;
}

.warning {
  fill: ${config.theme.details.tools.warningColor.resolveString()};
}
.allow {
  fill: ${config.theme.details.tools.allowColor.resolveString()};
}
"""
    return css
  }

  /**
   * A single-color stylesheet with no state selectors, so every state of that icon gets this fill.
   */
  private File createCss(color) {
    def css = ResourceUtils.createTempFile('css')
    css << """
* {
  fill: $color;
}

.warning {
  fill: ${config.theme.details.tools.warningColor.resolveString()};
}
.allow {
  fill: ${config.theme.details.tools.allowColor.resolveString()};
}
"""
    return css
  }

  private File createCssFromExisting(File file) {
    def css = ResourceUtils.createTempFile('css')
    // Inside the template, the config is reachable as the variable config.
    def template = new SimpleTemplateEngine().createTemplate(file)
    css.withWriter { writer ->
      writer << template.make(config: config)
    }
    return css
  }

  /**
   * When several keys match, the last one iterated wins; when none match, the result is an empty
   * string.
   */
  private String getFileSuffix(file) {
    def val = null
    PATH_ICON_SUFFIX.each { key, value ->
      if (file.path.contains(key)) {
        val = value
      }
    }

    return val ?: ''
  }

  /**
   * Substring tests make the order matter: arrowBottom must come before arrow, and splitBottom
   * before split. Button, grid and widget files that match no rule fall through to the moreIcon
   * check and then to a default width of 15.
   */
  private List getScale(svgFile) {
    if (svgFile.parentFile.name == 'button') {
      if (['arrowBottom', 'toolBarArrowBottom'].find { svgFile.name.contains(it) }) {
        return createScale(200, 14)
      } else if(['arrow', 'toolBarArrow'].find { svgFile.name.contains(it) }) {
        return createScale(10, 10)
      } else if(['splitBottom', 'toolBarButtonSplitBottom'].find { svgFile.name.contains(it) }) {
        return createScale(200, 14)
      } else if(['split', 'toolBarButtonSplit'].find { svgFile.name.contains(it) }) {
        return createScale(14, 72)
      }
    } else if (svgFile.parentFile.name == 'tabs') {
      if (svgFile.name.contains('scroller')) {
        return createScale(24)
      }
      return createScale(12)
    } else if (svgFile.parentFile.name == 'tips') {
      if (['Left', 'Right'].find {svgFile.name.contains(it)}) {
        return createScale(10)
      }
      return createScale(9)
    } else if (svgFile.parentFile.name == 'grid') {
      if (svgFile.name.contains('columnHeaderBtn')) {
        return createScale(8)
      }
      if (svgFile.name.startsWith('sort')) {
        return createScale(16)
      }

      if (['columnsIcon', 'checked', 'groupBy'].find{ svgFile.name.contains(it) }) {
        return createScale(16)
      }
      if (['expand', 'collapse'].find { svgFile.name.contains(it) }) {
        return createScale(11)
      }
    } else if (svgFile.parentFile.name == 'menu') {
      if (svgFile.name.contains('menuParent')) {
        return createScale(12)
      }
      return createScale(16)
    } else if (svgFile.parentFile.name == 'field') {
      if (svgFile.name.contains('spinner')) {
        return createScale(16, 10)
      }
      return createScale(16)
    } else if (svgFile.parentFile.name == 'tree') {
      return createScale(16)
    } else if (svgFile.parentFile.name == 'widget') {
      if (['miniBottom', 'miniTop'].find { svgFile.name.contains(it) }) {
        return createScale(48, 8)
      } else if (['miniLeft', 'miniRight'].find { svgFile.name.contains(it) }) {
        return createScale(8, 48)
      } else if (['leftButton', 'rightButton'].find { svgFile.name.contains(it) }) {
        return createScale(12)
      } else if (svgFile.name.contains('downIcon')) {
        return createScale(8, 5)
      }

    }

    if (svgFile.name.contains('moreIcon')) {
      return createScale(12, 16)
    }
    return createScale(15)
  }

  private List createScale(float width) {
    return createScale(width, -1)
  }

  // a height of -1 leaves the height unset
  private List createScale(float width, float height) {
    def scale = [PNGTranscoder.KEY_WIDTH, width]
    if (height != -1) {
      scale << PNGTranscoder.KEY_HEIGHT
      scale << height
    }

    return scale
  }

  /**
   * Any state other than the three known ones yields false.
   */
  private boolean hasState(state, svgFile) {
    if ('' == state) {
      return true
    } else if('Over' == state) {
      return hasOver(svgFile)
    } else if('Click' == state) {
      return hasClick(svgFile)
    }
    return false
  }

  private boolean hasOver(svgFile) {
    // find returns the matching fragment or null, and Groovy truth turns that into the boolean
    // result.
    return (PATHS_WITH_OVER_ICON.find { svgFile.path.contains(it) })
  }

  private boolean hasClick(svgFile) {
    return (PATHS_WITH_CLICK_ICON.find { svgFile.path.contains(it) })
  }
}
