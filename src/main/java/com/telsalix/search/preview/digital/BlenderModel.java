/*
 * Extracts the embedded preview thumbnail from a .blend file. render reads the whole file and
 * unwraps gzip or zstd compression, chosen by the leading magic bytes. It then checks the
 * uncompressed header for the BLENDER magic and a version of at least 250. It walks the block
 * headers, skipping REND blocks, until it reaches a TEST block. That block's width, height and
 * RGBA pixels are copied into an ABGR or BGR image, depending on the tenant's preview format.
 */
package com.telsalix.search.preview.digital;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.search.configuration.SystemConfigurations;
import com.telsalix.search.configuration.Tenant;
import com.telsalix.search.exception.HSModelException;
import com.telsalix.search.preview.PreviewTypes;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders thumbnail images from Blender files.
 */
public class BlenderModel implements DigitalModel {

	private static final Logger LOGGER = LoggerFactory.getLogger(
			BlenderModel.class);

	/**
	 * File header size: the 7-byte BLENDER magic, a pointer-size marker, an endianness marker and
	 * three version digits.
	 */
	private static final int HEADER = 12;
	/**
	 * Size of each block code, such as REND or TEST.
	 */
	private static final int CODE = 4;

	@Override
	public boolean isRenderCapable() {
		return true;
	}

	@Override
	public List<IFileSpec> getTextures() {
		return new ArrayList<>();
	}

	@Override
	public List<String> getBaseTextures() {
		return new ArrayList<>();
	}

	@Override
	public BufferedImage render(Tenant tenant, File tmp) throws Exception {
		byte[] bytes = FileUtils.readFileToByteArray(tmp);
		byte[] blender = decompress(bytes);
		return render(tenant, blender);
	}

	/**
	 * Render image from Blender bytes.
	 *
	 * @param tenant The tenant
	 * @param bytes  Blender file bytes
	 * @return Buffered image
	 */
	private BufferedImage render(Tenant tenant, byte[] bytes) throws Exception {
		ByteBuffer bb = ByteBuffer.wrap(bytes);

		// Read the first 12 bytes of Blender header
		byte[] header = new byte[HEADER];
		bb.get(header);

		if (Compression.NONE != Compression.readHeader(header)) {
			throw new HSModelException("No BLENDER magic id found!");
		}

		final boolean v25 = checkMinVer(header);
		if (!v25) {
			throw new HSModelException("BLENDER version older than 2.5");
		}

		// A '-' marker means 8-byte pointers and a 24-byte block header; otherwise pointers are 4
		// bytes and the header is 20. Only the code and length fields of each block header are
		// read.
		final boolean is64Bit = header[7] == '-';
		final int dataLength = is64Bit
				? 24
				: 20;

		// 'V' marks big-endian data. The block lengths and the image dimensions are read in this
		// byte order, while the 4-byte codes are compared as raw bytes.
		final boolean isBigEndian = header[8] == 'V';
		final ByteOrder endian = isBigEndian
				? ByteOrder.BIG_ENDIAN
				: ByteOrder.LITTLE_ENDIAN;

		int lengthBytes;
		Code segmentCode;
		// The first block that is not REND ends the loop. It must be TEST, because any other code
		// parses as NONE and throws. Afterwards bb sits at the start of the TEST payload.
		do {
			byte[] segment = new byte[dataLength];
			bb.get(segment);
			ByteBuffer segBuf = ByteBuffer.wrap(segment);

			byte[] codeBytes = new byte[CODE];
			segBuf.get(codeBytes);
			segBuf.order(endian);
			lengthBytes = segBuf.getInt();
			LOGGER.debug("length: " + lengthBytes);

			segmentCode = Code.parse(codeBytes);
			if (segmentCode == Code.REND) {
				bb.position(bb.position() + lengthBytes);
			} else if (segmentCode == Code.NONE) {
				throw new HSModelException("BLENDER no segment code");
			}
		} while (segmentCode == Code.REND);

		bb.order(endian);
		int width = bb.getInt();
		int height = bb.getInt();
		LOGGER.debug("width: " + width + " height: " + height);

		// The payload holds two 4-byte ints followed by 4 bytes per pixel, so a 128 by 128 preview
		// needs a length of 128 * 128 * 4 + 8 = 65544.
		if ((width * height * 4) != (lengthBytes - 8)) {
			throw new HSModelException("BLEND size mismatch");
		}

		final PreviewTypes format = SystemConfigurations.tenant(tenant).getPreviewFormat();
		if (format.isAlpha()) {
			// Alpha render
			return renderABGR(width, height, bb);
		} else {
			// Opaque render
			return renderBGR(width, height, bb);
		}
	}

