/*
 * Extends the base handshake so each side can send its signing certificate chain inside the
 * handshake messages. generateHS1 adds a SEND_SIGNING_CERT marker and the local chain when the
 * cache holds no certificate for the recipient, and generateHS2 answers that marker with its own
 * chain. Chains travel as Base64 entries CERT_CHAIN0, CERT_CHAIN1 and so on. getCertificate reads
 * those entries back in order and validates them against the credentials' trust manager.
 */
package io.norvimex.cryptobox;

import io.norvimex.cryptobox.cache.CryptoCache;
import io.norvimex.outbox.Values;
import io.norvimex.security.CertificateParser;
import io.norvimex.security.CertificateValidation;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.util.encoders.Base64;

class CertificateExchangeHandshakeBox extends HandshakeBox {

  CertificateExchangeHandshakeBox(
      CryptoBoxCredentials cryptoBoxCredentials,
      CryptoCache cache)
  {
    super(cryptoBoxCredentials, cache);
  }

  @Override
  public Values generateHS1(String to, int validity) throws GeneralSecurityException, CryptoException {
    Values hs1 = super.generateHS1(to, validity);
    if (!cache.hasCertificate(to)) {
      // send certificate request
      hs1.set("SEND_SIGNING_CERT", "SEND_SIGNING_CERT");
      hs1.putAll(generateCertChain(cryptoBoxCredentials.getCertificateChain()));
    }
    return hs1;
  }

  @Override
  Values generateHS2(Values payload, Values options) throws CryptoException, GeneralSecurityException {
    Values hs2 = super.generateHS2(payload, options);
    if (payload.containsKey("SEND_SIGNING_CERT")) {
      // respond to certificate request
      hs2.set("SEND_SIGNING_CERT", "SEND_SIGNING_CERT");
      hs2.putAll(generateCertChain(cryptoBoxCredentials.getCertificateChain()));
    }
    return hs2;
  }

  private Values generateCertChain(Certificate[] certChain) throws CertificateEncodingException {
    Values chain = Values.init();
    for (int i = 0; i < certChain.length; i++) {
      // Keys run without gaps from index 0, so a two-certificate chain yields CERT_CHAIN0 and
      // CERT_CHAIN1; getCertificate relies on this to stop at the first gap.
      chain.set("CERT_CHAIN" + i, Base64.toBase64String(certChain[i].getEncoded()));
    }
    return chain;
  }

  @Override
  X509Certificate getCertificate(Values payload, Values options) throws CertificateException {
    List<String> certChain = new ArrayList<>();
    // Reading stops at the first missing index or after 100 entries, so a payload with CERT_CHAIN0
    // and CERT_CHAIN2 but no CERT_CHAIN1 yields one certificate.
    for (int i = 0; i < 100; i++) {
      if (payload.containsKey("CERT_CHAIN" + i)) {
        certChain.add(payload.getString("CERT_CHAIN" + i));
      } else {
        break;
      }
    }
    // no cert chain in payload: throws NoSuchElementException
    if (!certChain.isEmpty()) {
      return CertificateValidation.validate(cryptoBoxCredentials.getTrustManager(), CertificateParser.parseCertificates(certChain));
    } else {
      throw new NoSuchElementException();
    }
  }
}
