/*
 * Stand-in for the outside slicing command, which can't be had here: a small working replacement.
 * It reads the manifest that the screenshot runner writes, {"slices": [{"name", "x", "y",
 * "width", "height"}]}, cuts each region out of the image and writes it as
 * <outDir>/<name>.<format>. Two regions that write one name with different pixels are a conflict,
 * which fails unless tolerateConflicts is set; then the first of them is kept.
 */
package com.sencha.command.filesystem

import groovy.json.JsonSlurper

import javax.imageio.ImageIO

class SliceCommand {
  boolean tolerateConflicts
  String outDir
  String manifest
  String image
  String format

  def execute() {
    def screenshot = ImageIO.read(new File(image))
    Map<String, int[]> written = [:]
    new JsonSlurper().parse(new File(manifest)).slices.each { slice ->
      def region = screenshot.getSubimage(slice.x, slice.y, slice.width, slice.height)
      int[] pixels = region.getRGB(0, 0, slice.width, slice.height, null, 0, slice.width)
      if (written.containsKey(slice.name)) {
        if (!tolerateConflicts && !Arrays.equals(written[slice.name], pixels)) {
          throw new IllegalStateException("Conflicting slices for ${slice.name}")
        }
        return
      }
      written[slice.name] = pixels
      def out = new File(outDir, "${slice.name}.${format}")
      out.parentFile.mkdirs()
      ImageIO.write(region, format, out)
    }
    return written.keySet()
  }
}
