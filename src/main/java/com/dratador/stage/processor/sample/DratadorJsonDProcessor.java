/*
 * Registers the concrete stage with the pipeline framework. Each public ConfigDef field appears in
 * the stage's UI and is filled from the user's settings, and displayPosition orders the fields
 * within the single DRATADOR_JSON_PROCESSOR group. getConfig packs these fields into a Config for
 * the inherited processing logic. The base class calls getConfig repeatedly during init, and each
 * call builds new Config and ParsingConfig objects from the current field values.
 */
package com.dratador.stage.processor.sample;

import com.dratador.stage.config.Config;
import com.dratador.stage.config.ParsingConfig;
import com.streamsets.pipeline.api.ConfigDef;
import com.streamsets.pipeline.api.ConfigGroups;
import com.streamsets.pipeline.api.GenerateResourceBundle;
import com.streamsets.pipeline.api.StageDef;

import java.util.Map;

@StageDef(
    version = 1,
    label = "Dratador Json Processor",
    description = "",
    icon = "default.png",
    onlineHelpRefUrl = ""
)
@ConfigGroups(Groups.class)
@GenerateResourceBundle
public class DratadorJsonDProcessor extends DratadorJsonProcessor {

  /**
   * Record field path whose value decides whether a record is processed; the default points at a
   * top-level field.
   */
  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "/measurementname",
      label = "Measurement Path",
      displayPosition = 1,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String measurementPath;

  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "",
      label = "Measurements Search Regex",
      displayPosition = 10,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String measurementSearchRegex;

  /**
   * Path of the map field whose entries become measurements. It is compared with the record's
   * escaped field paths by exact string equality, so it must be written in that escaped form.
   */
  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "/linedata",
      label = "Measurements Search Path",
      displayPosition = 11,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String measurementSearchPath;

  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "",
      label = "Measurements Properties Search regex",
      displayPosition = 20,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String measurementPropertiesSearchRegex;

  /**
   * Key is the source field path and value is the output property name; paths a given record lacks
   * are skipped for that record.
   */
  @ConfigDef(
      required = true,
      type = ConfigDef.Type.MAP,
      label = "Dimensions Mapping",
      displayPosition = 30,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public Map<String, String> dimPathToNamesMapping;

  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "yyyy-MM-dd HH:mm:ss",
      label = "Timestamp Format",
      displayPosition = 40,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String timestampFormat;

  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "",
      label = "Timestamp Field Path",
      displayPosition = 41,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String timestampFieldPath;

  /**
   * Optional. A blank value means no time zone is applied and the formatter keeps its default;
   * otherwise the ID goes to TimeZone.getTimeZone, which falls back to GMT for an unrecognised ID.
   */
  @ConfigDef(
      required = false,
      type = ConfigDef.Type.STRING,
      defaultValue = "",
      label = "Timestamp Timezone",
      displayPosition = 42,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String timezone;

  /**
   * Must be exactly "counter" or "gauge", because getConfig passes it to valueOf; any other
   * spelling, such as "Counter", throws IllegalArgumentException during init.
   */
  @ConfigDef(
      required = true,
      type = ConfigDef.Type.STRING,
      defaultValue = "counter",
      label = "Dratador target type",
      displayPosition = 50,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public String dratadorTargetType;

  /**
   * Written after the mapped dimensions, so an entry here replaces a mapped dimension with the
   * same name.
   */
  @ConfigDef(
      required = false,
      type = ConfigDef.Type.MAP,
      label = "Additional satic dimensions",
      displayPosition = 60,
      group = "DRATADOR_JSON_PROCESSOR"
  )
  public Map<String, String> additionalStaticDimensions;

  @Override
  public Config getConfig() {
    ParsingConfig parsingConfig = new ParsingConfig(timestampFieldPath, timestampFormat, ParsingConfig.DRATADOR_TARGET_TYPE.valueOf(dratadorTargetType), additionalStaticDimensions);
    // Set separately because ParsingConfig takes the time zone only through its setter; a blank
    // value is stored as is and filtered out in process.
    parsingConfig.setTimestampTimeZone(timezone);
    return new Config(
            measurementPath,
            measurementSearchRegex,
            measurementSearchPath,
            measurementPropertiesSearchRegex,
            dimPathToNamesMapping,
            parsingConfig);
  }

}