	private BufferedImage renderABGR(int w, int h, ByteBuffer bb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_4BYTE_ABGR);

		// Rows are stored bottom first, so y counts down from the last row. Each pixel's bytes are
		// red, green, blue and alpha, packed here into ARGB.
		for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int argb = (bb.get() & 0xFF) << 16;
				argb += (bb.get() & 0xFF) << 8;
				argb += (bb.get() & 0xFF) << 0;
				argb += (bb.get() & 0xFF) << 24;
				img.setRGB(x, y, argb);
			}
		}
		return img;
	}

	private BufferedImage renderBGR(int w, int h, ByteBuffer bb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);

		// Uses the same bottom-up row order as renderABGR. The fourth byte of each pixel is read
		// and discarded so the buffer stays aligned.
		for (int y = h - 1; y >= 0; y--) {
			for (int x = 0; x < w; x++) {
				int rgb = (bb.get() & 0xFF) << 16;
				rgb += (bb.get() & 0xFF) << 8;
				rgb += (bb.get() & 0xFF) << 0;
				bb.get();
				img.setRGB(x, y, rgb);
			}
		}
		return img;
	}

	/**
	 * Check that Blender header is min version 2.5
	 *
	 * @param header The header
	 * @return True if version min version met
	 * @throws HSModelException Throw if corrupted header
	 */
	private boolean checkMinVer(byte[] header) throws HSModelException {
		byte[] verBytes = new byte[3];
		// The version is the three ASCII digits after the two markers, for example "279". "249"
		// returns false, and a non-numeric value throws.
		System.arraycopy(header, 9, verBytes, 0, verBytes.length);
		final String verStr = new String(verBytes, StandardCharsets.UTF_8);
		LOGGER.debug("... Blender version: " + verStr);
		try {
			int ver = Integer.parseInt(verStr);
			return ver >= 250;
		} catch (NumberFormatException e) {
			throw new HSModelException("Bad BLENDER version");
		}
	}

	private byte[] decompress(byte[] bytes) throws HSModelException, IOException {
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		byte[] header = new byte[HEADER];
		bb.get(header);

		Compression compression = Compression.readHeader(header);

		// The switch covers every Compression constant, because an unrecognised header has already
		// thrown inside readHeader.
		return switch (compression) {
			case GZIP -> gzip(bytes);
			case ZSTD -> zstd(bytes);
			case NONE -> bytes;
		};
	}

	/**
	 * Decompress the gzipped .blend file.
	 *
	 * @param bytes The .blend file bytes
	 * @return The un-gzipped bytes
	 */
	private byte[] gzip(byte[] bytes) throws IOException {
		try (InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			inputStream.transferTo(outputStream);
			return outputStream.toByteArray();
		}
	}

	/**
	 * Decompress the zstd .blend data.
	 *
	 * @param bytes The .blend file bytes
	 * @return The un-zstd bytes
	 */
	private byte[] zstd(byte[] bytes) throws IOException {
		try (InputStream inputStream = new ZstdCompressorInputStream(new ByteArrayInputStream(bytes));
			 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			inputStream.transferTo(outputStream);
			return outputStream.toByteArray();
		}
	}

	private enum Compression {

		NONE("BLENDER".getBytes()),
		GZIP(HexFormat.of().parseHex("1f8b")),
		ZSTD(HexFormat.of().parseHex("28b52ffd"));

		private byte[] id;

		Compression(byte[] id) {
			this.id = id;
		}

		public byte[] getId() {
			return id;
		}

		/**
		 * Matches the start of the header against each constant's magic bytes, which are 7, 2 and
		 * 4 bytes long, and throws when none matches.
		 */
		public static Compression readHeader(byte[] head) throws HSModelException {
			for (Compression c : Compression.values()) {
				final int len = c.getId().length;
				final byte[] test = new byte[len];
				System.arraycopy(head, 0, test, 0, len);
				if (Arrays.equals(test, c.getId())) {
					return c;
				}
			}
			throw new HSModelException("Unknown Blender header");
		}
	}

	private enum Code {

		REND,
		TEST,
		NONE;

		/**
		 * Matches the 4 code bytes against the constant names, so any unlisted code returns NONE.
		 */
		public static Code parse(byte[] code) {
			for (Code c : Code.values()) {
				if (Arrays.equals(code, c.toString().getBytes())) {
					return c;
				}
			}
			return NONE;
		}
	}
}
