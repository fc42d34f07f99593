/*
 * Holds the exit code, standard output and error output of one shell run, as built and returned by
 * RootUtil.execCommand.
 */
package com.aldavan.finance.util.app;

public class CommandResult {
  public int exitCode;
  public String output;
  public String errorOutput;

  public CommandResult(int exitCode, String output, String errorOutput) {
    this.exitCode = exitCode;
    this.output = output;
    this.errorOutput = errorOutput;
  }
}
