// Stand-in for the contractor's shared library class com.mutualmobile.androidshared.tests.TestAdapter
// (not served by any registry): holds the test mode the analytics classes read; a test sets it.
package com.mutualmobile.androidshared.tests;

public class TestAdapter {

    public enum TestModes {
        NONE, SILENT
    }

    public static TestModes testMode = TestModes.NONE;
}
