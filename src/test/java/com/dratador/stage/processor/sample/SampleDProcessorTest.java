/*
 * Drives SampleDProcessor with dimension regex ^M_ and measurement regex "traffic". It checks that
 * each matching measurement fans out into one record per matching linedata key, in insertion
 * order. PERIOD_START_TIME_GMT becomes epoch seconds, and CARDID and NODEID are copied as
 * properties. A bad time raises one stage error without dropping output, and a missing CARDID
 * leaves a null property.
 */
package com.dratador.stage.processor.sample;

import com.streamsets.pipeline.api.Field;
import com.streamsets.pipeline.api.Record;
import com.streamsets.pipeline.sdk.ProcessorRunner;
import com.streamsets.pipeline.sdk.RecordCreator;
import org.junit.Assert;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SampleDProcessorTest {

  private static ProcessorRunner runner() {
    return new ProcessorRunner.Builder(SampleDProcessor.class)
        .addConfiguration("dimensionRegex", "^M_")
        .addConfiguration("measurementRegex", "traffic")
        .addOutputLane("out")
        .build();
  }

  private static Record record(String measurement) {
    return record(measurement, "2021-07-30 20:35:00");
  }

  /**
   * List-maps keep insertion order, which the per-index assertions rely on: M_IN comes before
   * M_OUT.
   */
  private static Record record(String measurement, String time) {
    LinkedHashMap<String, Field> linedata = new LinkedHashMap<>();
    linedata.put("PERIOD_START_TIME_GMT", Field.create(time));
    linedata.put("CARDID", Field.create("c7"));
    linedata.put("NODEID", Field.create("n1"));
    linedata.put("M_IN", Field.create(5));
    linedata.put("M_OUT", Field.create(6));
    LinkedHashMap<String, Field> root = new LinkedHashMap<>();
    root.put("measurementname", Field.create(measurement));
    root.put("linedata", Field.createListMap(linedata));
    Record record = RecordCreator.create();
    record.set(Field.createListMap(root));
    return record;
  }

  @Test
  public void emitsOneRecordPerMatchingKeyOfMatchingMeasurements() throws Exception {
    ProcessorRunner runner = runner();
    runner.runInit();
    // "port_traffic" contains "traffic" and "alarms" does not. The first record's two M_ keys give
    // two outputs, and the second record gives none.
    List<Record> records = runner.runProcess(Arrays.asList(record("port_traffic"), record("alarms")))
        .getRecords().get("out");
    runner.runDestroy();

    Assert.assertEquals(2, records.size());
    String[] keys = {"M_IN", "M_OUT"};
    String[] values = {"5", "6"};
    for (int i = 0; i < keys.length; i++) {
      Record out = records.get(i);
      Assert.assertEquals(values[i], out.get("/value").getValue());
      // 20:35:00 read as GMT is 1627677300 seconds, while the Tokyo-based processor test gets 9
      // hours less for the same wall time.
      Assert.assertEquals(1627677300L, out.get("/timestamp").getValueAsLong());
      Map<String, Field> props = out.get("/properties").getValueAsMap();
      Assert.assertEquals(keys[i], props.get("what").getValue());
      Assert.assertEquals("counter", props.get("target_type").getValue());
      Assert.assertEquals("c7", props.get("CARDID").getValue());
      Assert.assertEquals("n1", props.get("NODEID").getValue());
    }
  }

  @Test
  public void unparsableTimestampIsReportedAndTheRecordsKeepANullTime() throws Exception {
    ProcessorRunner runner = runner();
    runner.runInit();
    List<Record> records = runner.runProcess(Collections.singletonList(record("traffic", "30/07/2021")))
        .getRecords().get("out");
    runner.runDestroy();

    // The bad time produces one reported error, yet both records are still emitted with a null
    // timestamp.
    Assert.assertEquals(1, runner.getErrors().size());
    Assert.assertEquals(2, records.size());
    Assert.assertNull(records.get(0).get("/timestamp").getValue());
  }

  @Test
  public void linedataWithoutCardIdStillEmitsItsRecords() throws Exception {
    Record noCard = record("traffic");
    noCard.delete("/linedata/CARDID");
    ProcessorRunner runner = runner();
    runner.runInit();
    List<Record> records = runner.runProcess(Collections.singletonList(noCard)).getRecords().get("out");
    runner.runDestroy();

    Assert.assertEquals(2, records.size());
    // Calling getValue directly means the CARDID property must exist with a null value; an absent
    // field would fail the test.
    Assert.assertNull(records.get(0).get("/properties/CARDID").getValue());
  }
}
