/*
 * Stand-in for the platform's request context: one per thread, holding the current account id,
 * which the host sets before it calls a plug-in.
 */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String accountId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
