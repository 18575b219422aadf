/*
 * Takes each input record whose measurement name matches one configured pattern and emits output
 * records for the /linedata keys that match the other pattern. init compiles both patterns from
 * getConfig(), so it must run before process. Each emitted record's root map holds the key's value
 * as a string and an epoch-seconds timestamp parsed as GMT from PERIOD_START_TIME_GMT. It also
 * holds properties naming the key, a fixed counter target type, and the CARDID and NODEID entries.
 */
package com.dratador.stage.processor.sample;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SampleProcessor extends SingleLaneProcessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(SampleProcessor.class);
  /**
   * Placed under properties.target_type in every emitted record.
   */
  private static final Field counterTargetType = Field.create("counter");
  private static final Field nullStringField = Field.create(Field.Type.STRING, null);
  public abstract Config getConfig();
  /**
   * Both patterns are set only in init; process uses find on them, so an unanchored pattern also
   * matches substrings.
   */
  private Pattern  dimensionRegex;
  private Pattern  measurementRegex;
  /**
   * Grows by one for each processed /linedata and is never reset, so record ids stay distinct
   * across batches of one instance, starting at some-id::1.
   */
  private int counter = 0;
  @Override
  protected List<ConfigIssue> init() {
    List<ConfigIssue> issues = super.init();
    // Pattern.compile throws on a malformed regex, so a bad setting ends init with an exception
    // instead of adding an issue to the list.
    dimensionRegex =Pattern.compile(getConfig().getDimensionRegex());
    measurementRegex =Pattern.compile(getConfig().getMeasurementRegex());
    if ("invalidValue".equals(getConfig())) {
      issues.add(
          getContext().createConfigIssue(
              Groups.SAMPLE.name(), "config", Errors.SAMPLE_00, "Here's what's wrong..."
          )
      );
    }

    // If issues is not empty, the UI will inform the user of each configuration issue in the list.
    return issues;
  }

  /** {@inheritDoc} */
  @Override
  public void destroy() {
    super.destroy();
  }

  @Override
  public void process(Batch batch, SingleLaneBatchMaker singleLaneBatchMaker) throws StageException {
    // Built on each call rather than shared, because SimpleDateFormat is not thread-safe; GMT
    // makes the parse independent of the JVM's default zone.
    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    Iterator<Record> records=batch.getRecords();

    while (records.hasNext()) {
      Record currentRecord = records.next();
      // find() accepts a match anywhere in the name, not only the whole string. A record without
      // the name does not match.
      boolean isMatch = currentRecord.has("/measurementname") && measurementRegex.matcher(currentRecord.get("/measurementname").getValueAsString()).find();
      if (isMatch) {
        // Field paths are unique, so output is built at most once per record, from its /linedata
        // map.
        for (String fieldPath : currentRecord.getEscapedFieldPathsOrdered()) {
          if ("/linedata".equals(fieldPath)) {
            counter++;
            Record newRecord = getContext().createRecord("some-id::" + counter);
            Map<String, Field> map = new HashMap<>();
            Map<String, Field> props = new HashMap<>();
            // A map cannot hold a Java null, so a timestamp that fails to parse stays a null LONG field.
            Field timestampField = Field.create(Field.Type.LONG, null);
            LinkedHashMap<String, Field> linedataMap = currentRecord.get("/linedata").getValueAsListMap();
            try {
              // A missing PERIOD_START_TIME_GMT entry makes get return null and throws a
              // NullPointerException here, which the broad catch also handles.
              Date timestamp = simpleFormat.parse(linedataMap.get("PERIOD_START_TIME_GMT").getValueAsString());
              // Converts milliseconds to epoch seconds by integer division: 2021-07-30 20:35:00
              // GMT is 1627677300000 ms and is stored as 1627677300.
              timestampField = Field.create(timestamp.getTime() / 1000);

            } catch (Exception e) {
              LOGGER.error("error parsing date:", e);
              LOGGER.error("date value: '{}'", linedataMap.get("PERIOD_START_TIME_GMT"));
              LOGGER.error("record: '{}'", currentRecord);
              // The error is only reported; the loop goes on and still emits output, which carries
              // the null timestamp.
              getContext().reportError(e);
            }

            for (String key : linedataMap.keySet()) {
              Matcher matcher = dimensionRegex.matcher(key);
              // Because find is used, a key is kept when the dimension pattern occurs anywhere in
              // it.
              boolean match = matcher.find();
              if (match) {
                // The value is converted to its string form, whatever its original field type.
                map.put("value", Field.create(linedataMap.get(key).getValueAsString()));
                props.put("what", Field.create(key));
                map.put("timestamp", timestampField);

                props.put("target_type", counterTargetType);
                // A missing CARDID or NODEID becomes a null field, as a map cannot hold a Java null.
                props.put("CARDID",linedataMap.getOrDefault("CARDID", nullStringField));
                props.put("NODEID",linedataMap.getOrDefault("NODEID", nullStringField));
                map.put("properties", Field.create(props));
                // The whole map replaces the new record's root field before the record is added to
                // the single output lane.
                newRecord.set(Field.create(map));
                singleLaneBatchMaker.addRecord(newRecord);
              }
            }
          }
        }
      }

    }
  }

}
