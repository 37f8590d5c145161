/*
 * Builds, loads and checks theme configuration trees. Loading parses a bridge config from the
 * classpath first, then each user file in order, and merges each onto the running result with
 * ThemerUtils.extend, so later files override earlier ones. When an output directory is given, an
 * "internal" subtree is filled with derived paths and temp locations, and the external executable
 * and the JDK compiler are checked. Validation and sample generation both walk ThemeDetails'
 * declared methods by reflection, matching each method name to a config key and its return type to
 * the expected kind of value.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.base.client.config.DetailTemplate
import com.sencha.gxt.themebuilder.base.client.config.TypeDetails
import com.sencha.gxt.themebuilder.config.shared.AbstractCfgObject
import com.sencha.gxt.themebuilder.config.shared.CfgObject
import com.sencha.gxt.themebuilder.config.shared.CfgStringLiteral
import com.sencha.gxt.themebuilder.config.shared.KeyNotFoundException
import com.sencha.gxt.themebuilder.config.shared.ParseException
import com.sencha.gxt.themebuilder.config.shared.PrintVisitor
import com.sencha.gxt.themebuilder.config.shared.SourceInfo
import com.sencha.gxt.themebuilder.config.shared.ThemerUtils
import com.sencha.gxt.themebuilder.config.shared.TokenMgrError
import com.sencha.gxt.themebuilder.config.shared.WrongTypeException
import com.sencha.gxt.themebuilder.config.vm.ConfigParser
import com.sencha.gxt.themebuilder.template.client.ThemeDetails
import com.sencha.gxt.themebuilder.util.ResourceUtils

import groovy.util.logging.Slf4j

import javax.tools.ToolProvider

import org.codehaus.groovy.runtime.StackTraceUtils

/**
 *
 * Helper class used to generate and load theme configurations.
 *
 * Also is responsible for checking the configuration file
 *
 */

@Slf4j
public class ConfigHandler {

  /**
   * This classpath resource is copied to a temp file on each load and is always parsed before any
   * user file.
   */
  private static final String BRIDGE_CONFIG_PATH ='/com/sencha/gxt/themebuilder/config/bridgeConfig.theme'

  /**
   * Generates a sample configuration with default values for theme properties
   */
  public static CfgObject generateSampleConfig() {

    // The root has a null parent, and each child below is given its enclosing object as parent.
    CfgObject config = new CfgObject(SourceInfo.GENERATED, null)

    config.put('theme', new CfgObject(SourceInfo.GENERATED, config))
    // The parent is the resolved theme object, so details nests under theme rather than under the
    // root.
    config.put('theme.details', new CfgObject(SourceInfo.GENERATED, config.theme.resolveObject()))

    config.put('theme.name', "theme")
    config.put('theme.basePackage', "com.theme")

    // theme.details must already exist here, because populateDefaultConfig resolves it as the root
    // of its walk.
    populateDefaultConfig(config)

    return config
  }

  /**
   * Loads a configuration from the given stream, on top of a bridged configuration file
   * that contains default values for certain properties
   *
   * @param stream configuration file data
   * @return config file
   */
  public static CfgObject load(InputStream stream) {
    // The stream is copied to a temp file so it follows the same path as file loading.
    def file = ResourceUtils.createTempFile('.theme')
    file << stream

    return load(file)
  }

  /**
   * Loads a configuration file on top of a bridged configuration file
   * that contains default values for certain properties
   *
   * @param configFile is the configuration file to load
   * @return config file
   */
  public static CfgObject load(File configFile) {
    OptionAccessor options = new OptionAccessor()
    // A null outputDir skips all internal setup, so only parsing, merging and validation happen.
    return load(options, [ configFile ], null)
  }

