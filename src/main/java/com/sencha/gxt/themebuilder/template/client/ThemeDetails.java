package com.sencha.gxt.themebuilder.template.client;

import com.sencha.gxt.themebuilder.base.client.config.DetailTemplate;
import com.sencha.gxt.themebuilder.base.client.config.TypeDetails;

/**
 * The details of a theme. Each method returns the value that the theme's configuration gives at
 * theme.details.<method name>; a nested interface is a nested group. The theme builder writes
 * ThemeDetailsImpl beside this interface.
 */
public interface ThemeDetails {

  interface ToolDetails {
    @TypeDetails(sampleValue = "\"#4b6c90\"", comment = "fill colour of the tool, field and tab icons")
    String primaryColor();

    @TypeDetails(sampleValue = "\"#6b8cb0\"", comment = "icon fill colour under the mouse")
    String primaryOverColor();

    @TypeDetails(sampleValue = "\"#2b4c70\"", comment = "icon fill colour while pressed")
    String primaryClickColor();

    @TypeDetails(sampleValue = "\"#d24d4d\"", comment = "fill colour of icon shapes of class warning")
    String warningColor();

    @TypeDetails(sampleValue = "\"#4fa44f\"", comment = "fill colour of icon shapes of class allow")
    String allowColor();
  }

  @TypeDetails(sampleValue = "3", comment = "corner radius of widgets, in pixels")
  int borderRadius();

  @TypeDetails(sampleValue = "0.5", comment = "opacity of disabled widgets, from 0 to 1")
  double disabledOpacity();

  @DetailTemplate("{borderRadius}px")
  String borderRadiusCss();

  ToolDetails tools();
}
