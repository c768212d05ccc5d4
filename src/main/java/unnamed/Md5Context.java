/*
 * Holds MD5 running state: the four chaining words with their standard initial values, a 64-byte
 * block buffer and the byte count. The copy constructor fills fresh arrays element by element, so
 * later changes to either context do not affect the other.
 */
package unnamed;

public class Md5Context {
	public int state[];
	public long byteCount;
	public byte buffer[];

	public Md5Context() {
		buffer = new byte[64];
		byteCount = 0;
		state = new int[4];
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
	}

	public Md5Context(Md5Context source) {
		this();

		int i;
		for (i = 0; i < buffer.length; i++) {
			buffer[i] = source.buffer[i];
		}
		for (i = 0; i < state.length; i++) {
			state[i] = source.state[i];
		}

		byteCount = source.byteCount;
	}
}
