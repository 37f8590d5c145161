/*
 * Compiles every .java file found under the configured output directory with the JDK's in-process
 * compiler. The classpath comes from the URLs of the current thread's context class loader.
 * compile() needs config set first, takes outputPath from it, prints each diagnostic, and throws
 * if compilation fails.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.config.shared.CfgObject
import groovy.io.FileType
import javax.tools.DiagnosticCollector
import javax.tools.JavaCompiler
import javax.tools.ToolProvider

class ThemeCompiler {
    String outputPath
    CfgObject config

    def compile() {
        assert config
        outputPath = config.internal.outputDir.resolveString()
        assert outputPath

        def target = new File(outputPath)

        List<File> files = []
        // Searches subdirectories recursively and keeps only regular files whose names end in
        // .java.
        target.eachFileRecurse FileType.FILES , {
            if (! it.name.endsWith(".java")) return
            files << it
        }

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler()

        def fileManager = compiler.getStandardFileManager(null, null, null)
        def diagnostics = new DiagnosticCollector()

        def options = [
                '--release', '8',
                '-Xlint:-deprecation',
                '-classpath', getClasspath(),
                '-sourcepath', outputPath
        ]

        def compilationUnits = fileManager.getJavaFileObjectsFromFiles(files)

        def task = compiler.getTask(null, fileManager, diagnostics, options, null, compilationUnits)
        def result = task.call()

        // Warnings are printed too, each followed by the same "Error on line" text.
        diagnostics.diagnostics.each { d ->
            println d.getMessage(Locale.default)
            println "Error on line ${d.lineNumber} in ${d.source}"
        }

        fileManager.close()

        if (! result) throw new RuntimeException("Compilation unsuccessful")

    }

    private getClasspath() {
        def urls = ((URLClassLoader) Thread.currentThread().getContextClassLoader()).getURLs()
        // Joins each URL's file part with the platform separator; for example, /a.jar and /b.jar
        // become "/a.jar:/b.jar" on Unix.
        return urls.collect { it.file }.join(File.pathSeparator)
    }
}
