package com.google.zxing.k.b;

/**
 * This enum encapsulates the four error correction levels
 * of a QR code.
 */
public enum ErrorCorrectionLevel {

  /**
   * Bit values do not follow declaration order, so getBits() and ordinal() differ.
   */
  L(0x01),
  M(0x00),
  Q(0x03),
  H(0x02);


  private final int bits;

  

  private ErrorCorrectionLevel(int bits) {
    this.bits = bits;
   
  }

  /**
   * @return the bits for this error correction level
   */
  public int getBits() {
    return bits;
  }

  
}
