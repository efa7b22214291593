/*
 * Deletes rows of T_BAS_DEPLOYINFODETAIL whose FFILENAME is in a list kept for the current account
 * id. A static map, filled once at class load, links each account id to its script file names.
 * beforeExecuteSqlWithResult reads the id from the current RequestContext and skips when the map
 * has no entry for it; otherwise it runs one DELETE on the meta route. Every path returns a new
 * UpgradeResult with log text naming the path taken. Its success flag turns false only when
 * building or running the delete throws.
 */
package kd.bos.upgrade.plugin.upgradeservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 清理 T_BAS_DEPLOYINFODETAIL 表中指定脚本的补丁执行记录。
 * <p>
 * 在 beforeExecuteSqlWithResult 中，按当前数据中心删除其脚本列表对应的记录；
 * 不在目标列表中的数据中心直接跳过。
 * </p>
 */
public class CleanDeployInfoDetailService implements IUpgradeService {

    /**
     * One logger shared by all instances. It gets the outcome of each delete and the stack trace
     * of any exception caught while deleting.
     */
    private static final Log log = LogFactory.getLog(CleanDeployInfoDetailService.class);

    /**
     * 各数据中心对应需要清理部署记录的脚本文件名列表。
     */
    private static final Map<String, List<String>> DB_CENTER_SCRIPTS = new HashMap<>(16);

    static {

        // Keys are matched as exact strings against the account id from RequestContext, so an id
        // that differs in any character falls into the skip branch. A second put with the same key
        // would replace the earlier list, so each key appears once. The lists come from
        // Arrays.asList, so they are fixed-size and add fails on them at runtime.
        DB_CENTER_SCRIPTS.put("2248919384900781056", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105240.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105248.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105257.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105305.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));

