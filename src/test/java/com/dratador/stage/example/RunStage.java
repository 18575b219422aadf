/*
 * Takes a processor class and two JSON file paths, and sets up a JSON parser service that reads
 * both files. It applies the first record of the config file as the stage configuration and checks
 * it with validation. After init, it processes every record of the records file in one batch. It
 * writes the records that reach the single output lane to stdout through a JSON generator, then
 * destroys the stage and both services.
 */
package com.dratador.stage.example;

import com.streamsets.pipeline.api.Field;
import com.streamsets.pipeline.api.Processor;
import com.streamsets.pipeline.api.Record;
import com.streamsets.pipeline.api.Stage;
import com.streamsets.pipeline.api.service.dataformats.DataFormatGeneratorService;
import com.streamsets.pipeline.api.service.dataformats.DataFormatParserService;
import com.streamsets.pipeline.api.service.dataformats.DataGenerator;
import com.streamsets.pipeline.api.service.dataformats.DataParser;
import com.streamsets.pipeline.sdk.ProcessorRunner;
import com.streamsets.pipeline.sdk.ServiceRunner;
import com.streamsets.pipeline.sdk.service.SdkJsonDataFormatGeneratorService;
import com.streamsets.pipeline.sdk.service.SdkJsonDataFormatParserService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Data Collector: runs one stage on the records of a JSON file.
 * Usage: RunStage STAGE_CLASS CONFIG_JSON RECORDS_JSON. Prints each output record as one JSON line.
 */
public class RunStage {

  /**
   * The same name registers the lane and picks the batch's output, so the two cannot drift apart.
   */
  private static final String LANE = "out";

  public static void main(String[] args) throws Exception {
    ServiceRunner parsers = new ServiceRunner.Builder(DataFormatParserService.class, new SdkJsonDataFormatParserService()).build();
    parsers.runInit();
    DataFormatParserService parserService = (DataFormatParserService) parsers.getService();

    @SuppressWarnings("unchecked")
    ProcessorRunner.Builder builder = new ProcessorRunner.Builder((Class<? extends Processor>) Class.forName(args[0]));
    // Only the first record of the config file is used, and its root must be a map. Each top-level
    // key becomes a configuration name, for example {"dimensionRegex":"^M_"}.
    for (Map.Entry<String, Field> config : read(parserService, args[1]).get(0).get().getValueAsMap().entrySet()) {
      Field value = config.getValue();
      // Map-valued configs are flattened to String-to-String maps because addConfiguration
      // receives plain strings here. A nested value is stringified as a whole.
      if (value.getType() == Field.Type.MAP || value.getType() == Field.Type.LIST_MAP) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, Field> entry : value.getValueAsMap().entrySet()) {
          map.put(entry.getKey(), entry.getValue().getValueAsString());
        }
        builder.addConfiguration(config.getKey(), map);
      } else {
        builder.addConfiguration(config.getKey(), value.getValueAsString());
      }
    }
    ProcessorRunner runner = builder.addOutputLane(LANE).build();

    // Validation runs before init, and any issue is printed to stderr and ends the JVM with status
    // 1, so init and processing never see a bad configuration.
    List<Stage.ConfigIssue> issues = runner.runValidateConfigs();
    if (!issues.isEmpty()) {
      for (Stage.ConfigIssue issue : issues) {
        System.err.println(issue);
      }
      System.exit(1);
    }
    runner.runInit();
    // Only records sent to LANE are printed. Error records, and records on any other lane, are
    // dropped silently.
    List<Record> output = runner.runProcess(read(parserService, args[2])).getRecords().get(LANE);

    ServiceRunner generators = new ServiceRunner.Builder(DataFormatGeneratorService.class, new SdkJsonDataFormatGeneratorService()).build();
    generators.runInit();
    DataGenerator generator = ((DataFormatGeneratorService) generators.getService()).getGenerator(System.out);
    for (Record record : output) {
      generator.write(record);
    }
    // Without the flush, buffered output may never reach stdout.
    generator.flush();
    // Teardown runs in the reverse order of setup, and the stage goes before the services it was
    // run alongside.
    runner.runDestroy();
    generators.runDestroy();
    parsers.runDestroy();
  }

  /**
   * Parsing starts from offset "0" with the path as the parser id, and stops when parse returns
   * null. An empty file yields an empty list, and the file is closed even on failure.
   */
  private static List<Record> read(DataFormatParserService parserService, String file) throws Exception {
    List<Record> records = new ArrayList<>();
    try (InputStream in = new FileInputStream(file); DataParser parser = parserService.getParser(file, in, "0")) {
      for (Record record = parser.parse(); record != null; record = parser.parse()) {
        records.add(record);
      }
    }
    return records;
  }
}
