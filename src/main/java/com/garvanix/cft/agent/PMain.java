/*
 * Rewrites one named class at load time with Javassist, acting as a Java agent entry point.
 * premain stores the Instrumentation and splits its argument on '#'. It then registers a
 * transformer that reacts only to that class's internal name. With a method part, that method gets
 * a timing wrapper; otherwise each constructor gets a field assignment prepended. The PAMIN_DEBUG
 * property adds class-name logging and a dump of the rewritten bytes.
 */
package com.garvanix.cft.agent;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.NotFoundException;

@SuppressWarnings("restriction")
public class PMain {
	/**
	 * Set by premain; addTransformer dereferences it, so it must not be called before premain
	 * runs.
	 */
	public static Instrumentation inst = null;
	public static byte[] old;
	/**
	 * Read once when the class initializes; only the exact string "true" turns debug on.
	 */
	public static boolean debug = "true".equals(System.getProperty("PAMIN_DEBUG"));
	static void toFile(String f, byte[] c) throws IOException {
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(c);
		}
	}
	public static void addTransformer(ClassFileTransformer tf) {
		inst.addTransformer(tf);
	}
	public static void premain(String args, Instrumentation inst) {
		PMain.inst = inst;
		// args "com.example.Foo#bar" times method bar of that class; "com.example.Foo" runs initField on it
		if(args != null) {
			final String[] target = args.split("#");
			// Transformers receive slash-separated internal names, so "com.example.Foo" becomes
			// "com/example/Foo" before it is compared.
			final String internalName = target[0].replace('.', '/');
			addTransformer(new ClassFileTransformer() {
				@Override
				public byte[] transform(ClassLoader loader, String className,
						Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
						byte[] classfileBuffer) throws IllegalClassFormatException {
					// Returning null makes the JVM keep this class's bytes, so every other class
					// passes through untouched.
					if(!internalName.equals(className)) return null;
					try {
						CtClass ctClass = ClassPool.getDefault().makeClass(new ByteArrayInputStream(classfileBuffer));
						old = classfileBuffer;
						// Only the text after the first '#' is used, so "Foo#bar#x" still times
						// bar.
						byte[] ret = target.length > 1 ? addTiming(ctClass, target[1]) : initField(ctClass, null);
						// The dump file is named after the dotted class name and written to the
						// current working directory.
						if(debug) toFile(target[0] + ".class", ret);
						return ret;
					} catch (Exception e) {
						// The class loads as it was
						e.printStackTrace();
						return null;
					}
				}
			});
		}
		// Without debug, at most one transformer is installed.
		if(!debug) return;
		System.out.println("com.garvanix.cft.agent started");
		// In debug mode, log the name of every class being loaded
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className,
					Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
					byte[] classfileBuffer) throws IllegalClassFormatException {
				System.out.println(className);
				// Hands back the input bytes, so classes are logged but not altered.
				return classfileBuffer;
			}
		});
	}
	
	// Inserts an assignment to field a_11 at the start of every constructor body
	private static byte[] initField(CtClass ctClass, String methodName) throws IOException, NotFoundException, CannotCompileException {
		for(CtConstructor cp: ctClass.getConstructors()) {
			System.out.println("call super + " + cp.callsSuper());
			// insertBeforeBody places the code after the super() or this() call. If the class
			// lacks the field, compilation throws, and the transformer's catch loads the class
			// unchanged.
			cp.insertBeforeBody("a_11=\"李四\";");
		}
		
		return ctClass.toBytecode();
	}
	
	@SuppressWarnings("unused")
	private static byte[] removeTiming(CtClass ctClass, String methodName) throws NotFoundException, CannotCompileException, IOException {
        //得到方法
        CtMethod oldMethod=ctClass.getDeclaredMethod(methodName);
        //重命名方法
        String newMethodName=methodName+"$impl";
        oldMethod.setName(newMethodName);
        //生成新方法
        CtMethod newMethod=CtNewMethod.copy(oldMethod, methodName, ctClass, null);
        
        //定义新方法body
        StringBuffer bodyStr=new StringBuffer();
        bodyStr.append(newMethodName+"($$);\n");
        newMethod.setBody(bodyStr.toString());
        //给类添加新方法
        ctClass.addMethod(newMethod);
    	return ctClass.toBytecode();
	}
	/**
	 * Renames the original to name$impl and adds a method under the old name that forwards all
	 * arguments via $$. Existing callers therefore reach the wrapper. For "bar" returning int, the
	 * body reads start; int result = bar$impl($$); print; return result.
	 */
	private static byte[] addTiming(CtClass ctClass, String methodName) throws NotFoundException, CannotCompileException, IOException {
        //得到方法
        CtMethod oldMethod=ctClass.getDeclaredMethod(methodName);
        //重命名方法
        String newMethodName=methodName+"$impl";
        oldMethod.setName(newMethodName);
        //生成新方法
        CtMethod newMethod=CtNewMethod.copy(oldMethod, methodName, ctClass, null);
        //定义新方法body
        String returnType=oldMethod.getReturnType().getName();
        StringBuffer bodyStr=new StringBuffer();
        bodyStr.append("{\n");
        bodyStr.append("long start = System.currentTimeMillis();\n");
        if(!"void".equals(returnType)){
            bodyStr.append(returnType+" result = ");
        }
        bodyStr.append(newMethodName+"($$);\n");
        // Wall-clock milliseconds, so calls under a millisecond print 0, and a call that throws
        // prints nothing because there is no finally.
        bodyStr.append("System.out.println(\"Call to method "+methodName+" took \" +\n (System.currentTimeMillis()-start) + \" ms.\");\n");
        if(!"void".equals(returnType)){
            bodyStr.append("return result;\n");
        }
        bodyStr.append("}");
        newMethod.setBody(bodyStr.toString());
        //给类添加新方法
        ctClass.addMethod(newMethod);
    	return ctClass.toBytecode();
	}
}
