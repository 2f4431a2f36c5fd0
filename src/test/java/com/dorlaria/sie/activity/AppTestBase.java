package com.dorlaria.sie.activity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import server.BackendServer;

/** The backend stand-in of a test class (started once for the class), and a new process for each test. */
public abstract class AppTestBase {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() {
        backend = AppRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void newProcess() throws Exception {
        AppRun.newProcess();
    }

    @After
    public void endProcess() throws Exception {
        AppRun.endProcess();
    }
}
