package com.hp.mw.test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Runs a program's main in a new JVM, as its users start it, since the programs end in
 * System.exit and keep their options in static fields.
 */
public class ChildJvm {

    public final int exitCode;
    public final String out;
    public final String err;

    private ChildJvm(int exitCode, String out, String err) {
        this.exitCode = exitCode;
        this.out = out;
        this.err = err;
    }

    /** Runs mainClass in dir; an env entry with a null value is removed from the child's environment. */
    public static ChildJvm run(File dir, Map<String, String> env, String mainClass, String... args)
            throws IOException, InterruptedException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", classPath, mainClass));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir);
        for (Map.Entry<String, String> entry : env.entrySet()) {
            if (entry.getValue() == null) {
                builder.environment().remove(entry.getKey());
            } else {
                builder.environment().put(entry.getKey(), entry.getValue());
            }
        }
        File out = File.createTempFile("child", ".out");
        File err = File.createTempFile("child", ".err");
        try {
            int exitCode = builder.redirectOutput(out).redirectError(err).start().waitFor();
            return new ChildJvm(exitCode, read(out), read(err));
        } finally {
            out.delete();
            err.delete();
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    public static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
