package com.cynerio.commons.process.exception;

/**
 * ProcessLauncher.runShell 메서드의 인자가 잘못된 경우 발생하는 예외이다.
 */
public class UnsupportedArgumentException extends Exception {
  /**
   * Thrown by runShell when the command is null or empty.
   */
  private static final long serialVersionUID = 1L;

  public UnsupportedArgumentException(String message) {
    super(message);
  }
}
