package com.dorberio.knowhow.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorberio.knowhow.sdk.model.Customer;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IdentifyTest {

    /** Identifies and answers "ok" or the failure's message. */
    private static String identify(Customer customer) throws Exception {
        // The future merges the success and failure callbacks into one answer that the test waits
        // on for ten seconds at most.
        CompletableFuture<String> answer = new CompletableFuture<>();
        Dorberio.identify(customer, v -> answer.complete("ok"), e -> answer.complete(e.getMessage()));
        return answer.get(10, TimeUnit.SECONDS);
    }

    private static Customer customer(String uid) {
        Customer customer = new Customer();
        customer.setUid(uid);
        customer.setName("Ann");
        customer.setEmail("ann@example.com");
        customer.setMobile("+100200300");
        customer.setCustomerAttrs(Collections.singletonMap("plan", "gold"));
        return customer;
    }

    @Test
    public void identifySendsTheCustomerAndCachesIt() throws Exception {
        Backend.init();
        Dorberio.enableDebugMode();
        Customer customer = customer("u-ann");
        assertEquals("ok", identify(customer));
        // getCustomer returns the very object passed in, not an equal copy.
        assertSame(customer, Dorberio.getCustomer());
        assertTrue(Backend.logs().stream().anyMatch(line -> line.contains("/identify,body=")
                && line.contains("customerUid=u-ann") && line.contains("customerAttrValues={plan=gold}")));

        // A customer without a uid fails through the error callback with this message.
        assertEquals("uid is blank", identify(new Customer()));
    }

    @Test
    public void theSameBodyWithinADayIsNotSentAgain() throws Exception {
        Backend.init();
        Customer customer = customer("u-bob");
        assertEquals("ok", identify(customer));
        // The identical body sent again at once is refused; renaming the customer changes the
        // body, so the third call goes through.
        assertTrue(identify(customer).startsWith("Identify request failed"));
        customer.setName("Bob");
        assertEquals("ok", identify(customer));
    }
}
