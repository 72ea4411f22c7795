/*
 * Decodes a file's audio into an in-memory 16-bit signed little-endian PCM stream and checks
 * stream timing. sampleAudio starts an FFmpeg grabber, builds the AudioFormat from its channel
 * count and sample rate, and has processFrames drain every frame into one byte array laid out in
 * that format. longAudioLength turns such a stream's frame count into seconds, while isCfr and
 * isWholeNumber test a frame rate on their own.
 */
package com.telsalix.search.preview.video;

import com.telsalix.search.exception.HSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFmpegUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(FFmpegUtils.class);

  /**
   * Throws HSException when the grabber reports no audio channels; the grabber is closed on
   * return, so all decoded audio lives in the returned stream's byte array.
   */
  public static AudioInputStream sampleAudio(File file) throws IOException, HSException {
    AudioInputStream audioInputStream;
    try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
      grabber.start();
      int channels = grabber.getAudioChannels();
      if (channels <= 0) {
        throw new HSException("No audio channels in stream.");
      }
      AudioFormat audioFormat = new AudioFormat(grabber.getSampleRate(), 16, channels,
        true, false);
      byte[] bytes = processFrames(grabber);
      try (InputStream inputStream = new ByteArrayInputStream(bytes)) {
        // A PCM frame is one 2-byte sample per channel, so for stereo 48000 bytes give 48000 / 2 /
        // 2 = 12000 frames.
        int length = bytes.length / 2 / channels;
        audioInputStream = new AudioInputStream(inputStream, audioFormat, length);
      }
      return audioInputStream;
    }
  }

  public static boolean longAudioLength(AudioInputStream audio, float audioOffloadLimit) {
    // Frames divided by sample rate give seconds, e.g. 441000 frames at 44100 Hz are 10.0; the
    // check is strict, so 10.0 against a limit of 10 returns false.
    float audioLength = (audio.getFrameLength() + 0.0f)/(audio.getFormat().getSampleRate());
    LOGGER.info("... audioLength: " + audioLength + " seconds");
    return audioLength > audioOffloadLimit;
  }

  /** Fetch nonempty frames' samples and convert into a byte array. */
  private static byte[] processFrames(FFmpegFrameGrabber grabber) throws FrameGrabber.Exception {
    Frame frame;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    while ((frame = grabber.grabFrame()) != null) {
      if (frame.samples != null) {
        ShortBuffer channelSamplesShortBuffer = (ShortBuffer) frame.samples[0];
        channelSamplesShortBuffer.rewind();

        ByteBuffer outBuffer = ByteBuffer.allocate(channelSamplesShortBuffer.limit() * 2);

        for (int i = 0; i < channelSamplesShortBuffer.limit(); i++) {
          if (channelSamplesShortBuffer.hasRemaining()) {
            short val = channelSamplesShortBuffer.get(i);
            // Low byte first, then high byte, giving the little-endian order declared in
            // sampleAudio; a sample of 0x1234 becomes 0x34, 0x12.
            outBuffer.put((byte) (val & 0xff));
            outBuffer.put((byte) (val >> 8));
          }
        }
        //Should find a more optimized solution
        baos.writeBytes(outBuffer.array());
        outBuffer.clear();
      }
    }
    return baos.toByteArray();
  }

  public static boolean isCfr(double frameRate) {
    for (VideoFPSDenominators videoFPSDenominators : VideoFPSDenominators.values()) {
      // A rate counts as constant when rate times 1 or times 1001 is whole, e.g. 25.0 gives 25 and
      // 30000/1001 gives 30000 under the NTSC denominator.
      double sum = frameRate * videoFPSDenominators.getDenominator();
      if (isWholeNumber(sum)) {
        LOGGER.info("Found fixed frame rate: " + Math.round(sum)
          + "/" + videoFPSDenominators.getDenominator());
        return true;
      }
    }
    return false;
  }

  public static boolean isWholeNumber(double num) {
    // Tolerance for floating-point error in the estimated frame rate
    double epsilon = 0.00000007;
    // The gap to the nearest long must lie strictly inside ±0.00000007, so 30000.00000005 is whole
    // and 30000.0000001 is not.
    double wholeNumberDifference = num - Math.round(num);
    return (wholeNumberDifference > -epsilon && (wholeNumberDifference < epsilon));
  }

  private enum VideoFPSDenominators {
    DEFAULT(1),
    NTSC(1001);

    private final double denominator;

    VideoFPSDenominators(double denominator) {
      this.denominator = denominator;
    }

    public double getDenominator() {
      return this.denominator;
    }
  }
}
