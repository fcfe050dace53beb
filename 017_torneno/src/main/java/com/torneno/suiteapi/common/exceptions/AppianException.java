/*
 * A checked exception whose message is built from an ErrorCode and its arguments in a chosen
 * locale, or from a plain text for subclasses. The code-carrying constructors keep the cause's
 * toString as the Throwable message, but message() reads it only when there is no code.
 * getMessage, getLocalizedMessage and equals all go through message().
 */
package com.torneno.suiteapi.common.exceptions;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/** Checked exception that carries an {@link ErrorCode} and the arguments of its message. */
public class AppianException extends Exception {
  private final ErrorCode errorCode;
  private final Object[] errorCodeArgs;

  public AppianException(ErrorCode errorCode, Object... errorCodeArgs) {
    this(errorCode, null, errorCodeArgs);
  }

  public AppianException(ErrorCode errorCode, Throwable cause, Object... errorCodeArgs) {
    // The cause's toString becomes the Throwable message, which is read only when errorCode is
    // null.
    super(cause == null ? null : cause.toString(), cause);
    this.errorCode = errorCode;
    // A null argument array becomes empty, so formatting and deepEquals never see null.
    this.errorCodeArgs = errorCodeArgs == null ? new Object[0] : errorCodeArgs;
  }

  /** For subclasses that report a plain message and no code. */
  protected AppianException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = null;
    this.errorCodeArgs = new Object[0];
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Object[] getErrorCodeArguments() {
    return errorCodeArgs;
  }

  @Override
  public String getMessage() {
    // Always formats in Locale.US. Use getLocalizedMessage for the user's locale.
    return message(Locale.US);
  }

  public String getLocalizedMessage(Locale locale) {
    return message(locale);
  }

  /** The localized message preceded by the error code, e.g. "[RECORD_TYPE_NOT_FOUND] ...". */
  public String getLocalizedMessageWithErrorCode(Locale locale) {
    String msg = getLocalizedMessage(locale);
    return errorCode == null ? msg : "[" + errorCode + "] " + msg;
  }

  private String message(Locale locale) {
    // With no code, this returns Throwable's message: the plain text, the cause's toString, or
    // null.
    return errorCode == null ? super.getMessage() : errorCode.getMessage(new LocaleFormatter(locale), errorCodeArgs);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AppianException that = (AppianException) o;
    // The code is compared by identity and the arguments element by element, including nested
    // arrays. The US message is compared too; the cause is not.
    return errorCode == that.errorCode && Arrays.deepEquals(errorCodeArgs, that.errorCodeArgs)
        && Objects.equals(message(Locale.US), that.message(Locale.US));
  }

  @Override
  public int hashCode() {
    // Leaves out the message that equals compares. Equal objects still get equal hashes.
    return Objects.hash(getClass(), errorCode, Arrays.deepHashCode(errorCodeArgs));
  }
}
