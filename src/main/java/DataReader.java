import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of a jar resource, read in full: data[0 .. length).
 */
public final class DataReader {

	byte[] data = new byte[1024];
	int length;

	public DataReader(InputStream in) throws IOException {
		int n;
		while ((n = in.read(data, length, data.length - length)) > 0) {
			length += n;
			if (length == data.length) {
				byte[] bigger = new byte[data.length * 2];
				System.arraycopy(data, 0, bigger, 0, length);
				data = bigger;
			}
		}
		in.close();
	}

}
