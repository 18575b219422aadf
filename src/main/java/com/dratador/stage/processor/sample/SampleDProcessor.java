/*
 * Exposes the sample processor as a configurable stage with a single SAMPLE group holding two
 * required regex settings. The settings are read only when getConfig is called, and both default
 * to an empty string. The inherited processing logic receives them through that call.
 */
package com.dratador.stage.processor.sample;

import com.streamsets.pipeline.api.ConfigDef;
import com.streamsets.pipeline.api.ConfigGroups;
import com.streamsets.pipeline.api.GenerateResourceBundle;
import com.streamsets.pipeline.api.StageDef;

@StageDef(
    version = 1,
    label = "Sample Processor",
    description = "",
    icon = "default.png",
    onlineHelpRefUrl = ""
)
@ConfigGroups(Groups.class)
@GenerateResourceBundle
public class SampleDProcessor extends SampleProcessor {

  /**
   * Tested against the keys of the /linedata map.
   */
  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "",
      label = "Dimension Regex",
      displayPosition = 10,
      group = "SAMPLE"
  )
  public String dimensionRegex;

  /**
   * Tested against the value of /measurementname.
   */
  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "",
      label = "Measurement Regex",
      displayPosition = 20,
      group = "SAMPLE"
  )
  public String measurementRegex;

  @Override
  public Config getConfig() {
    // The dimension regex goes first and the measurement regex second, so the Config constructor's
    // parameter order must match if either side changes.
    return new Config(dimensionRegex, measurementRegex);
  }

}
