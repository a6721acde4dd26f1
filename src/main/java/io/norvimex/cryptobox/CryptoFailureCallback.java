/*
 * Receives exceptions that CryptoBox's sends raise on their worker thread.
 */
package io.norvimex.cryptobox;

public interface CryptoFailureCallback {
  public void onFail(Exception e);
}
