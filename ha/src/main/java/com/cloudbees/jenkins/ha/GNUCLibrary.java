package com.cloudbees.jenkins.ha;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.StringArray;

/**
 * The C library calls that restart the JVM in place.
 */
public interface GNUCLibrary extends Library {
    int getdtablesize();

    int fcntl(int fd, int command);

    int fcntl(int fd, int command, int flags);

    int execv(String path, StringArray args);

    String strerror(int errno);

    GNUCLibrary LIBC = Native.load("c", GNUCLibrary.class);
}
