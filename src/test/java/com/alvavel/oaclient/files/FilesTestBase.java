package com.alvavel.oaclient.files;

import android.widget.ListView;

import com.alvavel.oaclient.AppTestBase;

/** Helpers of the documents, net disk and schedule tests. */
abstract class FilesTestBase extends AppTestBase {

    /** The texts data row {@code i} shows, joined by "|". */
    static String row(ListView list, int i) {
        return shown(list).get(i);
    }
}
