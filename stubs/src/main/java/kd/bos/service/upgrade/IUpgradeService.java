/*
 * Stand-in for the platform's upgrade service interface: only the hook the plug-in overrides.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
