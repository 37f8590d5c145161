/*
 * Builds a GXT theme jar from command-line options and config files, or writes only a sample
 * configuration when generateConfig is given. One loaded config is shared by every step, which run
 * in order: templates, images, compile, capture, slice, packaging. Each step goes through runIt,
 * so the first failure logs its stack trace and exits with status 1.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.config.shared.CfgObject
import com.sencha.gxt.themebuilder.config.shared.PrintVisitor
import com.sencha.logging.SenchaLogManager
import groovy.io.GroovyPrintWriter
import java.util.logging.Level
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ThemeBuilder {

  static void main(String... args) {

    def cli = new CliBuilder(usage:'ThemeBuilder [options] [config ...]')
    cli.h(longOpt:'help', 'print this message')
    cli.gen(args:1, required:false, argName: 'path', 'directory to generate code to')
    cli.imageFile(args:1, required:false, argName: 'path', 'captured image used for slicing images')
    cli.manifestFile(args:1, required:false, argName: 'manifestFile', 'json manifest file of the captured image')
    cli.warDir(args:1, required:false, argName: 'warDir', 'directory to compile the css3-based theme to before images are sliced from it')
    cli.generateConfig(args:1, required:false, argName: 'outputFile', 'Generate sample configuration')
    cli.out(args:1, required:false, argName: 'jar', 'path to jar file to generate.  Default is a jar named <theme.name>.jar in the current directory')
    cli.i(longOpt: 'imagePath', args:1, required:false, argName: 'customImagePath', 'optional path to custom images or SVG files for image generation')


    def options = cli.parse(args)
    // CliBuilder returns null when the arguments can't be parsed, so the process stops before any
    // work.
    if (options == null) {
      System.exit(1)
    }
    // Gives this options object a usage() method that prints the help text and exits with status
    // 1, so code handed the options can call it.
    def emc = new ExpandoMetaClass(OptionAccessor, false)
    emc.usage = {
      cli.usage()
      System.exit(1)
    }
    emc.initialize()

    options.metaClass = emc

    // When generating config, ignore others
    if (options.generateConfig) {
      CfgObject config = ConfigHandler.generateSampleConfig()

      def outputFile = new File(options.generateConfig)
      // The << operator appends, so an existing file is removed first to keep old text out of the
      // sample.
      if (outputFile.exists()) {
        outputFile.delete()
      }

      def visitor = new PrintVisitor()
      config.accept(visitor)

      outputFile << visitor.toString()
      return
    }


    CfgObject config = ConfigHandler.load(options)

    // Logging stays at FINEST for the whole build; a failing step exits before the level is
    // restored.
    def originalLogLevel = SenchaLogManager.getLogLevel()
    SenchaLogManager.setLogLevel(Level.FINEST)

    runIt("template generation") {
      def generator = new TemplateGenerator(config: config)
      generator.generate()
    }

    runIt("image generation") {
      def imageGenerator = new ImageGenerator(config: config)
      imageGenerator.generate()
    }

    runIt("compile") {
      def compiler = new ThemeCompiler(config: config)
      compiler.compile()
    }

    // Declared outside the closure so the slice step reuses the same slicer; if capture throws,
    // runIt exits, so slice never sees null.
    def themeSlicer = null
    runIt("capture") {
      themeSlicer = new ThemeSlicer(config: config, options: options)
      themeSlicer.capture()
    }


    runIt("slice") {
      themeSlicer.slice()
    }

    // runIt returns the closure's value, here whatever packager.jar() returns, whose canonicalPath
    // is printed below.
    def outputFile = runIt("packaging") {
      def packager = new ThemePackager(config: config, force: true)
      packager.jar()
    }

    println("""

The ${config.theme.name.resolveString()} theme has finished generating.
Copy the jar (${outputFile.canonicalPath}) into your project and copy the following line into your gwt.xml file:

    <inherits name="${config.theme.basePackage.resolveString()}.Theme" />

""")

    SenchaLogManager.setLogLevel(originalLogLevel)
  }

  // Runs a build step, logging its progress; exits the process on failure
  private static runIt = { message, closure ->
    def r = null
    try {
      log.trace("$message started")
      r = closure.call()
      log.trace("$message complete")
    } catch (Exception e) {
      log.error("error with $message".toString(), e)
      def sw = new StringWriter()
      e.printStackTrace(new GroovyPrintWriter(sw, true))
      log.error(sw.toString())
      System.exit(1)
    }
    return r
  }

  private static final Logger log = LoggerFactory.getLogger(ThemeBuilder.class)

}
