import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a resource packed in the program's jar, from the classpath.
 */
public class JarResources {

	/**
	 * The bytes of the resource, or null when it is absent.
	 */
	public byte[] getResource(String name) throws IOException {
		InputStream in = JarResources.class.getClassLoader().getResourceAsStream(name);
		if (in == null) return null;
		try { return in.readAllBytes(); } finally { in.close(); }
	}
}
