/*
 * Takes a screenshot of sample widgets by running PhantomJS on a host page, then cuts that
 * screenshot into PNG slices. Both steps read their paths from the shared config. slice reads the
 * image and manifest that capture writes, so capture must run first.
 */
package com.sencha.gxt.themebuilder

import com.sencha.command.filesystem.SliceCommand
import com.sencha.gxt.themebuilder.util.ResourceUtils

import java.util.concurrent.TimeUnit

import groovy.util.logging.Slf4j

@Slf4j
class ThemeSlicer {

    def config
    def options

    def capture(){

        def imagePath = config.get('internal.slicer.imageFile').resolveString()
        def imageManifestPath = config.get('internal.slicer.manifestFile').resolveString()
        def hostpagePath = "${config.get('internal.warDirectory').resolveString()}/${config.get('internal.moduleName').resolveString()}/index.html"
        def screenshotRunnerPath = "${config.get('internal.warDirectory').resolveString()}/${config.get('internal.moduleName').resolveString()}/screenshot-runner.js"

        new File(config.get('internal.warDirectory').resolveString()).mkdir()
        // Copies the widgetdatasample classpath files into the war directory, where the host page
        // and runner script paths below point.
        ResourceUtils.copyClassPathFiles(config.get('internal.warDirectory').resolveString(), ~/^.*(widgetdatasample\/)(.+)$/, [])

        def configFiles = config.get('internal.configFiles').resolveObject()
        // each config key resolves to a file; a missing file prints the usage
        def configs = configFiles.keySet().collect({
            def filePath = configFiles[it].resolveString()
            def f = new File(filePath)
            if(!f.exists()){
                System.err.println("Config file does not exist: ${filePath}")
                options.usage()
            }
            return f
        })

        // Sets the execute bit for all users, not just the owner, so the binary can be launched.
        new File(config.get('internal.phantomExecutablePath').resolveString()).setExecutable(true, false)
        // PhantomJS gets the runner script, the host page, the output image, the output manifest,
        // and then every config file path.
        def proc = [config.get('internal.phantomExecutablePath').resolveString(), screenshotRunnerPath, hostpagePath, imagePath, imageManifestPath, *configs]*.toString().execute()
        // Both output streams are drained in the background, so a full pipe can't stall PhantomJS
        // and the 20-second limit holds.
        def out = new StringBuilder(), err = new StringBuilder()
        def drains = [proc.consumeProcessOutputStream(out), proc.consumeProcessErrorStream(err)]
        proc.waitForOrKill(TimeUnit.SECONDS.toMillis(20))
        drains*.join()
        log.debug(out.toString())
        if(proc.exitValue() != 0) {
            throw new RuntimeException("Error with phantomJS: ${err}")
        }
        return
    }

    def slice(){

        def imagePath = config.get('internal.slicer.imageFile').resolveString()
        def imageManifestPath = config.get('internal.slicer.manifestFile').resolveString()

        SliceCommand command = new SliceCommand()
        command.tolerateConflicts = true
        // Slices are written to slicedImageGenerationPath, with the manifest from capture naming
        // the regions to cut.
        command.outDir= config.get('internal.slicedImageGenerationPath').resolveString()
        command.manifest = imageManifestPath
        command.image = imagePath
        command.format ='png'

        return command.execute()
    }
}
