/*
 * Gives the agent targets: a static add, an instance field a_11, and a nested class Later that is
 * loaded on first use, with a transformer registered through PMain when any argument is given.
 */
package demo;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;

import com.garvanix.cft.agent.PMain;

// The small app that the tests start under the agent
public class App {
	String a_11;
	static class Later {}

	static int add(int a, int b) {
		return a + b;
	}

	public static void main(String[] args) {
		if(args.length > 0) PMain.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> c, ProtectionDomain d, byte[] b) {
				if("demo/App$Later".equals(className)) System.out.println("saw " + className);
				return null;
			}
		});
		// Later loads here, after registration, so the transformer can see it.
		new Later();
		// Prints 5, 9 and whether a_11 equals the literal.
		System.out.println(add(2, 3) + " " + add(4, 5) + " " + "李四".equals(new App().a_11));
	}
}
