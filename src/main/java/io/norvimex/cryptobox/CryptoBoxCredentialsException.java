package io.norvimex.cryptobox;

/**
 * CryptoBoxCredentialsException reports an error related to storing or loading KeyStore information.
 */
public class CryptoBoxCredentialsException extends Exception {
  /**
   * The message is a format string filled with args, e.g. "(%s)" with the cause's message.
   */
  CryptoBoxCredentialsException(String text, Object... args) {
    super(String.format(text, args));
  }
  CryptoBoxCredentialsException(Exception e) {
    super(e);
  }
}