        // This list has the first list's names but only one of its where_fields scripts. For this
        // account only that where_fields record is removed, giving fourteen names in all.
        DB_CENTER_SCRIPTS.put("2427005295554295808", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105305.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));

        // This list has no where_fields scripts; each of its thirteen names is also in the first
        // list.
        DB_CENTER_SCRIPTS.put("2393551006236502016", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));

        // This is the smallest list, with only the three tax_rules scripts. For this account the
        // log text reads "dbcenter: 2432854998917435392, cleaning 3 records. execute success."
        // when the delete returns true.
        DB_CENTER_SCRIPTS.put("2432854998917435392", Arrays.asList(
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql"
        ));

        // This list holds the same fourteen names as the second account's list.
        DB_CENTER_SCRIPTS.put("2429251288068785152", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105305.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));

        // This list has three of the four where_fields scripts (all but the first one listed for
        // the first account), sixteen names in total.
        DB_CENTER_SCRIPTS.put("2199480688628034560", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105248.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105257.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105305.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));

        // This list is identical in content to the previous one: sixteen names.
        DB_CENTER_SCRIPTS.put("2446520048085466112", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105248.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105257.sql",
                "kd_1.5.344_t_bastax_where_fields_20260325105305.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));

        // These are twenty-two names from a different script set, a mix of kd_ names and two
        // nocode_ names. All of them are removed by one statement, so the IN condition carries
        // twenty-two values.
        DB_CENTER_SCRIPTS.put("2305032768364491776", Arrays.asList(
                "kd_1.5.319_20250928201707235_bpm_constraint.sql",
                "kd_1.5.319_20250928201707235_bpm_table.sql",
                "kd_1.5.321_20251011190029720_bpm_table.sql",
                "kd_1.5.322_20251018193436208_bpm_table.sql",
                "kd_1.5.342_bec_constraint.sql",
                "kd_7.0.1_bos_user_disable_eventsubscription2.sql",
                "kd_8.0.1_bec_data_bos_org_dutyrelation.sql",
                "kd_8.0.1_bos_user_event.sql",
                "kd_8.0.1_bos_user_event_subscription.sql",
                "kd_8.0.1_bos_usergroup_user_event.sql",
                "kd_8.0.1_bos_usergroup_user_event_subscription.sql",
                "kd_8.0.2_bec_afteraddassign_event_update.sql",
                "kd_8.0.2_bec_afteraddbeforeassign_event_update.sql",
                "kd_8.0.2_bec_autopush_event.sql",
                "kd_8.0.2_bec_paramname_update.sql",
                "kd_8.0.2_bec_tasktransfer_event_update.sql",
                "kd_8.0.2_bec_taskwithdrawtransfer_event_update.sql",
                "kd_8.0.3_bec_evt_rule.sql",
                "kd_8.0.3_bec_evt_rule_new.sql",
                "kd_8.0.4_bec_evtsubscription.sql",
                "nocode_event_subscription_202310102125_1.sql",
                "nocode_event_subscription_202403142033_1.sql"

        ));

        // These ten names include some without the kd_ prefix. Matching uses the full FFILENAME
        // value, so a name must be written exactly as it is stored.
        DB_CENTER_SCRIPTS.put("2363880493893649408", Arrays.asList(
                "20260326_im_amc_alter.sql",
                "20260326_im_amc_arm_alter.sql",
                "kd_20250326_001_xk_im_scm_preinsdata.sql",
                "kd_20250326_002_xk_im_scm_preinsdata.sql",
                "kd_20260326_001_xk_im_scm_dbschema.sql",
                "kd_20260326_im_amc_invquery_conf.sql",
                "kd_20260326_im_arm_validatorcfg.sql",
                "kd_20260326_im_preinsert_receipt_summary.sql",
                "kd_20260416_qmc_sbs_snbillconfig.sql",
                "kd_20260416_qmc_validatorcfg.sql"
        ));

        // This list holds the same thirteen names as the third account's list.
        DB_CENTER_SCRIPTS.put("2240744270581481472", Arrays.asList(
                "kd_1.5.344_t_bastax_bill_interface_20260323162143.sql",
                "kd_1.5.344_t_bastax_billtax_address_20260324092058.sql",
                "kd_1.5.344_t_bastax_billtax_configs_20260324092455.sql",
                "kd_1.5.344_t_bastax_billtax_element_20260323164049.sql",
                "kd_1.5.344_t_bastax_billtax_party_20260323164021.sql",
                "kd_1.5.344_t_bastax_cal_formula_20260324104247.sql",
                "kd_1.5.344_t_bastax_formula_range_20260324105549.sql",
                "kd_1.5.344_t_bastax_tax_rules_20260324111111.sql",
                "kd_1.5.344_t_bastax_tax_rules_entry_20260324111322.sql",
                "kd_1.5.344_t_bastax_tax_rules_result_20260324111352.sql",
                "kd_1.5.344_t_bastax_taxcode_20260324101526.sql",
                "kd_1.5.344_t_bastax_taxcode_details_20260324101855.sql",
                "kd_1.5.344_t_bd_taxaptitudes_20260324102748.sql"
        ));
    }

    /**
     * Only the current account id decides the lookup and the SQL. Each call for a listed account
     * therefore runs the same delete again; once the rows are gone, the statement simply matches
     * nothing.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as a success, so both skip branches report success without touching
        // the database.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        // The id comes from the request context of the current thread. A null id takes the skip
        // branch before any map lookup.
        String accountId = RequestContext.get().getAccountId();
        if (accountId == null || !DB_CENTER_SCRIPTS.containsKey(accountId)) {
            // The message is built by string concatenation, so a null id appears as the text
            // "null".
            result.setLog("skip: dbcenter " + accountId + " not in target list.");
            return result;
        }

        // The key is known to be present here, since containsKey passed just above.
        List<String> scripts = DB_CENTER_SCRIPTS.get(accountId);
        // This guard keeps the delete from being built without any file names to match.
        if (scripts == null || scripts.isEmpty()) {
            result.setLog("skip: no scripts for dbcenter " + accountId);
            return result;
        }

        StringBuilder logMsg = new StringBuilder();
        // The count is the size of the configured list, not the number of rows the delete removes.
        // For the three-script account the text so far is "dbcenter: 2432854998917435392, cleaning
        // 3 records. ".
        logMsg.append("dbcenter: ").append(accountId).append(", cleaning ").append(scripts.size()).append(" records. ");

        // Any exception from building or running the statement is caught below, so the hook always
        // returns a result instead of propagating the error.
        try {
            // 使用 SqlBuilder 进行 in 操作
            SqlBuilder sb = new SqlBuilder();
            // No other column filters the delete. Every row whose file name matches is removed,
            // whatever its other values.
            sb.append("DELETE FROM T_BAS_DEPLOYINFODETAIL WHERE ");
            // The names are passed as an Object array, one IN value per script, in list order.
            sb.appendIn("FFILENAME", scripts.toArray(new Object[0]));
            // DBRoute.meta picks the database the statement runs against. The returned boolean
            // feeds only the log text and the info line.
            boolean success = DB.execute(DBRoute.meta, sb);
            // Only the text reflects this boolean; the success flag is changed solely in the catch
            // block.
            logMsg.append("execute ").append(success ? "success" : "failed").append(".");
            // The account id and the boolean go to the shared logger for each call that reaches
            // this point.
            log.info("CleanDeployInfoDetailService: dbcenter={}, execute result={}", accountId, success);
        } catch (Exception e) {
            // This marks the result as failed, so the caller can tell an exception happened here
            // from a skip or a completed delete.
            result.setSuccess(false);
            // getMessage may return null, and StringBuilder then appends the text "null".
            logMsg.append("error: ").append(e.getMessage());
            // The full exception goes to the logger, while the result keeps only its message.
            log.error("CleanDeployInfoDetailService: failed for dbcenter " + accountId, e);
        }

        // Both the normal and the exception paths reach this line. The skip branches have already
        // returned with their own text, so this is the only log set on these paths.
        result.setLog(logMsg.toString());
        return result;
    }
}
