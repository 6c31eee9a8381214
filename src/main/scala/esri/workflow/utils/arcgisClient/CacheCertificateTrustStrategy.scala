package esri.workflow.utils.arcgisClient

import java.security.cert.{CertificateException, X509Certificate}

import org.apache.http.ssl.TrustStrategy

class CacheCertificateTrustStrategy extends TrustStrategy {
  private var chain: Seq[X509Certificate] = null

  def getLastChain = chain

  // Remembers the presented chain and leaves the trust decision to the trust material
  @throws[CertificateException]
  override def isTrusted(chain: Array[X509Certificate], authType: String) = {
    this.chain = chain
    false
  }
}
