package com.sencha.gxt.themebuilder.slicer.graphics

import java.awt.Color

/**
 * One stop of a CSS3 gradient: where it stands, as a percentage such as "40%", and its colour.
 */
class Css3GradientInfo {
  String percent
  Color color
}