  /**
   * Loads the configuration files named in the options on top of a bridged configuration file
   * that contains default values for certain properties
   *
   * Error checking is also performed
   *
   * @param options configuration of the theme builders
   * @return config file
   */
  public static CfgObject load(OptionAccessor options) {
    // Each argument becomes a File even when it does not exist; a missing one is reported and
    // usage is shown.
    def configs = options.arguments().collect { def f = new File(it) ; if (!f.exists()) { System.err.println("Config file does not exist: ${it}") ; options.usage() }; f }
    if (configs.isEmpty()) {
      System.err.println("Command missing config files")
      options.usage()
    }

    def outputDir

    // Without gen a temp directory is used, so this entry point always fills the internal
    // settings.
    if (options.gen) {
      outputDir = new File(options.gen)
    } else {
      outputDir = ResourceUtils.createTempDirectory()
    }

    return load(options, configs, outputDir)
  }

  /**
   * Loads the given configuration files on top of a bridged configuration file
   * that contains default values for certain properties
   *
   * Error checking is also performed
   *
   * @param options configuration of the theme builders
   * @param configs a list of the configuration files
   * @param outputDir is the path to the output location for the generated theme
   * @return config file
   */
  public static CfgObject load(OptionAccessor options, List<File> configs, File outputDir) {
    def bridgeConfigFile = ResourceUtils.classpathResourceToTempFile(BRIDGE_CONFIG_PATH)

    // This inserts into the caller's list, so the bridge file sits at index 0 both for merging and
    // for internal.configFiles.
    configs.add(0, bridgeConfigFile)

    CfgObject config = null
    // This is a left fold: for [bridge, a, b] the result is extend(extend(bridge, a), b).
    configs.each { file ->
      CfgObject next = ConfigParser.parse(file.text)
      if (config == null) {
        config = next
      } else {
        config = new ThemerUtils(SourceInfo.GENERATED, config).extend(config, next)
      }
    }

    if (outputDir != null) {
      config.put('internal.outputDir', outputDir.path)
      // A path that is not expected to exist is used when no image override path is given.
      config.put('internal.imageOverridePath', options.imagePath ?: "/non-existentpath")
      config.put('internal.workDirectory', ResourceUtils.createTempDirectory().path)

      config.put('internal.warDirectory', options.warDir ? options.warDir : ResourceUtils.createTempDirectory().path)

      config.put('internal.slicer.imageFile', options.imageFile ? options.imageFile : ResourceUtils.createTempFile('png').path)
      config.put('internal.slicer.manifestFile', options.manifestFile ? options.manifestFile : ResourceUtils.createTempFile('json').path)

      // The regex escapes the dot, so basePackage "com.theme" becomes "com/theme".
      config.put('internal.basePackageAsPath', config.theme.basePackage.resolveString().replaceAll('\\.','/'))

      // This reads keys set just above, so it must stay after them; outputDir "/out" with
      // "com/theme" gives "/out/com/theme/client/base".
      config.put('internal.imageGenerationPath', "${config.internal.outputDir.resolveString()}/${config.internal.basePackageAsPath.resolveString()}/client/base")
      config.put('internal.slicedImageGenerationPath', "${config.internal.outputDir.resolveString()}/${config.internal.basePackageAsPath.resolveString()}/client/sliced")

      config.put('internal.moduleName', 'sliceme')

      if (options.out) {
        config.put('internal.outFile', options.out)
      } else {
        // With no out option the jar is named after the theme, for example "theme.jar".
        config.put('internal.outFile', "${config.theme.name.resolveString()}.jar")
      }

      // Index 0 is the bridge file, so user files are numbered from 1.
      configs.eachWithIndex { file, index ->
        config.put("internal.configFiles.${index}", file.path)
      }

      // The path comes from the phantomBin system property; the bare default "phantomjs" is
      // checked as a file relative to the working directory.
      config.put('internal.phantomExecutablePath', System.getProperty("phantomBin", "phantomjs"))
      if (!new File(config.internal.phantomExecutablePath.resolveString()).exists()) {
        System.err.println("phantomBin property not set")
        options.usage()
      }

      // This is null when running on a runtime without a compiler.
      if (ToolProvider.getSystemJavaCompiler() == null) {
        System.err.println("You must use a JDK to build a theme")
        options.usage()
      }

    }

    // Validation runs whether or not internal settings were added.
    validateConfig(config)

    if (log.isDebugEnabled()) {
      printConfig(config)
    }

    return config
  }

