package com.elrevan.wifi.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Part of the stand-in for the app's backend (tests and the start): writes the pictures it serves,
 * plain placeholders of one colour each and the image captcha (digits drawn as seven segments).
 */
final class Png {
	/** Bits a..g of each digit's segments. */
	private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

	private Png() {
	}

	/** A solid picture whose colour follows from the name, so different pictures look different. */
	static byte[] placeholder(String name, boolean wide) {
		int w = wide ? 96 : 48, h = wide ? 40 : 48;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, (name.hashCode() & 0x7F7F7F) + 0x404040);
		return encode(w, h, px);
	}

	/** The digits of code, dark on light. */
	static byte[] digits(String code) {
		int w = 8 + 16 * code.length(), h = 28;
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xF0F0E0);
		for (int i = 0; i < code.length(); i++) {
			int s = SEGMENTS[code.charAt(i) - '0'], x = 6 + 16 * i, y = 4;
			int[][] r = {{x + 2, y, 8, 2}, {x + 10, y + 2, 2, 8}, {x + 10, y + 12, 2, 8}, {x + 2, y + 20, 8, 2},
					{x, y + 12, 2, 8}, {x, y + 2, 2, 8}, {x + 2, y + 10, 8, 2}};
			for (int b = 0; b < 7; b++) {
				if ((s >> b & 1) != 0) {
					for (int yy = r[b][1]; yy < r[b][1] + r[b][3]; yy++) {
						for (int xx = r[b][0]; xx < r[b][0] + r[b][2]; xx++) {
							px[yy * w + xx] = 0x203060;
						}
					}
				}
			}
		}
		return encode(w, h, px);
	}

	private static byte[] encode(int w, int h, int[] rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						int c = rgb[y * w + x];
						z.write(c >> 16);
						z.write(c >> 8);
						z.write(c);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(head);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] {8, 2, 0, 0, 0});
			chunk(out, "IHDR", head.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		d.writeInt(data.length);
		d.write(t);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
