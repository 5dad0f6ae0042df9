/**
 * The application's class, as far as this code uses it: the reader of the resources in its jar.
 */
public class AppliFrame {
	static JarResources jar = new JarResources();
}
