/*
 * Integration tests for the agent: each launches a child JVM running demo.App from
 * target/test-classes inside a temporary working directory and checks its combined output. The
 * option string is appended straight after the agent jar path, so an empty string passes no agent
 * arguments and "=demo.App#add" passes "demo.App#add".
 */
package com.garvanix.cft.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts a JVM with the packaged agent on demo.App and reads what it prints
class PMainIT {
	@TempDir
	Path dir;

	/**
	 * Builds the command as java, -javaagent:<jar><option>, the classpath and then the extra JVM
	 * flags and arguments, in that order.
	 */
	List<String> run(String option, String... rest) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-javaagent:" + System.getProperty("agent.jar") + option, "-cp", new File("target/test-classes").getAbsolutePath()));
		cmd.addAll(Arrays.asList(rest));
		// Running in the temp directory keeps any files the agent writes there, and merging stderr
		// puts exception text into the returned lines.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Reads to end of stream before waiting, so a full output pipe cannot stall the child.
		List<String> lines = new BufferedReader(new InputStreamReader(p.getInputStream())).lines().collect(Collectors.toList());
		// On a nonzero exit the failure message carries the whole output.
		assertEquals(0, p.waitFor(), String.join("\n", lines));
		return lines;
	}

	@Test
	void plainOrOtherDebugValuePrintsOnlyTheApp() throws Exception {
		assertEquals(Arrays.asList("5 9 false"), run("", "demo.App"));
		// Only the exact value "true" enables debug output; "TRUE" leaves the app's line alone.
		assertEquals(Arrays.asList("5 9 false"), run("", "-DPAMIN_DEBUG=TRUE", "demo.App"));
	}

	@Test
	void debugLogsStartAndEveryClass() throws Exception {
		List<String> lines = run("", "-DPAMIN_DEBUG=true", "demo.App");
		assertEquals("com.garvanix.cft.agent started", lines.get(0));
		assertTrue(lines.contains("demo/App"));
		assertTrue(lines.contains("5 9 false"));
	}

	@Test
	void appTransformerSeesLaterClasses() throws Exception {
		// The transformer line comes first because Later is created before the result is printed.
		assertEquals(Arrays.asList("saw demo/App$Later", "5 9 false"), run("", "demo.App", "watch"));
	}

	@Test
	void methodOptionTimesEachCall() throws Exception {
		List<String> lines = run("=demo.App#add", "demo.App");
		// App calls add twice, with (2,3) and (4,5), so exactly two timing lines are expected.
		assertEquals(2, lines.stream().filter(l -> l.matches("Call to method add took \\d+ ms\\.")).count());
		assertEquals("5 9 false", lines.get(lines.size() - 1));
	}

	@Test
	void classOptionSetsFieldAndDebugWritesClassFile() throws Exception {
		assertTrue(run("=demo.App", "-DPAMIN_DEBUG=true", "demo.App").contains("5 9 true"));
		// The dumped file is named with dots and lands in the working directory.
		assertTrue(Files.size(dir.resolve("demo.App.class")) > 0);
	}

	@Test
	void missingMethodLeavesClassAsItWas() throws Exception {
		List<String> lines = run("=demo.App#nothing", "demo.App");
		// The lookup failure is printed first, yet the final line shows unchanged behaviour.
		assertTrue(lines.get(0).startsWith("javassist.NotFoundException: nothing"), lines.get(0));
		assertEquals("5 9 false", lines.get(lines.size() - 1));
	}
}
