package com.dalrabex;

import com.dalrabex.interaction.ClientStarter;

import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * The web application as ClientStarter runs it, on a random port, with its databases in the
 * temporary folder of TestSupport. Subclasses share one context.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ClientStarter.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class ClientTestBase {
    static {
        // The call loads TestSupport and runs its static block before Spring starts. The folders
        // and system properties then exist when the context reads them.
        TestSupport.init();
    }
}
