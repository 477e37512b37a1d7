/*
 * Part of the cloud control plane stand-in: reads the multipart/form-data body of an S3
 * pre-signed POST. Not part of the gateway.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The parts of a multipart/form-data body, in order. */
final class MultipartForm {

	static final class Part {
		String name;
		/** null for a plain field. */
		String filename;
		byte[] data;
	}

	private MultipartForm() {
	}

	static List<Part> parse(byte[] body, String contentType) {
		String boundary = contentType.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Part> parts = new ArrayList<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length;
			// "--" after the delimiter closes the body; otherwise a CRLF starts the part.
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2;
			int next = indexOf(body, delimiter, start);
			int headersAt = indexOf(body, headerEnd, start);
			if (next < 0 || headersAt < 0) {
				break;
			}
			String headers = new String(body, start, headersAt - start, StandardCharsets.UTF_8);
			Part part = new Part();
			part.name = param(headers, "name");
			part.filename = param(headers, "filename");
			// The CRLF before the next delimiter belongs to the delimiter, not to the data.
			part.data = Arrays.copyOfRange(body, headersAt + headerEnd.length, next - 2);
			parts.add(part);
			at = next;
		}
		return parts;
	}

	private static String param(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] target, int from) {
		outer:
		for (int i = from; i <= data.length - target.length; i++) {
			for (int j = 0; j < target.length; j++) {
				if (data[i + j] != target[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