  private static populateDefaultConfig(CfgObject conf) {
    // populate is declared before it is assigned so the closure can call itself for nested
    // interfaces.
    def populate
    populate = { methods, Stack<String> path, CfgObject config ->
      methods.sort { a,b ->
        if ( a.returnType.isInterface() && ! b.returnType.isInterface() )
          // Methods that return interfaces sort after scalar ones and ties sort by name, so scalar
          // properties are written before nested groups, each group alphabetically.
          return 1
        if ( b.returnType.isInterface() && ! a.returnType.isInterface() )
          return -1
        a.name <=> b.name
      }.each { m ->
        if (m.getAnnotation(DetailTemplate)) {
          // Returning from the each closure skips only this method.
          return
        }

        path.push(m.name)
        TypeDetails annotation = m.getAnnotation(TypeDetails)

        if (annotation) {
          def comment = annotation.comment()

          AbstractCfgObject inner
          try {
            // The sample value is wrapped in a small config text so the parser decides its type;
            // if tokenizing or parsing fails, the raw text is kept as a string literal.
            inner = ConfigParser.parse("obj {\nprop = " + annotation.sampleValue() + "\n}").get("obj.prop")
          } catch ( TokenMgrError ex) {
            inner = new CfgStringLiteral(SourceInfo.GENERATED, annotation.sampleValue())
          } catch ( com.sencha.gxt.themebuilder.config.shared.ParseException ex) {
            inner = new CfgStringLiteral(SourceInfo.GENERATED, annotation.sampleValue())
          }

          // An empty annotation comment is stored as no comment.
          config.put(m.name, inner, comment.equals("") ? null : comment)
          // The path is popped here because the early return skips the pop at the end of the
          // closure.
          path.pop()
          return
        }

        if (m.returnType.isInterface()) {
          // Interface return types become nested objects, and the recursion fills the new object.
          config.put(m.name, new CfgObject(SourceInfo.GENERATED,config))
          populate(m.returnType.declaredMethods, path, config.get(m.name).resolveObject())
        } else {
          log.warn("Details method ${m.declaringClass.name}.${m.name} missing @TypeDetails annotation")
          def defaultValue = null
          def comment = m.returnType.simpleName

          // Only double, int and String get defaults; any other type keeps null, and its simple
          // class name is used as the comment.
          switch (m.returnType) {
            case double.class:
            defaultValue = 0d
            break
            case int.class:
            defaultValue = 0
            break
            case String.class:
            defaultValue = ''
            break
          }

          config.put(m.name, defaultValue, comment)
        }

        path.pop()
      }
    }

    def path = new Stack()
    // The path starts at theme.details, which matches where the walk writes.
    path.push('theme')
    path.push('details')

    return populate(ThemeDetails.declaredMethods, path, conf.theme.details.resolveObject())
  }

  private static printConfig(CfgObject config) {

    def visitor = new PrintVisitor()

    config.accept(visitor)

    println visitor.toString()
  }

  public static class ConfigError extends RuntimeException {
    /**
     * Messages accumulate across the whole walk so every problem is reported in one throw.
     */
    def errorMessages = []

    boolean hasErrors() { !errorMessages.isEmpty() }

    def addMissingConfig(path) {
      errorMessages << "Missing Configuration: ${path.join('.')}"
    }

    def addTypeMismatch(path, expectedType, type) {
      errorMessages << "Type mismatch for configuration: ${path.join('.')} - Expected: ${expectedType} ; got :${type}"
    }

    def addGeneralError(path, message) {
      errorMessages << "${message}: ${path.join('.')}"
    }

