/*
 * Computes an MD5 digest. The constructor feeds all bytes into a context through update, which
 * runs transform on every full 64-byte block. digest pads a copy of that context with 0x80, zeros
 * and the bit length, then reads the 16-byte result from its four state words, low byte first.
 */
package unnamed;

/**
 * MD5 digest (RFC 1321) of a byte array, computed on an Md5Context.
 */
public class Md5 {
	/**
	 * Added in one per step, indexed by step 0 to 63.
	 */
	private static final int[] SINE = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
		0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
		0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
		0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
		0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
		0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
		0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
		0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
		0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391,
	};

	/**
	 * Left rotations of each round, four a round.
	 */
	private static final int[] SHIFTS = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

	private Md5Context context = new Md5Context();

	public Md5(byte[] data) {
		update(context, data);
	}

	/**
	 * Pads a copy of the context, so the digest can be asked for again.
	 */
	public byte[] digest() {
		Md5Context ctx = new Md5Context(context);
		// Message length in bits, as the padding's last eight bytes require.
		long bits = ctx.byteCount << 3;
		// Makes the total a multiple of 64: 3 bytes get 61 padding bytes (3 + 61 = 64), and 56
		// bytes get 72, ending at 128.
		byte[] padding = new byte[(int) ((55 - ctx.byteCount) & 63) + 9];
		padding[0] = (byte) 0x80;
		for (int i = 0; i < 8; i++) {
			// The bit length is written low byte first.
			padding[padding.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		update(ctx, padding);
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++) {
			out[i] = (byte) (ctx.state[i / 4] >>> (8 * (i % 4)));
		}
		return out;
	}

	private static void update(Md5Context ctx, byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// Position within the current block; writing position 63 fills the block, so it is
			// transformed at once.
			int index = (int) (ctx.byteCount & 63);
			ctx.buffer[index] = data[i];
			ctx.byteCount++;
			if (index == 63) {
				transform(ctx);
			}
		}
	}

	private static void transform(Md5Context ctx) {
		int[] x = new int[16];
		for (int i = 0; i < 64; i++) {
			// Packs the block into sixteen little-endian words.
			x[i / 4] |= (ctx.buffer[i] & 0xff) << (8 * (i % 4));
		}
		int a = ctx.state[0], b = ctx.state[1], c = ctx.state[2], d = ctx.state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			// Four rounds of 16 steps, each round with its own mixing function and order of
			// message words.
			if (i < 16) {
				f = (b & c) | (~b & d);
				g = i;
			} else if (i < 32) {
				f = (d & b) | (~d & c);
				g = (5 * i + 1) % 16;
			} else if (i < 48) {
				f = b ^ c ^ d;
				g = (3 * i + 5) % 16;
			} else {
				f = c ^ (b | ~d);
				g = (7 * i) % 16;
			}
			int sum = a + f + SINE[i] + x[g];
			// Round i/16 picks the row and i%4 picks the shift: step 17 uses SHIFTS[5], a shift of
			// 9.
			int shift = SHIFTS[(i / 16) * 4 + i % 4];
			a = d;
			d = c;
			c = b;
			b = b + ((sum << shift) | (sum >>> (32 - shift)));
		}
		// The block's result is added onto the running state.
		ctx.state[0] += a;
		ctx.state[1] += b;
		ctx.state[2] += c;
		ctx.state[3] += d;
	}
}
