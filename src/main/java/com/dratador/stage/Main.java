/*
 * Parses a fixed timestamp as GMT with the same pattern SampleProcessor uses, then prints the
 * input beside the resulting Date, whose text is rendered in the JVM's default zone.
 */
package com.dratador.stage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class Main {

  public static void main(String[] args) throws ParseException {
    String dateString = "2021-07-30 20:35:00";
    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    System.out.println(dateString + "\t" + simpleFormat.parse(dateString));
  }
}
