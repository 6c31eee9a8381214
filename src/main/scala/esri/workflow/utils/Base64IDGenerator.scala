/*
 * Yields UUIDs from a supplier, random by default, and encodes each UUID's 16 bytes as unpadded
 * URL-safe Base64.
 */
package esri.workflow.utils

import java.nio.ByteBuffer
import java.util.UUID

import javax.inject.Singleton

@Singleton
class Base64IDGenerator (generateUUID: () => UUID) {
  def this() {
    this(() => UUID.randomUUID())
  }

  lazy private val encoder = java.util.Base64.getUrlEncoder.withoutPadding()

  def getUUID: UUID = {
    generateUUID()
  }

  def getBase64UUID: String = {
    val uuid = generateUUID()
    val bb = ByteBuffer.allocate(16)
    bb.putLong(uuid.getMostSignificantBits)
    bb.putLong(uuid.getLeastSignificantBits)
    val arr = bb.array
    // 16 bytes without padding encode to 22 characters.
    encoder.encodeToString(arr)
  }
}
