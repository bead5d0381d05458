/*
 * Checks how RpcRequest sets its identifier and arguments and how it prints itself.
 */
package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RpcRequestTest {

    @Test
    void withoutIdentifierTheCurrentTimeIsTheIdentifier() {
        // The two clock readings enclose the construction, so an identifier taken from the current
        // time in milliseconds must fall between them.
        final long before = System.currentTimeMillis();
        final RpcRequest request = new RpcRequest(null, "setValue", "ABC", 1);
        // Without an identifier, the identifier is expected to be a Long.
        final long identifier = (Long) request.getIdentifier();

        assertTrue(identifier >= before && identifier <= System.currentTimeMillis());
        assertArrayEquals(new Object[] {"ABC", 1}, request.getArgs());
        // A request without arguments is expected to give an empty array, not null.
        assertArrayEquals(new Object[] {}, new RpcRequest(null, "init").getArgs());
    }

    @Test
    void toStringShowsNameArgumentsAndIdentifier() {
        assertEquals("RpcRequest{methodName='getValue', args=[ABC, 1], identifier=7}",
                new RpcRequest(7, null, "getValue", "ABC", 1).toString());
    }
}
