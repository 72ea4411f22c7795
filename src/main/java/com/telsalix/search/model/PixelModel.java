/*
 * Describes image or video size in pixels, adjusted for rotation, with the pixel total and whether
 * that total is a power of two. It can also scale to fit a bounding box. Frame count, duration,
 * frame rate and variable frame rate are optional video details set after construction.
 */
package com.telsalix.search.model;

import com.telsalix.search.preview.video.Rotation;

public class PixelModel extends DefaultModel {
  private final int width;
  private final int height;

  private final int total;
  private final boolean pwr2;

  /**
   * The boxed values stay null until set, while frameRate and vfr default to 0.0 and false.
   */
  private Long totalFrames;
  private Long duration;
  private double frameRate;
  private boolean vfr;

  public PixelModel(int width, int height) {
    this(width, height, Rotation.NONE);
  }

  /**
   * Quarter-turn rotations swap width and height, so 1920x1080 rotated CW_90 is stored as
   * 1080x1920.
   */
  public PixelModel(int width, int height, Rotation rotation) {
    switch (rotation) {
      case CW_90:
      case CW_270:
      case CCW_90:
      case CCW_270:
        this.width = height;
        this.height = width;
        break;
      default:
        this.width = width;
        this.height = height;
    }

    // The total uses the constructor arguments, and the product is the same whether or not they
    // were swapped. pwr2 checks for a single set bit: 64x32=2048 gives true, and 0 gives false.
    total = width * height;
    pwr2 = total != 0 && (total & (total - 1)) == 0;
  }

  /**
   * Uses the smaller ratio so the result fits inside the box and keeps its shape. For example,
   * 1920x1080 into 640x640 gives ratio 0.333 and 640x360. The result has no rotation.
   */
  public PixelModel scale(int width, int height) {
    float widthRatio = (float) width / (float) this.width;
    float heightRatio = (float) height / (float) this.height;
    float ratio = Math.min(heightRatio, widthRatio);

    int widthScaled = Math.round(this.width * ratio);
    int heightScaled = Math.round(this.height * ratio);

    return new PixelModel(widthScaled, heightScaled);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public boolean isPwr2() {
    return pwr2;
  }

  public int getTotal() {
    return total;
  }

  public void setTotalFrames(long totalFrames) {
    this.totalFrames = totalFrames;
  }

  public Long getTotalFrames() {
    return totalFrames;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public Long getDuration() {
    return duration;
  }

  public void setFrameRate(double frameRate) {
    this.frameRate = frameRate;
  }

  public double getFrameRate() {
    return frameRate;
  }

  public void setVfr(boolean vfr) {
    this.vfr = vfr;
  }

  public boolean isVfr() {
    return vfr;
  }
}
