/*
 * Finds the four corners of a dark shape in a binary image by growing a box outward from a seed
 * point. The constructor places a small square around the seed and rejects it if any part falls
 * outside the image. detect pushes each side of the box outward with scanForBlack until all four
 * sides lie on white lines. It then sweeps diagonal lines inward from each box corner with
 * findBlackPoint to hit the nearest black pixel, and hands those hits to expandCorners, which
 * moves each by one pixel. Every failure path throws NotFoundException.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * <p>Detects a candidate rectangular region around a point in an image.</p>
 */
public final class RectangleDetector {

  private final BitMatrix image;
  private final int height;
  private final int width;
  /**
   * Starting box edges as inclusive pixel coordinates.
   */
  private final int left;
  private final int right;
  private final int top;
  private final int bottom;

  public RectangleDetector(BitMatrix image) throws NotFoundException {
    // Seeds a box of size 10 at the image centre; for a 100x80 image that spans x 45..55 and y
    // 35..45.
    this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
  }

  public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
    this.image = image;
    height = image.getHeight();
    width = image.getWidth();
    // Integer halving, so an odd initSize such as 11 gives the same box as 10, reaching halfSize
    // pixels each way from the seed (2*halfSize+1 pixels across).
    int halfSize = initSize / 2;
    left = x - halfSize;
    right = x + halfSize;
    top = y - halfSize;
    bottom = y + halfSize;
    // Rejects a box that reaches outside the image, since the later scans read every pixel on its
    // edges.
    if (top < 0 || left < 0 || bottom >= height || right >= width) {
      throw NotFoundException.getNotFoundInstance();
    }
  }

  // Offsets each corner by one pixel; the direction depends on which half of the image the first point lies in.
  private ResultPoint[] expandCorners(ResultPoint tl, ResultPoint tr, ResultPoint bl, ResultPoint br) {
    float tlx = tl.getX();
    float tly = tl.getY();
    float blx = bl.getX();
    float bly = bl.getY();
    float brx = br.getX();
    float bry = br.getY();
    float trx = tr.getX();
    float tryy = tr.getY();
    // detect passes bottomRight as tl, bottomLeft as tr, topRight as bl and topLeft as br. The
    // test therefore uses the bottom-right hit's x, and the result comes out as topLeft,
    // bottomLeft, topRight, bottomRight, which is the diagonal pairing documented on detect.
    if (tlx < (width / 2.0f)) {
      return new ResultPoint[] { new ResultPoint(brx - 1.0f, bry + 1.0f),
                                 new ResultPoint(trx + 1.0f, tryy + 1.0f),
                                 new ResultPoint(blx - 1.0f, bly - 1.0f),
                                 new ResultPoint(tlx + 1.0f,tly - 1.0f)};
    } else {
      return new ResultPoint[] { new ResultPoint(brx + 1.0f, bry + 1.0f),
                                 new ResultPoint(trx + 1.0f, tryy - 1.0f),
                                 new ResultPoint(blx - 1.0f, bly + 1.0f),
                                 new ResultPoint(tlx - 1.0f, tly - 1.0f)};
    }
  }
  /**
   * Returns true at the first black pixel on the segment. With isVertical true it walks x from
   * start to end along row loc; otherwise it walks y from start to end down column loc, because
   * image.get takes x then y. Both ends are included.
   */
  private boolean scanForBlack(int start, int end, int loc, boolean isVertical) {
    if (isVertical) {
      for (int y = start; y <= end; y++) {
        if (image.get(y, loc)) {
          return true;
        }
      }
    } else {
      for (int x = start; x <= end; x++) {
        if (image.get(loc, x)) {
          return true;
        }
      }
    }
    return false;
  }

  private ResultPoint findBlackPoint(float fromX, float fromY, float toX, float toY) {
    // Samples as many points as the rounded length, from the start point inclusive to the end
    // point exclusive. A diagonal of 3 pixels each way has length 4.24, which gives 4 samples at
    // steps of 0.75. A zero-length segment gives num 0, so nothing is sampled and null is
    // returned.
    int num = MathUtils.round(MathUtils.distance(fromX, fromY, toX, toY));
    float xInc = (toX - fromX) / num;
    float yInc = (toY - fromY) / num;
    for (int i = 0; i < num; i++) {
      int x = MathUtils.round(i * xInc + fromX);
      int y = MathUtils.round(i * yInc + fromY);
      if (image.get(x, y)) {
        return new ResultPoint(x, y);
      }
    }
    return null;
  }

  /**
   * Detects the rectangular region in the image.
   *
   * @return {@link ResultPoint}[] describing the corners of the rectangular region. The first and
   *  last points are opposed on the diagonal, as are the second and third.
   * @throws NotFoundException if no such region can be found
   */
  public ResultPoint[] detect() throws NotFoundException {
    // Works on copies so the stored seed box stays unchanged and detect can be called again from
    // the same start.
    int left = this.left;
    int right = this.right;
    int top = this.top;
    int bottom = this.bottom;
    boolean sizeExceeded = false;
    // Starts true only to enter the outer loop; each pass resets it and sets it again whenever any
    // side moves past a black line.
    boolean aBlackPointFoundOnBorder = true;
    boolean atLeastOneBlackPointFoundOnBorder = false;
    // These per-side flags outlive each pass: until a side has met black, it keeps moving outward
    // even over white lines; after that it stops at the first all-white line.
    boolean atLeastOneBlackPointFoundOnRight = false;
    boolean atLeastOneBlackPointFoundOnBottom = false;
    boolean atLeastOneBlackPointFoundOnLeft = false;
    boolean atLeastOneBlackPointFoundOnTop = false;
    // Push each border outward while it still touches black pixels.
    while (aBlackPointFoundOnBorder) {
      aBlackPointFoundOnBorder = false;
      boolean rightBorderNotWhite = true;
      // Example: if black first appears three columns to the right, the side steps over the white
      // columns, finds black, then keeps going until a column between top and bottom is all white.
      while ((rightBorderNotWhite || !atLeastOneBlackPointFoundOnRight) && right < width) {
        rightBorderNotWhite = scanForBlack(top, bottom, right, false);
        if (rightBorderNotWhite) {
          right++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnRight = true;
        } else if (!atLeastOneBlackPointFoundOnRight) {
          right++;
        }
      }
      // Reaching the image edge means the shape is not enclosed by white, so the whole search
      // fails.
      if (right >= width) {
        sizeExceeded = true;
        break;
      }
      boolean bottomBorderNotWhite = true;
      // Rows are scanned between the already widened left and right, so each side sees the growth
      // of the sides handled before it in the same pass.
      while ((bottomBorderNotWhite || !atLeastOneBlackPointFoundOnBottom) && bottom < height) {
        bottomBorderNotWhite = scanForBlack(left, right, bottom, true);
        if (bottomBorderNotWhite) {
          bottom++;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnBottom = true;
        } else if (!atLeastOneBlackPointFoundOnBottom) {
          bottom++;
        }
      }
      if (bottom >= height) {
        sizeExceeded = true;
        break;
      }

      boolean leftBorderNotWhite = true;
      while ((leftBorderNotWhite || !atLeastOneBlackPointFoundOnLeft) && left >= 0) {
        leftBorderNotWhite = scanForBlack(top, bottom, left, false);
        if (leftBorderNotWhite) {
          left--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnLeft = true;
        } else if (!atLeastOneBlackPointFoundOnLeft) {
          left--;
        }
      }
      if (left < 0) {
        sizeExceeded = true;
        break;
      }
      boolean topBorderNotWhite = true;
      while ((topBorderNotWhite || !atLeastOneBlackPointFoundOnTop) && top >= 0) {
        topBorderNotWhite = scanForBlack(left, right, top, true);
        if (topBorderNotWhite) {
          top--;
          aBlackPointFoundOnBorder = true;
          atLeastOneBlackPointFoundOnTop = true;
        } else if (!atLeastOneBlackPointFoundOnTop) {
          top--;
        }
      }
      if (top < 0) {
        sizeExceeded = true;
        break;
      }
      // Only a pass that moved some side over black counts; a pass that moves nothing over black
      // ends the outer loop.
      if (aBlackPointFoundOnBorder) {
        atLeastOneBlackPointFoundOnBorder = true;
      }
    }
    // Fails when any side reached the image edge, or when no pass ever moved a side over black.
    if (sizeExceeded || !atLeastOneBlackPointFoundOnBorder) {
      throw NotFoundException.getNotFoundInstance();
    }

    int maxSize = right - left;

    ResultPoint bottomLeft = null;
    // Sweeps diagonals of growing size i across the bottom-left box corner, from (left, bottom-i)
    // to (left+i, bottom), so the first hit is the black pixel closest to that corner along such a
    // diagonal. At i=1 only (left, bottom-1) is sampled.
    for (int i = 1; i < maxSize; i ++) {
      bottomLeft = findBlackPoint(left, bottom - i , left + i, bottom);
      if (bottomLeft != null) {
       break;
      }
    }
    // No black pixel on any diagonal shorter than maxSize means this corner cannot be placed.
    if (bottomLeft == null) {
       throw NotFoundException.getNotFoundInstance();
    }

    // The other three corners use the same sweep, mirrored toward the top-left, top-right and
    // bottom-right corners of the box.
    ResultPoint topLeft = null;
    for (int i = 1; i < maxSize; i ++) {
      topLeft = findBlackPoint(left, top + i, left + i, top);
      if (topLeft != null) {
       break;
      }
    }
    if (topLeft == null) {
       throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint topRight = null;
    for (int i = 1; i < maxSize; i ++) {
      topRight = findBlackPoint(right, top + i, right - i, top);
      if (topRight != null) {
       break;
      }
    }
    if (topRight == null) {
       throw NotFoundException.getNotFoundInstance();
    }

    ResultPoint bottomRight = null;
    for (int i = 1; i < maxSize; i ++) {
      bottomRight = findBlackPoint(right, bottom - i, right - i, bottom);
      if (bottomRight != null) {
       break;
      }
    }
    if (bottomRight == null) {
       throw NotFoundException.getNotFoundInstance();
    }

    return expandCorners(bottomRight, bottomLeft, topRight, topLeft);
  }

}
