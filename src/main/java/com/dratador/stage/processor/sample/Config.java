/*
 * Holds the two regex strings that SampleProcessor compiles in init: one is tested against
 * linedata keys, the other against the record's measurement name.
 */
package com.dratador.stage.processor.sample;

public class Config {
  public String dimensionRegex;
  public String measurementRegex;
  public Config(String dimensionRegex,String measurementRegex){
    this.dimensionRegex = dimensionRegex;
    this.measurementRegex = measurementRegex;
  }

  public String getDimensionRegex() {
    return dimensionRegex;
  }

  public String getMeasurementRegex(){
    return measurementRegex;
  }
}
