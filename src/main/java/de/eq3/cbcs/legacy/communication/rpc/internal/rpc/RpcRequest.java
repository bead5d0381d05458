package de.eq3.cbcs.legacy.communication.rpc.internal.rpc;

import de.eq3.cbcs.legacy.communication.rpc.RpcMember;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * This is a value object representing a JSON-RPC request. It consists of the name of the method to be invoked,
 * the list of parameters of the called method and an identifier which is added to the request in
 * order to enable to match the response and its request. For actual use certain methods exists:
 * <ul>
 *     <li><code>getMethodName()</code> : O(1), reads the name of the called method</li>
 *     <li><code>getArgs()</code> : O(1), reads the parameters of the called method</li>
 *     <li><code>getIdentifier()</code> : O(1), reads the identifier of the request. If none is given, the current
 *     time in milliseconds is used. The value is returned as <code>Object</code>.</li>
 * </ul>
 * Instances should be considered immutable.
 */
public final class RpcRequest {
    /**
     * Only these two fields carry RpcMember names, and the args field is exposed under the name
     * "params" rather than its field name.
     */
    @RpcMember("methodName") private final String methodName;
    @RpcMember("params") private final Object[] args;
    
    private final Method method;
    private final Object identifier;
    
    public RpcRequest(final Method method, final String methodName, final Object... args) {

        // When no identifier is given, the creation time in milliseconds is used, boxed as a Long.
        this(System.currentTimeMillis(), method, methodName, args);
    }
    
    public RpcRequest(final Method method, final String methodName) {

        this(System.currentTimeMillis(), method, methodName);
    }
    
    public RpcRequest(final Object identifier, final Method method, final String methodName) {

        this.identifier = identifier;
        this.method = method;
        this.methodName = methodName;
        // This constructor always stores an empty array, never null, so getArgs returns a
        // zero-length array here.
        this.args = new Object[] {};
    }
    
    public RpcRequest(final Object identifier, final Method method, final String methodName, final Object... args) {

        this.identifier = identifier;
        this.method = method;
        this.methodName = methodName;
        // The varargs array is stored as given and getArgs hands out that same array; an explicit
        // null stays null.
        this.args = args;
    }
    
    public Method getMethod() {
        
        return method;
    }
    
    public String getMethodName() {
        
        return methodName;
    }
    
    public Object[] getArgs() {
        
        return args;
    }
    
    public Object getIdentifier() {
        
        return identifier;
    }
    
    @Override
    public String toString() {
        
        return "RpcRequest{" +
                "methodName='" + methodName + '\'' +
                ", args=" + (args == null ? null : Arrays.asList(args)) +
                ", identifier=" + identifier +
                '}';
    }
}
