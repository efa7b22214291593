/*
 * Example host, a stand-in for the platform's part: it sets the account on the current request
 * context, creates the plug-in from its class name, calls its hook and prints the result.
 * Arguments: pluginClassName accountId [ver iteration dbKey sqlFileName]
 */
package example;

import kd.bos.context.RequestContext;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class HostExample {

    public static void main(String[] args) throws Exception {
        RequestContext.get().setAccountId(args[1]);
        IUpgradeService service = (IUpgradeService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        UpgradeResult result = service.beforeExecuteSqlWithResult(arg(args, 2), arg(args, 3), arg(args, 4), arg(args, 5));
        System.out.println("success: " + result.isSuccess());
        System.out.println("log: " + result.getLog());
    }

    private static String arg(String[] args, int index) {
        return index < args.length ? args[index] : null;
    }
}
