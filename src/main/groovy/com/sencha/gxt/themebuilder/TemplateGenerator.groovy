/*
 * Builds a theme source tree in the configured output directory. It copies classpath template
 * files under the theme's base package and rewrites the template package name in every text file.
 * It then puts the theme name into the module file and parses the client Java sources to write a
 * ThemeDetailsImpl class whose methods return configured values. Base files are copied last.
 * generate() sets the path and package fields that every later step reads, so it must run first.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.base.client.config.DetailTemplate
import com.sencha.gxt.themebuilder.config.shared.CfgObject
import com.sencha.gxt.themebuilder.util.ResourceUtils

import groovy.io.FileType
import groovy.util.logging.Slf4j
import java.util.regex.Pattern

import org.codehaus.groovy.ast.AnnotationNode
import org.codehaus.groovy.ast.ClassNode
import org.codehaus.groovy.ast.MethodNode
import org.codehaus.groovy.control.CompilationFailedException
import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.Phases
import org.codehaus.groovy.control.SourceUnit

@Slf4j
class TemplateGenerator {
    /**
     * The second group captures everything after the template package directory.
     */
    private static final def templatePattern = ~/^.*(com\/sencha\/gxt\/themebuilder\/template\/)(.+)$/
    /**
     * Compiled classes are left out of the template copy.
     */
    private static final def exclusionPatterns = [~/\.class$/]
    /**
     * Used as a regex, so the dots are escaped to match only literal dots in package names.
     */
    private static final def sourcePackagePattern = "com\\.sencha\\.gxt\\.themebuilder\\.template"
    private static final def sourcePackageAsPathPattern = "com/sencha/gxt/themebuilder/template"
    
    /**
     * The empty first group makes group 2 the whole path from com/ onward, which keeps the base
     * package prefix that templatePattern's group 2 drops.
     */
    private static final def basePattern = ~/^.*()(com\/sencha\/gxt\/themebuilder\/base\/.+)$/
    
    File path
    
    String targetPackage
    String targetDirectory
    String targetPackageForSource
    
    CfgObject config
    
    /**
     * Order matters: scrubbing, renaming and details generation all read the copied templates.
     * Base files are copied after the scrub walks the tree, so they keep their original package
     * names.
     */
    def generate() {
        assert config
        path = new File(config.internal.outputDir.resolveString())
        path.mkdirs()
        
        targetPackage = config.theme.basePackage.resolveString()
        // For example, com.example.theme becomes com/example/theme, the directory that templates
        // are copied into.
        targetDirectory = targetPackage.replaceAll(/\./, "/")
        // Holds the same slash form, used as the replacement for path-style references to the
        // template package.
        targetPackageForSource = targetPackage.replaceAll(/\./, "/")
    
        copyTemplateFiles()
        scrubTemplateFiles()
        updateThemeName()
        generateThemeDetailsImpl()
        copyBaseFiles()
    }
    
    private copyBaseFiles() {
        ResourceUtils.copyClassPathFiles(path.path, basePattern, [])
    }
    
    private copyTemplateFiles() {
        ResourceUtils.copyClassPathFiles("${path.path}/$targetDirectory", templatePattern, exclusionPatterns)
    }
    
    /**
     * Walks every file under the output path, not only the copied templates. PNG and GIF files are
     * skipped because they would be damaged by a text read and rewrite.
     */
    private scrubTemplateFiles() {
        path.eachFileRecurse { file ->
            if (['.png', '.gif'].grep {file.name.endsWith(it)}) {
                return
            }
        
            withFile(file) { context ->
                context.debug = false
                // For example, com.sencha.gxt.themebuilder.template.client becomes
                // com.example.theme.client.
                replaceAll(context, sourcePackagePattern, "${targetPackage}")
                replaceAll(context, sourcePackageAsPathPattern, targetPackageForSource)
            }
        }  
    }
    
    /**
     * Directories and missing files are ignored. The closure edits context.contents in place, and
     * the file is rewritten even when nothing changed. debug defaults to true, so a replacement
     * that changes nothing is reported unless the closure turns debug off.
     */
    private withFile(file, closure) {
        if (!file.isFile()) {
            return
        }
        
        def contents = file.text
        def context = [contents: contents, debug: true, file: file]
        closure.call(context)
        file.write(context.contents)
    }
    
    private replaceAll(context, regexp, replacementText) {
        def before = context.contents
        context.contents = context.contents.replaceAll(regexp, replacementText)
        // Reports a pattern only when debugging is on and the replacement left the text unchanged.
        if (context.debug && before.equals(context.contents)) {
            println "For ${context.file.name}, unable to find regexp: $regexp"
        }
    }
    
    private updateThemeName() {
        // If the template has no Theme.gwt.xml, withFile skips it and no name is set.
        def moduleFile = new File("$path.path/$targetDirectory/Theme.gwt.xml")
        withFile(moduleFile) { context ->
            context.debug = false
            replaceAll(context, "replace_this_token_with_generated_theme_name", config.theme.name.resolveString())
        }
    }
    
    private generateThemeDetailsImpl() {
        def detailsImplFile = new File("$path.path/$targetDirectory/client/ThemeDetailsImpl.java")
        // The writer creates ThemeDetailsImpl.java before the client directory is scanned, so that
        // file is parsed too while it is still empty.
        detailsImplFile.withWriter { writer ->
           generateThemeDetailsImpl(new File("$path.path/$targetDirectory/client/"), writer) 
        }
    }
    
    private generateThemeDetailsImpl(sourcePath, writer) {
        // Compiling only up to semantic analysis resolves types on the AST without generating
        // bytecode, so return types can be inspected for interfaces and names.
        CompilationUnit compUnit = new CompilationUnit()
  
        sourcePath.eachFileMatch(FileType.FILES, ~/.*\.java/) { file ->
            SourceUnit unit = SourceUnit.create(file.name, file.text)
            compUnit.addSource(unit)
        }
        
        try {
            compUnit.compile(Phases.SEMANTIC_ANALYSIS)
        } catch (CompilationFailedException e) {
            log.error("Error compiling for semantic analysis", e)
            throw e
        }
        
        // Looks up the parsed interface by its full name, for example
        // com.example.theme.client.ThemeDetails.
        def detailsNode = compUnit.getClassNode("${targetPackage}.client.ThemeDetails")
        
        // The [0..-2] range drops the last character of the package name.
        writer << "package ${detailsNode.package.name[0..-2]};\n\n"
        writer << "public class ThemeDetailsImpl implements ThemeDetails {\n"
        
        // TODO - PICKUP - put annotation parser somewhere sane
        // Lets the AST nodes be queried like reflected classes and methods
        ClassNode.metaClass.getQualifiedBinaryName = {
            return delegate.name
        }
        // These metaClass additions apply to every instance of these AST classes in the JVM, and
        // they let the generator query nodes as it would reflected classes.
        AnnotationNode.metaClass.value = {
            return delegate.members["value"].value
        }
        // Matches annotations by class name. Two annotations of the same type on one method throw
        // an exception.
        MethodNode.metaClass.getAnnotation = { annotationClass ->
            def anns = delegate.getAnnotations().findAll {ann ->
                return ann.getClassNode().getName() == annotationClass.name
            } 
            if (anns.size() > 1) {
                throw new IllegalStateException("Method cannot contain more than 1 annotation")
            }
            return anns.isEmpty() ? null : anns[0]
        }
        
        try {
            // allDeclaredMethods also includes inherited methods, which the list overload filters
            // out.
            generateDetailMethods(detailsNode.allDeclaredMethods, config.theme.details.resolveObject(), writer)

            writer.println("public String getName() {return \"theme\";}")
        } catch (Exception e) {
            log.error("unable to generate ThemeDetails methods", e)
            log.error(e.getMessage())
            // The writer is closed by withWriter, so a failure can leave a partly written file
            // behind.
            throw new RuntimeException(e)
        }
        
        writer << "\n}\n\n"
    }
    
    /**
     * Takes a reflected interface instead, wraps it in a ClassNode and installs the same metaClass
     * helpers so it works without the instance path having run.
     */
    static void generateDetailMethods(Class<?> clazz, CfgObject config, Writer writer) {

        // TODO - PICKUP - put annotation parser somewhere sane
        // Lets the AST nodes be queried like reflected classes and methods
        ClassNode.metaClass.getQualifiedBinaryName = {
            return delegate.name
        }
        AnnotationNode.metaClass.value = {
            return delegate.members["value"].value
        }
        MethodNode.metaClass.getAnnotation = { annotationClass ->
            def anns = delegate.getAnnotations().findAll {ann ->
                return ann.getClassNode().getName() == annotationClass.name
            }
            if (anns.size() > 1) {
                throw new IllegalStateException("Method cannot contain more than 1 annotation")
            }
            return anns.isEmpty() ? null : anns[0]
        }
        
        generateDetailMethods(new ClassNode(clazz).allDeclaredMethods, config, writer)
    
        writer.println("public String getName() {return \"theme\";}")
    }

    /**
     * Writes one method per getter, recursing into nested interfaces with the matching nested
     * config object.
     */
    static void generateDetailMethods(List methods, CfgObject config, Writer writer) {

        def objectMethods = methods.findAll {
            return it.declaringClass.name == "java.lang.Object"
        }
      
        def rpMethods = methods.findAll {
          return it.declaringClass.name == "com.google.gwt.resources.client.ResourcePrototype"
        }
      
        def messageMethods = methods.findAll {
          return it.getAnnotation(DetailTemplate)
        }
      
        // List subtraction removes every method found in any of the three groups.
        def remainingMethods = methods - objectMethods - messageMethods - rpMethods
      
        remainingMethods.each { method ->

            writer << "\n  @Override\n"
            // Nested type names use $, which Java source needs as a dot, for example Outer$Inner
            // becomes Outer.Inner.
            writer << "  public ${method.returnType.getQualifiedBinaryName().replaceAll(/\$/, ".")} ${method.name}() {\n"
            writer << "  return "
            
            // Only the String branch handles a missing config entry, by writing an empty literal.
            def value = config.get(method.name)
            if (method.returnType.getQualifiedBinaryName() == "java.lang.String") {
              writer << (value ? "\"${value.resolveString()}\"" : "\"\"")
            } else if (method.returnType.getQualifiedBinaryName() == "int") {
              writer << value.resolveInt()
            } else if (method.returnType.getQualifiedBinaryName() == "double") {
              writer << value.resolveDouble()
            } else if (method.returnType.isInterface()) {
              // Writes an anonymous class whose methods come from the nested config object.
              writer << "new ${method.returnType.getQualifiedBinaryName().replaceAll(/\$/, ".")}() {\n"
              generateDetailMethods(method.returnType.allDeclaredMethods, value.resolveObject(), writer)
              writer << "    }"
            } else {
              // Any other return type gets the text Unknown as its return expression.
              writer << "Unknown"
            }
            
            writer << ";\n"
            writer << "  }\n"
        }
      
        if (messageMethods) {
            messageMethods.each { method ->
                def ann = method.getAnnotation(DetailTemplate)
                def template = ann.value()
                
                writer << "\n  @Override\n"
                writer << "  public ${method.returnType.getQualifiedBinaryName()} ${method.name} () {\n"
                writer << "    return "
                
                // Worked example: the template "{borderColor} solid" yields the parts
                // borderColor() and " solid", so the method returns borderColor() + " solid".
                def matcher = Pattern.compile(/\{([^}]+)\}/).matcher(template)
                def parts = []
                
                int lastIndex = 0
                while (matcher.find()) {
                    if (lastIndex != matcher.start(0)) {
                        // Copies the literal text that comes before the placeholder; the range
                        // ends one character before the opening brace.
                        parts << "\"" + template[lastIndex..matcher.start(0)-1]  + '"'
                    }
                    parts << matcher.group(1) + "()"
                    lastIndex = matcher.end(0)
                }
                // Keeps any text after the last placeholder.
                if (lastIndex != template.length()) {
                    parts << "\"" + template[lastIndex..template.length()-1] + '"'
                }
                writer << parts.join(" + ")
                writer << ";\n"
                writer << "  }\n"
            }
        }        
    }
}
