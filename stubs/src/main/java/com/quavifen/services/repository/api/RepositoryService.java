package com.quavifen.services.repository.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Stand-in for the gateway's repository: each repository is a folder below a root folder on disk.
 */
public class RepositoryService {

    private final File root;

    public RepositoryService(File root) {
        this.root = root;
    }

    /**
     * The names under the path, sorted; none when the path is missing.
     */
    public String[] list(String repository, String path) {
        String[] names = new File(new File(root, repository), path).list();
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * Null when the path is missing.
     */
    public InputStream load(String repository, String path) {
        try {
            return new FileInputStream(new File(new File(root, repository), path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
