/*
 * Comparator used by FilesObserver to sort directory listings; it casts both arguments to File, so
 * any other type throws ClassCastException.
 */
package com.dorvetro.quick.presentation.main_activity;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by last modification time, newest first.
 */
class FileComparator implements Comparator {
    final FilesObserver filesObserver;

    FileComparator(FilesObserver filesObserver) {
        this.filesObserver = filesObserver;
    }

    @Override
    public int compare(Object f1, Object f2) {
        // Returning -1, 1 or 0 from comparisons avoids the overflow that a long difference cast to
        // int could cause; e.g. times of 2000 and 1000 give -1, so the newer file sorts first.
        if(((File)f1).lastModified() > ((File)f2).lastModified()) return -1;

        if(((File)f1).lastModified() < ((File)f2).lastModified()) return 1;

        return 0;
    }
}
