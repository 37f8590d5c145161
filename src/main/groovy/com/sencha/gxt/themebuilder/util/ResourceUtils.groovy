/*
 * Creates temporary files and directories that delete themselves at JVM exit, copies streams and
 * classpath resources into them, extracts pattern-matched files from the classpath's jars and
 * directories into a target folder, and writes images to disk. A shared counter gives each
 * temporary file a distinct numeric suffix. Copying walks the class loader's URLs, sending jars to
 * zip extraction and directories to recursive traversal. Both extraction paths use capture group 2
 * of the file pattern as the output path relative to the target.
 */
package com.sencha.gxt.themebuilder.util

import java.awt.image.BufferedImage
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import javax.imageio.ImageIO

class ResourceUtils {

  private static final AtomicInteger tempFileIndex = new AtomicInteger()

  /**
   * Locates a resource off of the current classpath and returns a file pointing to a temporary copy
   * of its contents.
   * <p/>
   * Note that these temporary copies will be deleted after the JVM exits.
   */
  public static File classpathResourceToTempFile(String resourceName) {
    return inputStreamToTempFile(ResourceUtils.getResourceAsStream(resourceName))
  }

  public static File inputStreamToTempFile(InputStream inputStream) {
    assert inputStream: 'Resource not found'
    def tempFile = createTempFile()
    tempFile.withOutputStream {
      def buffer = new byte[1024]
      int bytesRead = 0
      while ((bytesRead = inputStream.read(buffer)) != -1) {
        it.write(buffer, 0, bytesRead)
      }
    }
    inputStream.close()

    return tempFile
  }

  public static File createTempFile() {
    // The counter value becomes the suffix, so the first call yields a name ending in ".1".
    return createTempFile(tempFileIndex.addAndGet(1) as String)
  }

  public static File createTempFile(String extension) {
    def file = File.createTempFile('temp', ".${extension}")
    // Only the name is kept; callers then create either a file or a directory there.
    file.delete()

    file.addShutdownHook({
      if (file.isFile()) {
        file.delete()
      } else {
        file.deleteDir()
      }
    })

    return file
  }

  public static File createTempDirectory() {
    File f = createTempFile()
    f.delete()
    f.mkdir()

    return f
  }

  public static void copyClassPathFiles(String targetPath, Pattern filePattern, List<Pattern> exclusionPatterns) {
    // This adds to the caller's list. Files whose path contains the target path are then skipped.
    exclusionPatterns.add(Pattern.quote(targetPath))
    // The class loader must expose URLs, as a URLClassLoader does.
    ResourceUtils.classLoader.URLs.each {
      def f = new File(it.toURI())
      if (f.exists()) {
        if (f.isFile()) {
          copyJarFiles(f, targetPath, filePattern, exclusionPatterns)
        } else {
          copyDirectoryFiles(f, targetPath, filePattern, exclusionPatterns)
        }
      }
    }
  }

  public static String packageToPath(def packageName) {
    return packageName.replaceAll("\\.", File.separator)
  }

  private static void copyJarFiles(File f, def targetPath, def filePattern, def exclusionPatterns) {
    def zipFile = new ZipFile(f)
    zipFile.entries().findAll { it.name =~ filePattern }.each { ZipEntry entry ->
      if (!entry.isDirectory()) {
        if (exclusionPatterns.find { pattern ->
          return entry.name =~ pattern
        }) {
          return
        }

        def matcher = filePattern.matcher(entry.name)
        // The find above accepts a partial match, but group extraction needs the whole name to
        // match.
        assert matcher.matches()

        // With pattern "(a/)(.*)", entry "a/x/y.css" is written to targetPath/x/y.css.
        def filePart = matcher.group(2)
        def newFile = new File("${targetPath}/${filePart}")
        newFile.parentFile.mkdirs()
        // The << operator appends, so any old copy is removed first.
        newFile.delete()

        newFile << zipFile.getInputStream(entry)
      }
    }
    zipFile.close()
  }

  private static void copyDirectoryFiles(File f, def targetPath, def filePattern, def exclusionPatterns) {
    f.eachFileRecurse { File it ->
      if (!it.isDirectory()) {
        // The pattern must match the full file path, not a path relative to the classpath root.
        def matcher = filePattern.matcher(it.path)
        if (matcher.matches()) {
          if (exclusionPatterns.find { pattern ->
            return it.path =~ pattern
          }) {
            return
          }

          def filePart = matcher.group(2)
          File newFile = new File("${targetPath}/${filePart}")
          newFile.parentFile.mkdirs()
          newFile.delete()

          newFile << it.bytes
        }
      }
    }
  }

  public static void writeImage(BufferedImage image, String path) {
    // For "out/img.png" this gives "png".
    def fileType = path[(path.lastIndexOf('.') + 1)..-1]
    def file = new File(path)
    file.parentFile.mkdirs()
    // ImageIO returns false when no writer exists for that format.
    boolean success = ImageIO.write(image, fileType, file)
    assert success: fileType
    assert new File(path).exists(): path
  }
}
