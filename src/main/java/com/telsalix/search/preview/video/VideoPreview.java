/*
 * Builds a still preview and an optional sprite ribbon for a video file. The constructor opens one
 * FFmpeg grabber on the temporary copy, reads its display rotation, then has buildFrameData sample
 * frames; the middle sample becomes the preview, and when the tenant enables image ribbons all
 * samples are scaled side by side into one strip plus a RibbonModel of sprite indexes, times and
 * offsets. Every frame image is rotated in processFrame, so rotation is set before any frame is
 * rendered, and the getters only return what the constructor computed.
 */
package com.telsalix.search.preview.video;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.model.RibbonModel;
import com.telsalix.search.model.ThumbModel;
import com.telsalix.search.preview.DefaultPreview;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPreview extends DefaultPreview {

  private static final Logger LOGGER = LoggerFactory.getLogger(VideoPreview.class);

  /**
   * Field initializers run after the super constructor, so getTenant() already sees the tenant
   * passed in; this sets how many frames are sampled.
   */
  private final int spriteCount = SystemConfigurations.tenant(getTenant()).getRibbonSprites();

  private final BufferedImage preview;

  private final BufferedImage ribbon;

  private final RibbonModel ribbonModel;

  private final PixelModel pixelModel;

  private final Rotation rotation;

  public VideoPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType)
      throws Exception {
    super(tenant, tmp, fileSpec, contentType);
    try (
        FFmpegFrameGrabber frameGrabber = FFmpegFrameGrabber.createDefault(getTmp().getPath())
    ) {
      frameGrabber.start();
      // Angles other than the exact values listed in Rotation map to NONE, leaving frames
      // unrotated.
      rotation = Rotation.angle(frameGrabber.getDisplayRotation());
      List<FrameData> frames = buildFrameData(frameGrabber);
      preview = generatePreview(frames);
      pixelModel = new PixelModel(preview.getWidth(), preview.getHeight(), rotation);
      pixelModel.setTotalFrames(frameGrabber.getLengthInFrames());
      // Length in time is in microseconds, so dividing by 1000 stores milliseconds.
      pixelModel.setDuration(frameGrabber.getLengthInTime() / 1000L);
      pixelModel.setFrameRate(frameGrabber.getFrameRate());
      pixelModel.setVfr(!FFmpegUtils.isCfr(frameGrabber.getFrameRate()));
      if (SystemConfigurations.tenant(getTenant()).getImageRibbon()) {
        ribbon = generateRibbon(frames);
        ribbonModel = generateRibbonModel(frames);
        String title = frameGrabber.getMetadata("title");
        ribbonModel.setTitle(title);
      } else {
        ribbon = null;
        ribbonModel = null;
      }
    }
  }

  @Override
  public PixelModel getPixelData() {
    return pixelModel;
  }

  @Override
  public BufferedImage getRibbon() {
    return ribbon;
  }

  @Override
  public RibbonModel getRibbonModel() {
    return ribbonModel;
  }

  @Override
  public BufferedImage render() throws Exception {
    return preview;
  }

  private BufferedImage processFrame(Frame frame) {
    try (Java2DFrameConverter converter = new Java2DFrameConverter()) {
      BufferedImage img = converter.getBufferedImage(frame);
      return rotate(img);
    }
  }

  // If rotation has been captured rotate the outbound image
  private BufferedImage rotate(BufferedImage original) {
    if (rotation == Rotation.NONE) {
      // no rotation required
      return original;
    }
    int width = original.getWidth();
    int height = original.getHeight();
    // Halves of the longer and shorter sides serve as pivots so the turned image starts at the new
    // canvas origin; for a 1920x1080 frame cMax is 960 and cMin is 540.
    double cMax = (double) Math.max(width, height) / 2;
    double cMin = (double) Math.min(width, height) / 2;
    double cx;
    double cy;
    BufferedImage rotatedImage;
    switch (rotation) {
      // Three quarter turns about (960, 960) move a point (x, y) to (y, 1920 − x), so the
      // 1920x1080 frame fills a 1080-wide, 1920-tall canvas.
      case CW_90:
      case CCW_270:
        cx = cMax;
        cy = cMax;
        rotatedImage = new BufferedImage(height, width, original.getType());
        break;
      // Half a turn about the centre (960, 540) maps (x, y) to (1920 − x, 1080 − y), keeping the
      // size.
      case CW_180:
      case CCW_180:
        cx = cMax;
        cy = cMin;
        rotatedImage = new BufferedImage(width, height, original.getType());
        break;
      // One quarter turn about (540, 540) maps (x, y) to (1080 − y, x), again filling a 1080x1920
      // canvas.
      case CW_270:
      case CCW_90:
        cx = cMin;
        cy = cMin;
        rotatedImage = new BufferedImage(height, width, original.getType());
        break;
      default:
        LOGGER.warn("Unsupported rotation angle: {}", rotation);
        return original;
    }
    AffineTransform transform = new AffineTransform();
    transform.quadrantRotate(rotation.getQuadrant(), cx, cy);
    AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
    op.filter(original, rotatedImage);
    return rotatedImage;
  }

  private BufferedImage generatePreview(List<FrameData> frames) {
    // The middle index is size / 2, e.g. 10 samples use index 5; an empty sample list throws
    // IndexOutOfBoundsException.
    Frame midFrame = frames.get(frames.size() / 2).getFrame();
    return processFrame(midFrame);
  }

  private PixelModel getScaledPixelModel(Frame frame) {
    PixelModel pixelModel = new PixelModel(frame.imageWidth, frame.imageHeight, rotation);
    // Sprite width and height come from the first sampled frame scaled to THUMB_SIZE and are used
    // for every sprite.
    pixelModel = pixelModel.scale(ThumbModel.THUMB_SIZE, ThumbModel.THUMB_SIZE);
    return pixelModel;
  }

  private BufferedImage generateRibbon(List<FrameData> frames) throws HSException {
    PixelModel pixelModel = getScaledPixelModel(frames.get(0).getFrame());
    int w = pixelModel.getWidth();
    int h = pixelModel.getHeight();
    BufferedImage img = new BufferedImage(w * frames.size(), h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2d = img.createGraphics();
    int x = 0;
    for (FrameData frame : frames) {
      BufferedImage frameImage = processFrame(frame.getFrame());
      BufferedImage scaledImage = ThumbModel.scaleImage(getTenant(), frameImage, ThumbModel.THUMB_SIZE);
      g2d.drawImage(scaledImage, x, 0, null);
      x += scaledImage.getWidth();
    }
    g2d.dispose();
    return img;
  }

  // This is a Ribbon Model... which stores secondary information about the Video Preview
  private RibbonModel generateRibbonModel(List<FrameData> frames) {
    PixelModel pixelModel = getScaledPixelModel(frames.get(0).getFrame());
    int w = pixelModel.getWidth();
    int h = pixelModel.getHeight();
    RibbonModel ribbonModel = new RibbonModel();
    ribbonModel.setSprites(new ArrayList<>());
    ribbonModel.setSpriteWidth(w);
    ribbonModel.setSpriteHeight(h);
    ribbonModel.setType("video");
    int x = 0;
    for (FrameData frame : frames) {
      int index = frame.getIndex();
      // Frame timestamps are in microseconds, so dividing by 1000 gives each sprite's time in
      // milliseconds.
      long time = frame.getFrame().timestamp / 1000L;
      RibbonModel.SpriteModel spriteModel = new RibbonModel.SpriteModel(index, time, x, 0);
      ribbonModel.addSprite(spriteModel);
      // Offsets step by the sprite width, so sprite k starts at x = k × w, its place in the strip.
      x += pixelModel.getWidth();
    }
    return ribbonModel;
  }

  private List<FrameData> buildFrameData(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
    int totalKeyFrames = 0;
    // A full pass counts key frames, then restart rewinds the stream so the chosen method can read
    // it again from the start.
    while (grabber.grabKeyFrame() != null) {
      totalKeyFrames++;
    }
    grabber.restart();
    // Key frames are used only when there are at least spriteCount of them; otherwise sampling
    // falls back to all decoded images.
    if (totalKeyFrames >= spriteCount) {
      return grabKeyFrames(grabber, totalKeyFrames);
    } else {
      return grabAllFrames(grabber);
    }
  }

  private List<FrameData> grabKeyFrames(
      FFmpegFrameGrabber grabber, int totalKeyFrames) throws FrameGrabber.Exception {
    // With 25 key frames and 10 sprites the interval is 2.5, so frames 0, 3, 5, 8, 10, 13, 15, 18,
    // 20 and 23 are kept; the running fractional threshold keeps rounding from drifting.
    double frameInterval = (double) totalKeyFrames / spriteCount;
    List<FrameData> frames = new ArrayList<>();
    Frame frame;
    int count = 0;
    double nextFrame = 0;
    while ((frame = grabber.grabKeyFrame()) != null) {
      // clone copies the frame because the grabber reuses the Frame object it returns on later
      // calls.
      if (count >= nextFrame) {
        // store only every nth frame
        frames.add(new FrameData(count, frame.clone()));
        nextFrame += frameInterval;
      }
      count++;
    }
    return frames;
  }

  private List<FrameData> grabAllFrames(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
    int totalFrames = 0;
    while (grabber.grabImage() != null) {
      totalFrames++;
    }
    grabber.restart();
    double frameInterval = (double) totalFrames / spriteCount;
    List<FrameData> frames = new ArrayList<>();
    Frame frame;
    int count = 0;
    double nextFrame = 0;
    while ((frame = grabber.grabImage()) != null) {
      // With 40 images and 10 sprites the interval is 4, keeping 0, 4 … 36; with 6 images it is
      // 0.6 and all six are stored, so the ribbon has fewer than spriteCount sprites.
      if (frameInterval >= 1) {
         if (count >= nextFrame) {
           // store only every nth frame
           frames.add(new FrameData(count, frame.clone()));
           nextFrame += frameInterval;
         }
       } else {
        // store all frames when total is fewer
        // than target sprite count
        frames.add(new FrameData(count, frame.clone()));
      }
      count++;
    }
    return frames;
  }

  /**
   * Pairs a cloned frame with its position in the pass that produced it, which generateRibbonModel
   * records as the sprite index.
   */
  static class FrameData {
    int index;
    Frame frame;

    FrameData(int index, Frame frame) {
      this.index = index;
      this.frame = frame;
    }

    public Frame getFrame() {
      return frame;
    }

    public int getIndex() {
      return index;
    }
  }

}
