package com.selsavan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the app on Robolectric as a phone would, from a steps file (README, "Start"):
 * mvn -B test -Dtest=Driver -Dsteps=FILE. The device-state steps before the first other step
 * (sim, network, airplane, bytes, grant, deny, device) are set before the app starts.
 * Not a test: the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Driver {

	private static final List<String> STATE = Arrays.asList("sim", "network", "airplane", "bytes", "grant", "deny", "device", "apn", "model");

	@Test
	public void run() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("steps")));
		Phone phone = new Phone();
		boolean started = false;
		for (String line : lines) {
			String step = line.trim();
			if (step.isEmpty() || step.startsWith("#")) continue;
			String verb = step.split("\\s+")[0];
			if (!started && "device".equals(verb)) {
				RuntimeEnvironment.setQualifiers(step.endsWith("tablet") ? "sw600dp-w1024dp-h768dp-land-mdpi" : "w360dp-h640dp-xhdpi");
				continue;
			}
			if (!started && !STATE.contains(verb)) {
				phone.start();
				started = true;
			}
			phone.step(step);
		}
		if (!started) phone.start();
	}
}
