/*
 * Decodes the whole file as UTF-8 in one read, and turns an IOException into an unchecked
 * IllegalArgumentException that keeps the path and the cause.
 */
package com.velvelin.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

// Reads a whole text file.
public class In {

    private final String path;

    public In(String path) {
        this.path = path;
    }

    public String readAll() {
        try {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not read " + path, e);
        }
    }
}
