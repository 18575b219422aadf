/*
 * Turns each incoming JSON record whose measurement name matches a regex into output records that
 * carry measurement properties. init compiles the two regexes and copies the settings from the
 * subclass's Config into fields, and process then reads only those fields. For a matching record,
 * process finds the configured measurement map and parses the record's timestamp into epoch
 * seconds. For each map key that matches the properties regex, it writes a record with the value,
 * the timestamp and a properties map. init must run before process, since the patterns and
 * settings are null until then.
 */
package com.dratador.stage.processor.sample;

import com.dratador.stage.config.Config;
import com.dratador.stage.lib.sample.Errors;
import com.streamsets.pipeline.api.Batch;
import com.streamsets.pipeline.api.Field;
import com.streamsets.pipeline.api.Record;
import com.streamsets.pipeline.api.StageException;
import com.streamsets.pipeline.api.base.SingleLaneProcessor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses only supply getConfig; all record handling lives here.
 */
public abstract class DratadorJsonProcessor extends SingleLaneProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(DratadorJsonProcessor.class);

  /**
   * Built once in init, and the same Field instance is put into the properties of every output
   * record.
   */
  private Field dratadorTargetType;

  /**
   * Stays null if its expression fails to compile; init then reports a configuration issue
   * instead.
   */
  private Pattern measurementPropertiesSearchRegex;
  private Pattern measurementRegex;
  private String measurementPath;
  private String measurementSearchPath;

  /**
   * Instance-level and never reset, so record IDs keep increasing across batches for the life of
   * the stage.
   */
  private int counter =0;

  private String timestampFieldPath;
  private String timestampFormat;
  private String timeZone;

  private Map<String, String> dimPathToNamesMapping;
  private Map<String, String> additionalStaticDimensions;

  /**
   * Gives access to the UI configuration of the stage provided by the subclass.
   */
  public abstract Config getConfig();

  /**
   * Both regex compilations are attempted even if the first fails, so the user sees every syntax
   * error at once, each as a SAMPLE_00 issue against the processor group.
   */
  @Override
  protected List<ConfigIssue> init() {
    // Validate configuration values.
    List<ConfigIssue> issues = super.init();
    try {
      measurementRegex = Pattern.compile(getConfig().getMeasurementSearchRegex());
    } catch (PatternSyntaxException e) {
      issues.add(
              getContext().createConfigIssue(
                      Groups.DRATADOR_JSON_PROCESSOR.name(),
                      "config",
                      Errors.SAMPLE_00,
                      e.getMessage()
              )
      );
    }

    try {
      measurementPropertiesSearchRegex = Pattern.compile(getConfig().getMeasurementPropertiesSearchRegex());
    } catch (PatternSyntaxException e) {
      issues.add(
              getContext().createConfigIssue(
                      Groups.DRATADOR_JSON_PROCESSOR.name(),
                      "config",
                      Errors.SAMPLE_00,
                      e.getMessage()
              )
      );
    }


    measurementPath = getConfig().getMeasurementPath();
    measurementSearchPath = getConfig().getMeasurementSearchPath();

    dimPathToNamesMapping = getConfig().getDimPathToNamesMapping();

    timestampFieldPath = getConfig().getParsingConfig().getTimestampFieldPath();
    timestampFormat = getConfig().getParsingConfig().getTimestampFormat();
    timeZone = getConfig().getParsingConfig().getTimestampTimeZone();

    // name() yields the lower-case constant, e.g. "gauge", which is stored as a string Field.
    dratadorTargetType = Field.create(getConfig().getParsingConfig().getTargetType().name());
    additionalStaticDimensions = getConfig().getParsingConfig().getAdditionalStaticDimensions();

    LOGGER.info("Dratador Json parser config: '{}'", getConfig());

    // If issues is not empty, the UI will inform the user of each configuration issue in the list.
    return issues;
  }

  /** {@inheritDoc} */
  @Override
  public void process(Batch batch, SingleLaneBatchMaker batchMaker) throws StageException {

      // One formatter per batch, reused for every record in it; the time zone below is applied to
      // it before each parse.
      SimpleDateFormat simpleFormat = new SimpleDateFormat(timestampFormat);

     Iterator<Record> records = batch.getRecords();
    while (records.hasNext()) {
      Record currentRecord = records.next();
      // find() accepts a match anywhere in the value, not only across the whole string. A record
      // without the measurement field does not match.
      boolean isMatch = currentRecord.has(measurementPath) && measurementRegex.matcher(currentRecord.get(measurementPath).getValueAsString()).find();
      if (isMatch){
        // Walks the record's field paths and acts only on the one equal to measurementSearchPath,
        // e.g. "/linedata"; a record without that path produces no output.
        for (String fieldPath : currentRecord.getEscapedFieldPathsOrdered()) {
          if (measurementSearchPath.equals(fieldPath)) {
            //build measurement message
            counter++;
            // IDs come from the shared counter, so the third record built gets "some-id::3".
            Record newRecord = getContext().createRecord("some-id::"+counter);

            // Create JSON Record
            Map<String, Field> map = new HashMap<>();
            Map<String, Field> props = new HashMap<>();
            // The field at the search path is read as a map, and its keys are the candidate
            // property names tested below.
            Map<String, Field> measurementsMap = currentRecord.get(measurementSearchPath).getValueAsMap();

            // A map cannot hold a Java null, so a timestamp that fails to parse stays a null LONG field.
            Field timestampField = Field.create(Field.Type.LONG, null);

            try {
              // A null or blank zone leaves the formatter untouched, so it keeps the JVM default
              // zone.
              if (timeZone != null && !"".equals(timeZone.trim())) {
                simpleFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
              }
              Date timestamp=simpleFormat.parse(currentRecord.get(timestampFieldPath).getValueAsString());
              // getTime() is milliseconds since the epoch; dividing by 1000 gives whole seconds,
              // so 1500 ms becomes 1.
              timestampField = Field.create(timestamp.getTime()/1000);
            } catch (Exception e) {
              // Any exception while reading or parsing the timestamp is only logged, and the
              // record is still emitted with the null timestamp.
              LOGGER.error("Failed to parse date. Value: '{}'", currentRecord.get(timestampFieldPath), e);
              LOGGER.error("record: '{}'", currentRecord);
            }

            // Each key is tested with find(), so the properties regex may match any part of the
            // key name.
            for (String key: measurementsMap.keySet())
            {
              Matcher matcher = measurementPropertiesSearchRegex.matcher(key);
              boolean isMeasurement = matcher.find();
              if (isMeasurement) {
                // The value is always emitted as a string, whatever its original field type, so an
                // integer 42 becomes "42".
                map.put("value", Field.create(measurementsMap.get(key).getValueAsString()));
                props.put("what", Field.create(key));
                map.put("timestamp", timestampField);
                props.put("target_type", dratadorTargetType);


                // Dimensions are looked up in the source record by full field path; a path the
                // record lacks yields null and is left out.
                for (Map.Entry<String, String> mapping: dimPathToNamesMapping.entrySet())
                {
                  Field field = currentRecord.get(mapping.getKey());
                  if (field != null) {
                    props.put(mapping.getValue(), field);
                  }
                }

                // Written after the mapped dimensions, so a static entry wins over a mapped one
                // with the same name.
                for (Map.Entry<String, String> entry: additionalStaticDimensions.entrySet()) {
                  props.put(entry.getKey(), Field.create(entry.getValue()));
                }

                // The record body is a map with the keys value, timestamp and properties;
                // properties carries what, target_type and the dimensions.
                map.put("properties", Field.create(props));

                newRecord.set(Field.create(map));
                batchMaker.addRecord(newRecord);
              }
            }

             }
        }
      }

    }

  }

  /** {@inheritDoc} */
  @Override
  public void destroy() {
    // No resources are held, so only the parent cleanup runs.
    super.destroy();
  }

}
