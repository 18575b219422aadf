/*
 * Exercises the JSON processor through the SDK runner. It builds one configuration per test, which
 * differs only in the measurement search regex, and feeds synthetic records. The assertions pin
 * the expected behaviour: a record is emitted only for measurements the regex finds, one per
 * linedata property matching ^M_. The timestamp is read in Asia/Tokyo and emitted as epoch
 * seconds. Dimensions from mapped paths are renamed, while unresolved paths are omitted, and
 * static dimensions are added. A record with an unparsable time keeps a null timestamp, and an
 * invalid regex surfaces as a config issue.
 */
package com.dratador.stage.processor.sample;

import com.dratador.stage.lib.sample.Errors;
import com.streamsets.pipeline.api.Field;
import com.streamsets.pipeline.api.Record;
import com.streamsets.pipeline.api.Stage;
import com.streamsets.pipeline.sdk.ProcessorRunner;
import com.streamsets.pipeline.sdk.RecordCreator;
import com.streamsets.pipeline.sdk.StageRunner;
import org.junit.Assert;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DratadorJsonDProcessorTest {

  /**
   * The /missing mapping points at a path no test record has, so the test can check that absent
   * dimensions are left out rather than emitted as null.
   */
  private static ProcessorRunner runner(String measurementSearchRegex) {
    Map<String, String> dims = new HashMap<>();
    dims.put("/node", "NODE");
    dims.put("/missing", "ABSENT");
    return new ProcessorRunner.Builder(DratadorJsonDProcessor.class)
        .addConfiguration("measurementPath", "/measurementname")
        .addConfiguration("measurementSearchRegex", measurementSearchRegex)
        .addConfiguration("measurementSearchPath", "/linedata")
        .addConfiguration("measurementPropertiesSearchRegex", "^M_")
        .addConfiguration("dimPathToNamesMapping", dims)
        .addConfiguration("timestampFormat", "yyyy-MM-dd HH:mm:ss")
        .addConfiguration("timestampFieldPath", "/time")
        .addConfiguration("timezone", "Asia/Tokyo")
        .addConfiguration("dratadorTargetType", "gauge")
        .addConfiguration("additionalStaticDimensions", Collections.singletonMap("site", "north"))
        .addOutputLane("out")
        .build();
  }

  /**
   * Linedata holds one property matching ^M_ and one that does not, so each matching measurement
   * should yield exactly one output.
   */
  private static Record record(String measurement, String time) {
    Map<String, Field> linedata = new LinkedHashMap<>();
    linedata.put("M_CPU", Field.create(42));
    linedata.put("OTHER", Field.create("skip"));
    Map<String, Field> root = new LinkedHashMap<>();
    root.put("measurementname", Field.create(measurement));
    root.put("time", Field.create(time));
    root.put("node", Field.create("n1"));
    root.put("linedata", Field.create(linedata));
    Record record = RecordCreator.create();
    record.set(Field.create(root));
    return record;
  }

  @Test
  public void emitsOneRecordPerMatchingPropertyOfMatchingMeasurements() throws Exception {
    // "cpu" is a substring search: it finds "host_cpu" but not "memory". With only M_CPU matching,
    // two inputs give one output.
    ProcessorRunner runner = runner("cpu");
    runner.runInit();
    StageRunner.Output output = runner.runProcess(Arrays.asList(
        record("host_cpu", "2021-07-30 20:35:00"), record("memory", "2021-07-30 20:35:00")));
    runner.runDestroy();

    List<Record> records = output.getRecords().get("out");
    Assert.assertEquals(1, records.size());
    Record out = records.get(0);
    // The integer 42 comes out as the string "42".
    Assert.assertEquals("42", out.get("/value").getValue());
    // 20:35 in Tokyo (UTC+9) is 11:35 UTC.
    Assert.assertEquals(1627644900L, out.get("/timestamp").getValueAsLong());
    Map<String, Field> props = out.get("/properties").getValueAsMap();
    Assert.assertEquals("M_CPU", props.get("what").getValue());
    Assert.assertEquals("gauge", props.get("target_type").getValue());
    Assert.assertEquals("n1", props.get("NODE").getValue());
    Assert.assertEquals("north", props.get("site").getValue());
    Assert.assertFalse(props.containsKey("ABSENT"));
  }

  @Test
  public void unparsableTimestampStillEmitsTheRecordWithoutTime() throws Exception {
    ProcessorRunner runner = runner("cpu");
    runner.runInit();
    // "30/07/2021" does not fit yyyy-MM-dd HH:mm:ss, yet the record is still expected on the
    // output lane.
    List<Record> records = runner.runProcess(Collections.singletonList(record("cpu", "30/07/2021")))
        .getRecords().get("out");
    runner.runDestroy();

    Assert.assertEquals(1, records.size());
    Assert.assertNull(records.get(0).get("/timestamp").getValue());
    Assert.assertEquals("42", records.get(0).get("/value").getValue());
  }

  @Test
  public void recordWithoutTheMeasurementFieldIsSkipped() throws Exception {
    Record noMeasurement = record("cpu", "2021-07-30 20:35:00");
    // The first record loses its measurement field, so only the second one should produce output.
    noMeasurement.delete("/measurementname");
    ProcessorRunner runner = runner("cpu");
    runner.runInit();
    List<Record> records = runner.runProcess(Arrays.asList(noMeasurement, record("cpu", "2021-07-30 20:35:00")))
        .getRecords().get("out");
    runner.runDestroy();

    Assert.assertEquals(1, records.size());
  }

  @Test
  public void invalidRegexIsAConfigIssue() throws Exception {
    // The unclosed group makes "cpu(" an invalid pattern. Exactly one issue is expected, and it
    // carries the SAMPLE_00 code.
    List<Stage.ConfigIssue> issues = runner("cpu(").runValidateConfigs();
    Assert.assertEquals(1, issues.size());
    Assert.assertTrue(issues.get(0).toString(), issues.get(0).toString().contains(Errors.SAMPLE_00.name()));
  }
}
