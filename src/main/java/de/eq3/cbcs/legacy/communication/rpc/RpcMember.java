package de.eq3.cbcs.legacy.communication.rpc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The name under which a field is written to and read from a JSON-RPC message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RpcMember {

    /**
     * Runtime retention lets reflection read this name when mapping fields.
     */
    String value();
}
