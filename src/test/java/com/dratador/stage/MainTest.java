/*
 * Checks that Main prints the fixed input string, a tab, and that time read as GMT.
 */
package com.dratador.stage;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class MainTest {

  @Test
  public void printsInputAndDateParsedAsGmt() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    // The autoflush stream and the restore in finally keep the capture from leaking into other
    // tests, even if main throws.
    System.setOut(new PrintStream(buffer, true));
    try {
      Main.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // Date.toString prints in the JVM's zone, so the assertion holds anywhere: 1627677300000 ms is
    // 20:35:00 UTC.
    Assert.assertEquals(
        "2021-07-30 20:35:00\t" + new Date(1627677300000L) + System.lineSeparator(), buffer.toString());
  }
}
