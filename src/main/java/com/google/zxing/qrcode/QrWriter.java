/*
 * Turns text into a QR Code bit image. encode checks the contents, format and size, and reads the
 * error correction level (L by default) and the margin (4 modules by default) from the hints. It
 * then has Encoder build the module grid, and renderResult scales that grid by a whole-number
 * factor and centres it in the output. A requested size smaller than the symbol plus its margins
 * is raised to that minimum.
 */
package com.google.zxing.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

/**
 * This object renders a QR Code as a BitMatrix.
 */
public final class QrWriter implements Writer {

  private static BitMatrix renderResult(QRCode result, int width, int height, int quietZone) 
  {
	  ByteMatrix input = result.getMatrix();
	  // The encoder's result must carry a module grid; without one there is nothing to draw.
	  if (input == null) {
	      throw new IllegalStateException();
	    }
	  
	    int inputWidth = input.getWidth();
	    int inputHeight = input.getHeight();
	    // The margin is added on both sides, so a 21-module symbol with margin 4 needs 29 modules
	    // across.
	    int qrWidth = inputWidth + (quietZone << 1);
	    int qrHeight = inputHeight + (quietZone << 1);
	    int outputWidth = Math.max(width, qrWidth);
	    int outputHeight = Math.max(height, qrHeight);

	    // One factor for both axes keeps modules square: width 200 and height 100 for a 29-module
	    // size give min(6, 3) = 3.
	    int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);

	    // Padding is measured against the symbol alone, so the margin and any leftover pixels both
	    // land here: width 200 with multiple 6 gives (200 - 126) / 2 = 37 pixels on the left.
	    int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
	    int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

	    BitMatrix output = new BitMatrix(outputWidth, outputHeight);
	    
	    
	    for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
	    	
	        // Write the contents of this row of the ByteMatrix
	        for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
	    
	        	 // Only cells holding 1 become a multiple-by-multiple black block; any other value
	        	 // leaves those pixels unset.
	        	 if (input.get(inputX, inputY) == 1) {
	        		 output.setRegion(outputX, outputY, multiple, multiple);
	        	 }
	        	
	        }
	    }
	    
	    return output;
	  }
  
  
  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
      throws WriterException {
    return encode(contents, format, width, height, null);
  }

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height,
                          Map<EncodeHintType,?> hints) throws WriterException {

    if (contents.isEmpty()) {
      throw new IllegalArgumentException("Found empty contents");
    }

    if (format != BarcodeFormat.QR_CODE) {
      throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
    }

    // Zero is accepted and gives the smallest output, one pixel per module.
    if (width < 0 || height < 0) {
      throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' +
          height);
    }

    ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
  

    int quietZone = 4;
    if (hints != null) {
      if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
        // The hint is read through toString, so either an enum constant or its name works; an
        // unknown name makes valueOf throw.
        errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
      }
      
      if (hints.containsKey(EncodeHintType.MARGIN)) {
        // The margin hint is parsed as a count of modules; text that is not a number throws
        // NumberFormatException.
        quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
      }
    }

    QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
    return renderResult(code, width, height, quietZone);
  }

  

}
