package com.aldavan.finance.util.app;

public class CommandResult {
  public CommandResult(int exitCode, String output, String errorOutput) {

  }
}
