package com.sencha.gxt.themebuilder.slicer.graphics

import java.awt.Color

class GraphicsUtil {
  /**
   * For example, new Color(255, 128, 0) gives "#ff8000".
   */
  static String colorToHexString(Color color) {
    String.format('#%02x%02x%02x', color.red, color.green, color.blue)
  }
}
