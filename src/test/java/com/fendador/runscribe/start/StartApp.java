package com.fendador.runscribe.start;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.pod.PodStandIn;

/**
 * The app's start (README, "Starting the app"): `mvn -q test -Dtest=StartApp [-Dsteps=FILE]`.
 * Starts the REST server and pod stand-ins (the seeded coach's two pods and a new one), creates the
 * app from the manifest, launches
 * LaunchActivity as the launcher does, then runs the steps and prints each screen reached, with a
 * PNG under target/start/ where the native graphics runtime loads. Not part of the test suite (its
 * name doesn't end in Test).
 */
@RunWith(StartApp.Runner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /** Draws screens with the native graphics runtime where it exists (x86_64). */
    public static class Runner extends RobolectricTestRunner {
        static {
            String arch = System.getProperty("os.arch");
            if (System.getProperty("robolectric.graphicsMode") == null
                    && ("amd64".equals(arch) || "x86_64".equals(arch))) {
                System.setProperty("robolectric.graphicsMode", "NATIVE");
            }
        }

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }
    }

    @Test
    public void start() throws Exception {
        String stepsFile = System.getProperty("steps");
        List<String> steps = stepsFile == null ? new ArrayList<>()
                : Files.readAllLines(new File(stepsFile).toPath(), StandardCharsets.UTF_8);
        File shots = new File("target/start");
        boolean draw = "NATIVE".equals(System.getProperty("robolectric.graphicsMode"));
        try (AppHost host = AppHost.start()) {
            // The pods in range: the two that the seeded coach account owns, each holding a run, and a
            // new one to pair.
            long hourAgo = System.currentTimeMillis() / 1000 - 3600;
            PodStandIn.add("C4:7A:10:00:00:01", "0a1b2c3d4e5f6071").run(hourAgo, 1800);
            PodStandIn.add("C4:7A:10:00:00:02", "0a1b2c3d4e5f6072").run(hourAgo, 1800);
            PodStandIn.add("C4:7A:10:00:00:21", "0a1b2c3d4e5f6073");
            host.launchFromLauncher();
            int n = 0;
            show(host, "launch", draw, new File(shots, String.format("%02d-launch.png", n)));
            for (String line : steps) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                n++;
                String[] words = line.split("\\s+", 3);
                String arg = words.length > 1 ? line.substring(line.indexOf(words[1])) : "";
                switch (words[0]) {
                    case "tap":
                        host.tap(unquote(arg));
                        break;
                    case "longtap":
                        host.longTap(unquote(arg));
                        break;
                    case "type":
                        host.type(words[1], words.length > 2 ? unquote(words[2]) : "");
                        break;
                    case "menu":
                        host.menu(words[1]);
                        break;
                    case "shortcut":
                        host.shortcut(unquote(arg));
                        break;
                    case "navigate":
                        host.navigate();
                        break;
                    case "back":
                        host.back();
                        break;
                    case "wait":
                        host.pass(Long.parseLong(words[1]));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown step: " + line);
                }
                show(host, line, draw, new File(shots, String.format("%02d-%s.png", n, words[0])));
            }
        }
    }

    private static String unquote(String s) {
        s = s.trim();
        return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    private static void show(AppHost host, String step, boolean draw, File png) throws Exception {
        host.settle();
        System.out.println("== " + step);
        System.out.print(host.describe());
        if (draw) {
            System.out.println("  (" + host.screenshot(png).getPath() + ")");
        }
    }
}
