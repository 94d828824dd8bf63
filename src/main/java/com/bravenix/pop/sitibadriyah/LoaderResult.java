/*
 * Holds the result of one load and is immutable; success tells which of data or errorMessage is
 * filled, and the tasks here leave the other one null.
 */
package com.bravenix.pop.sitibadriyah;

/** The outcome of a LoaderTask: data on success, a message on failure. */
public class LoaderResult {
  final boolean success;
  final Object data;
  final String errorMessage;

  LoaderResult(final boolean success, final Object data, final String errorMessage) {
    this.success = success;
    this.data = data;
    this.errorMessage = errorMessage;
  }
}
