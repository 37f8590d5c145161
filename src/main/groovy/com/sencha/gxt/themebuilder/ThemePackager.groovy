/*
 * Zips a theme's output directory into the configured target file, storing each file and folder
 * under a path relative to that directory; jar() returns the written file, or null when the target
 * exists and force is off.
 */
package com.sencha.gxt.themebuilder

import com.sencha.gxt.themebuilder.config.shared.CfgObject
import groovy.io.FileType
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ThemePackager {
  private final static basePattern = ~/^.*()(com\/sencha\/gxt\/themebuilder\/base\/.+)$/
  
  CfgObject config
  
  String baseDir
  
  boolean force
  
  def jar() {
    
    baseDir = config.internal.outputDir.resolveString()
    config.theme.name.resolveString()
    def outputFile = config.internal.outFile.resolveString()
    
    // Later config lookups can read the archive path under internal.outputJar.
    config.put( 'internal.outputJar', outputFile )
    
    File out = new File( outputFile )
    
    if( out.exists() && !force ) {
      println("File '${out.name}' already exists.  Use -f to force overwrite")
      return null
    }
    
    if( out.exists() ) {
      out.delete()
    }
    
    def zipFile = new ZipOutputStream( out.newOutputStream() )
    
    addFilesToZip( zipFile, baseDir )
    
    // Closing writes the zip's central directory, without which the archive is incomplete.
    zipFile.close()
    
    return out
  }
  
  private def addFilesToZip( def zipFile, def directory ) {
    def dir = new File(directory)
    dir.eachFileRecurse(FileType.ANY) { File file ->
        // entry names are relative to the packaged directory
        def fileName = dir.toURI().relativize( file.toURI() ).getPath()
        // A directory URI relativizes to a path ending in '/', so folders become empty directory
        // entries, and the next putNextEntry closes them.
        zipFile.putNextEntry(new ZipEntry(fileName))
        if (file.isDirectory()) {
            return null
        }
        byte[] buffer = new byte[1024]
        file.withInputStream { is ->
            def length = 0
            while( (length = is.read(buffer)) > 0 ) {
                zipFile.write(buffer, 0, length)
            }
        }
        zipFile.closeEntry()
    }
  }
}
