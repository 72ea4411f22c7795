/*
 * Builds a waveform bar graph image from an audio file. The constructor decodes the temp file into
 * one mono sample per frame, using Java Sound first and an FFmpegUtils stream when Java Sound
 * rejects the format. It then averages the samples into one value per bar and scales those values
 * to bar half-heights. render later draws them as vertically centred rounded bars. The bar values
 * are computed in the constructor from the default width, boxWidth, height and peakMargin, so
 * setters called afterwards change the drawing geometry but not the values already computed.
 */
package com.telsalix.search.preview.audio;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSException;
import com.telsalix.search.model.ContentType;
import com.telsalix.search.model.PixelModel;
import com.telsalix.search.preview.DefaultPreview;
import com.telsalix.search.preview.PreviewTypes;
import com.telsalix.search.preview.video.FFmpegUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioGraphPreview extends DefaultPreview {

	private int height = 244;
	private int width = 1440;
	private int boxWidth = 10;
	private int border = 1;
	private int pad = 5;

	private int leftMargin = 0;
	private int rightMargin = 0;

	private int peakMargin = pad;

	private Color bg1 = new Color(0xFFFFFF);
	private Color bg2 = new Color(0xFFFFFF);
	private Color bars = new Color(0x8952FF);
	private Color outer = new Color(0x8952FF);

	private int frameLength;
	/**
	 * Per-bar half-heights in pixels, created by subsets and rescaled in place by normalise; its
	 * length fixes how many bars drawGraph draws.
	 */
	private float[] subsets;

	public AudioGraphPreview(Tenant tenant, File tmp, IFileSpec fileSpec, ContentType contentType)
			throws IOException, HSException {
		super(tenant, tmp, fileSpec, contentType);

		float[] samples;
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(getTmp())) {
			samples = processAudio(stream);
		} catch (UnsupportedAudioFileException e) {
			try (AudioInputStream stream = FFmpegUtils.sampleAudio(getTmp())) {
				samples = processAudio(stream);
			}
		}

		// Order matters here: normalise rescales the array that subsets creates.
		this.subsets(samples);
		this.normalise();
	}

	@Override
	public PixelModel getPixelData() {
		return null;
	}

	@Override
	public BufferedImage render() throws HSException {
		return drawGraph();
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getBoxWidth() {
		return boxWidth;
	}

	public void setBoxWidth(int boxWidth) {
		this.boxWidth = boxWidth;
	}

	public int getBorder() {
		return border;
	}

	public void setBorder(int border) {
		this.border = border;
	}

	public int getPad() {
		return pad;
	}

	public void setPad(int pad) {
		this.pad = pad;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setLeftMargin(int leftMargin) {
		this.leftMargin = leftMargin;
	}

	public int getRightMargin() {
		return rightMargin;
	}

	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

	public int getPeakMargin() {
		return peakMargin;
	}

	public void setPeakMargin(int peakMargin) {
		this.peakMargin = peakMargin;
	}

	public Color getBg1() {
		return bg1;
	}

	public void setBg1(Color bg1) {
		this.bg1 = bg1;
	}

	public Color getBg2() {
		return bg2;
	}

	public void setBg2(Color bg2) {
		this.bg2 = bg2;
	}

	public Color getBars() {
		return bars;
	}

	public void setBars(Color bars) {
		this.bars = bars;
	}

	public Color getOuter() {
		return outer;
	}

	public void setOuter(Color outer) {
		this.outer = outer;
	}

	public int getFrameLength() {
		return frameLength;
	}

	public float[] getSubsets() {
		return subsets;
	}

	private float[] processAudio(AudioInputStream audio) throws IOException, HSException {
		float audioOffloadLimit = SystemConfigurations.tenant(getTenant()).getAudioLimit();
		// When longAudioLength returns true for the tenant's audio limit, decoding is skipped and
		// width samples of 1 are returned. With the defaults this gives 144 bars of 10 samples
		// each, every bar normalised to (244 - 5) / 2 = 119.5, which draws a flat full-height
		// graph.
		if (FFmpegUtils.longAudioLength(audio, audioOffloadLimit)) {
			this.frameLength = this.width;
			float[] fake = new float[this.frameLength];
			Arrays.fill(fake, 1);
			return fake;
		}

		AudioFormat fmt = audio.getFormat();
		// Any encoding other than signed PCM, not only unsigned PCM, is first converted to 16-bit
		// signed PCM with the same rate, channels and byte order.
		if (fmt.getEncoding() != AudioFormat.Encoding.PCM_SIGNED) {
			return processUnsignedAudio(audio);
		} else {
			return sampleAudio(fmt, audio);
		}
	}

	private float[] processUnsignedAudio(AudioInputStream in)
			throws IOException {
		AudioFormat fmt = in.getFormat();
		AudioFormat signedFmt = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, fmt.getSampleRate(), 16,
				fmt.getChannels(), (16 * fmt.getChannels()) / 8, fmt.getSampleRate(), fmt.isBigEndian());
		try (AudioInputStream stream = AudioSystem.getAudioInputStream(signedFmt, in)) {
			return sampleAudio(signedFmt, stream);
		}
	}

	private float[] sampleAudio(AudioFormat fmt, AudioInputStream stream) throws IOException {
		final boolean big = fmt.isBigEndian();
		final int chans = fmt.getChannels();
		final int bits = fmt.getSampleSizeInBits();
		// Bytes per sample, rounded up, so 24-bit audio gives 3 and 16-bit audio gives 2.
		final int bytes = (bits + 7) >> 3;

		this.frameLength = (int) stream.getFrameLength();
		final int bufferLength = chans * bytes * 1024;
		final float[] samples = new float[this.frameLength];
		final byte[] buf = new byte[bufferLength];

		int i = 0, bRead;
		while ((bRead = stream.read(buf)) > -1) {
			// Each pass consumes one frame, holding every channel's sample, and stores the channel
			// average, so stereo is folded to mono at 16-bit scale.
			for (int b = 0; b < bRead; ) {
				double sum = 0.0;
				for (int c = 0; c < chans; c++) {
					if (bytes == 1) {
						// 8-bit signed samples are shifted up to 16-bit scale, so -1 becomes -256.
						sum += buf[b++] << 8;
					} else {
						// Only the two most significant bytes are used
						int sample = 0;
						// Only the two most significant bytes are kept. Big-endian data reads them
						// first and then skips the rest, while little-endian data skips the low
						// bytes first. For 24-bit little-endian bytes 0x11 0x22 0x33, the 0x11 is
						// skipped and the sample is 0x3322.
						if (big) {
							sample |= (buf[b++] & 0xFF) << 8;
							sample |= buf[b++] & 0xFF;
							b += bytes - 2;
						} else {
							b += bytes - 2;
							sample |= buf[b++] & 0xFF;
							sample |= (buf[b++] & 0xFF) << 8;
						}
						final int sign = 1 << 15;
						final int mask = -1 << 16;
						// Sign-extends the 16-bit value into an int, so 0xFFFE becomes -2.
						if ((sample & sign) == sign) {
							sample |= mask;
						}
						sum += sample;
					}
				}
				samples[i++] = (float) (sum / chans);
			}
		}

		return samples;
	}

	private BufferedImage drawGraph() throws HSException {
		// With the defaults, lm is -5 and the remainder 1440 - 144 * 10 is 0. The image is
		// therefore 1435 wide, and the first bar's x + pad + lm lands at 0.
		final int lm = leftMargin - pad;
		final int remainder = width - subsets.length * boxWidth;
		final int rm = rightMargin - remainder;
		final PreviewTypes format = SystemConfigurations.tenant(getTenant()).getPreviewFormat();
		final BufferedImage img = new BufferedImage(width + lm + rm, height, format.getMode());
		final Graphics2D g2d = img.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Opaque formats get a gradient background; alpha formats keep a transparent background.
		if (!format.isAlpha()) {
			GradientPaint gradient = new GradientPaint(0, 0, bg1, width + lm + rm, height, bg2);
			g2d.setPaint(gradient);
			g2d.fill(new Rectangle2D.Double(0, 0, width + lm + rm, height));
		}

		g2d.setColor(bars);
		// Arc sizes equal to the bar widths give fully rounded ends. With the defaults the outer
		// bar is 5 pixels wide, the inner fill is 3, and a 5 pixel gap is left between bars.
		final int bRndOut = boxWidth - pad;
		final int bRndIn = boxWidth - border * 2 - pad;
		for (int i = 0; i < subsets.length; i++) {
			final int sample = (int) subsets[i];
			// Bars are mirrored around the vertical centre: a value of 50 at height 244 spans y 72
			// to 172.
			final int posY = (height / 2) - sample;
			final int negY = (height / 2) + sample;
			final int x = i * boxWidth;
			// One-pixel boxes are drawn as plain lines in the bars colour, without the pad or
			// margin offsets.
			if (boxWidth == 1) {
				g2d.drawLine(x, posY, x, negY);
			} else {
				g2d.setColor(outer);
				g2d.fillRoundRect(x + pad + lm, posY, boxWidth - pad, negY - posY, bRndOut, bRndOut);
				g2d.setColor(bars);
				g2d.fillRoundRect(x + border + pad + lm, posY + border,
						boxWidth - border * 2 - pad, negY - posY - border * 2, bRndIn,
						bRndIn);
			}
		}

		g2d.dispose();
		g2d.drawImage(img, 1, 1, img.getWidth(), img.getHeight(), null);

		return img;
	}

	private void subsets(float[] samples) {
		// Each bar averages the absolute values of subsetLength consecutive samples, and samples
		// past numSubsets * subsetLength are ignored. For 44100 samples and 144 bars, each bar
		// averages 306 samples and 36 are dropped.
		final int numSubsets = width / boxWidth;
		final int subsetLength = samples.length / numSubsets;
		subsets = new float[numSubsets];

		int s = 0;
		for (int i = 0; i < subsets.length; i++) {
			double sum = 0.0;
			for (int k = 0; k < subsetLength; k++) {
				sum += Math.abs(samples[s++]);
			}
			subsets[i] = (float) (sum / subsetLength);
		}
	}

	private void normalise() {
		float normal = 0.f;
		for (float sample : subsets) {
			if (sample > normal) {
				normal = sample;
			}
		}
		// The loudest bar maps to (height - peakMargin) / 2. For a maximum of 8000 the factor is
		// 4.096, so a bar of 4000 becomes 4000 * 4.096 / 32768 * 119.5 = 59.75, half the peak.
		normal = 32768.f / normal;

		for (int i = 0; i < subsets.length; i++) {
			subsets[i] *= normal;
			subsets[i] = subsets[i] / 32768.f * ((height - peakMargin) / 2.f);
		}
	}
}
