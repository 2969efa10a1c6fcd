/*
 * Orders FileInfo entries so that directories come before files, then alphabetically by name
 * without regard to case.
 */
package com.alvavel.bpa.commonutils.others;

import com.alvavel.oaclient.bean.FileInfo;

import java.util.Comparator;

/**
 * 文件排序: folders first, then by name ignoring case.
 */
public class FileComparator implements Comparator<FileInfo> {
    @Override
    public int compare(FileInfo f1, FileInfo f2) {
        if (f1.IsDirectory != f2.IsDirectory) {
            return f1.IsDirectory ? -1 : 1;
        }
        // A null name counts as empty, so it sorts first within its group.
        String n1 = f1.Name == null ? "" : f1.Name;
        String n2 = f2.Name == null ? "" : f2.Name;
        return n1.compareToIgnoreCase(n2);
    }
}
