/*
 * Maps a display-rotation angle in degrees to a constant carrying the quarter-turn count that
 * VideoPreview passes to AffineTransform.quadrantRotate.
 */
package com.telsalix.search.preview.video;

public enum Rotation {

  NONE         (0,    0.0),
  CW_90        (3,   90.0), // Clockwise 90°
  CW_180       (2,  180.0), // Clockwise 180°
  CW_270       (1,  270.0), // Clockwise 270° -> Counterclockwise 90°
  CCW_90       (1,  -90.0),
  CCW_180      (2, -180.0),
  CCW_270      (3, -270.0);

  private final int quadrant;

  private final double angle;

  Rotation(int quadrant, double angle) {
    this.quadrant = quadrant;
    this.angle = angle;
  }

  public int getQuadrant() {
    return this.quadrant;
  }

  public static Rotation angle(double rotation) {
    for (Rotation r : values()) {
      // Matching is exact double equality, so 90.0 gives CW_90 while 45.0 or 90.5 falls through to
      // NONE.
      if (r.angle == rotation) {
        return r;
      }
    }
    // not one of enum values, assume NONE
    return NONE;
  }
}
