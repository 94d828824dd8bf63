/*
 * Runs DriveApp through JUnitCore, prints each failure's trace and a count such as "1 passed, 1
 * failed" for two tests with one failure, and exits with 0 only when every test passed.
 */
package com.bravenix.pop.sitibadriyah;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start: runs DriveApp, which opens the launcher screen and prints what it shows. */
public final class Main {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(DriveApp.class);
    for (Failure failure : result.getFailures()) {
      System.out.println(failure.getTrace());
    }
    System.out.println((result.getRunCount() - result.getFailureCount()) + " passed, "
        + result.getFailureCount() + " failed");
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
