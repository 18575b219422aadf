/*
 * Labels for the stage's configuration groups, each carrying the display text that getLabel
 * returns; init uses SAMPLE's constant name when it reports a configuration issue.
 */
package com.dratador.stage.processor.sample;

import com.streamsets.pipeline.api.GenerateResourceBundle;
import com.streamsets.pipeline.api.Label;

@GenerateResourceBundle
public enum Groups implements Label {
  DRATADOR_JSON_PROCESSOR("Dratador Json Processor"),
  SAMPLE("Sample")
  ;

  private final String label;

  private Groups(String label) {
    this.label = label;
  }

  @Override
  public String getLabel() {
    return this.label;
  }
}