    /**
     * The message lists every collected error, one per line.
     */
    @Override
    public String getMessage() {
      "Configuration Errors: \n${errorMessages.join('\n')}\n"
    }
  }

  /**
   * For example, "" fails on length, "1theme" fails on its first character and "my-theme" fails at
   * the hyphen.
   */
  public static boolean isValidJavaIdent(String token) {
    if (token.length() == 0) {
      return false
    }

    if (!Character.isJavaIdentifierStart(token.charAt(0))) {
      return false
    }

    for (int i = 1, n = token.length(); i < n; i++) {
      if (!Character.isJavaIdentifierPart(token.charAt(i))) {
        return false
      }
    }
    return true
  }

  private static validateConfig(CfgObject config) {

    def checker
    def visitMissingChildren

    // A return inside each only ends work on the current method, and the finally block pops the
    // path on every exit, which keeps the path depth balanced.
    checker = { configError, methods, path, CfgObject conf ->
      methods.each { meth ->
        path.push(meth.name)

        def configValue
        try {

          if ( meth.getAnnotation(DetailTemplate) ) {
            return
          }

          try {
            // A missing key is recorded for this path and for every path nested beneath it.
            configValue = conf.get(meth.name)
          } catch ( KeyNotFoundException ex) {
            visitMissingChildren(configError, meth.returnType, path)
            return
          }

          Class rt = meth.returnType

          if (rt.isInterface()) {
            // Nested interfaces are checked against the resolved child object under the extended
            // path.
            return checker(configError, meth.returnType.declaredMethods, path, configValue.resolveObject())
          }

          // int properties are also checked with resolveDouble, so any numeric value passes for
          // either type.
          if (rt == int.class || rt == double.class) {
            try {
              return configValue.resolveDouble()
            } catch ( WrongTypeException ex) {
              return configError.addTypeMismatch(path, meth.returnType, configValue.class)
            } catch (KeyNotFoundException ex) {
              return configError.addGeneralError(path, ex.getMessage())
            }
          }

          if (rt == String.class) {
            try {
              return configValue.resolveString()
            } catch ( WrongTypeException ex) {
              return configError.addTypeMismatch(path, meth.returnType, configValue.class)
            } catch (KeyNotFoundException ex) {
              return configError.addGeneralError(path, ex.getMessage())
            }
          }

          // Any return type other than an interface, int, double or String is reported as an
          // error.
          return configError.addGeneralError(path, "Invalid return type found: " + rt)
        } catch ( Exception ex ) {
          // Unexpected failures are printed and recorded, and the loop goes on to the next method.
          StackTraceUtils.deepSanitize(ex).printStackTrace()
          return configError.addGeneralError(path, "Error occurred validating config: " + ex.getMessage())
        } finally {
          path.pop()
        }
      } // methods.each
    }

    // Each missing node adds one message and then recurses through interface methods, skipping
    // DetailTemplate ones; a missing group with two scalar children gives three messages.
    visitMissingChildren = { ConfigError configError, Class type, List<String> path ->
      configError.addGeneralError(path, "Missing property")

      if (type.isInterface()) {
        type.declaredMethods.each { meth ->
          if (meth.getAnnotation(DetailTemplate)) {
            return
          }

          path.push(meth.name)
          visitMissingChildren(configError, meth.returnType, path)
          path.pop()
        }
      }
    }

    def configError = new ConfigError()

    // The theme name is checked first, so its error is listed before any detail errors.
    if (!isValidJavaIdent(config.theme.name.resolveString())) {
      configError.addGeneralError(["theme", "name"], "Invalid theme name ${config.theme.name.resolveString()}. Must be proper java ident")
    }

    def path = ['theme', 'details'] as Stack
    checker(configError, ThemeDetails.declaredMethods, path, config.theme.details.resolveObject())

    // The error is thrown only if at least one message was collected.
    if (configError.hasErrors()) {
      throw configError
    }
  }

}
