package com.cynovo.mina2;

import org.junit.Test;

import static org.junit.Assert.assertNotNull;

public class StartTest extends Harness {

    @Test
    public void signedOutStartShowsLogin() {
        MainActivity main = start();
        waitFor("the login screen", () -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN"));
    }
}
