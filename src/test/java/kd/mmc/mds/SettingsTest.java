/*
 * Runs the setting and base-data operation plug-ins on JSON data sets, then checks the errors each
 * bill gets and the fields stored afterwards. Each data constant is one whole JSON object. Several
 * of them are built by small helpers, and several share MATS, which ends with a comma and so must
 * be followed by another list. A test passes the data, plug-in class, entity key, operation and,
 * optionally, bill ids to TestHost.op. It then reads errors by id or in the map's order through
 * OpResult, or reads stored records through TestHost.stored.
 */
package kd.mmc.mds;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataFile;
import kd.bos.host.HostRunner.OpResult;
import kd.mmc.mds.opplugin.DeliveryQuerySetRunOp;
import kd.mmc.mds.opplugin.DeliveryQuerySetSubmitOp;
import kd.mmc.mds.opplugin.DpsArrangeSetOp;
import kd.mmc.mds.opplugin.GeneralSetOP;
import kd.mmc.mds.opplugin.MaterialBackUpOp;
import kd.mmc.mds.opplugin.ProductFamilySaveOp;
import kd.mmc.mds.opplugin.PurQuotaAllocateListSaveOp;
import kd.mmc.mds.opplugin.PurQuotaAllocateListSubmitOp;
import kd.mmc.mds.opplugin.ResourceRegisterSubmitOp;
import kd.mmc.mds.opplugin.SafetyStockSaveOp;
import kd.mmc.mds.opplugin.SafetyStockSubmitEnableOp;
import kd.mmc.mds.opplugin.SetOffBeginPlugin;
import kd.mmc.mds.opplugin.StockRangeDefEditOp;
import kd.mmc.mds.opplugin.TransformSubmitOp;
import kd.mmc.mds.opplugin.orderpool.OrderPoolRresourceCheckOp;
import kd.mmc.mds.opplugin.orderpool.OrderPoolSaveOp;

/** Settings and base data (jobs 27-40): the setting plug-ins, their validators and the common rules they call. */
class SettingsTest {

    /**
     * Bill D1 carries these three radio values and no stock, work order or delivery rows, yet
     * submits without error. D2 lacks them and gets all three missing-section messages.
     */
    private static final String SKIP = "'stockradiogroup':'4','workorderradiogroup':'7','deliveryradiogroup':'1'";
    /**
     * Warehouse 21 lists location 31 and warehouse 22 lists none. D1 is the stored default. D3 has
     * five stock rows: row 1 lacks org and warehouse; rows 2, 3 and 5 name a location that their
     * warehouse does not list; row 4 is sound. The last two bills are new (id 0) and both ask to
     * be default.
     */
    private static final String DPS = "{'bd_warehouse':[{'id':21,'entryentity':[{'location':'@bd_location:31'}]},"
        + "{'id':22}],'mds_dpsarrangeset':[{'id':1,'number':'D1','isfault':'1','enable':'1','status':'C'," + SKIP
        + "},{'id':2,'number':'D2','status':'A'},{'id':3,'number':'D3','stockradiogroup':'1','workorderradiogroup':'1',"
        + "'deliveryradiogroup':'2','deliveryentity':[{'billtype':'B'}],"
        + "'stockentity':[{'stockindex':'@bd_location:31'},"
        + "{'stockorg':'@bos_org:100','stocknumber':'@bd_warehouse:21','stockindex':'@bd_location:32'},"
        + "{'stockorg':'@bos_org:100','stocknumber':'@bd_warehouse:22','stockindex':'@bd_location:31'},"
        + "{'stockorg':'@bos_org:100','stocknumber':'@bd_warehouse:21','stockindex':'@bd_location:31'},"
        + "{'stockorg':'@bos_org:100','stocknumber':'@bd_warehouse:21','stockindex':'@bd_location:33'}],"
        + "'workorderentity':[{'orderuseorg':'@bos_org:100'},{'transactproduct':'@bd_biztype:8'},"
        + "{'orderuseorg':'@bos_org:100','transactproduct':'@bd_biztype:8'}]},"
        + "{'id':0,'number':'N1','isfault':true," + SKIP + "},{'id':0,'number':'N2','isfault':true," + SKIP + "}]}";
    /**
     * Bill 1 has one sound row in use. Bill 2 has no row in use. Bill 3's row in use lacks a
     * resource, and bill 4's row in use lacks a delivery type.
     */
    private static final String DQ = "{'mds_deliveryqueryset':[{'id':1,'resourceentry':[{'use':false},"
        + "{'use':true,'resource':'pom_mftorder','deliverytype':'A'}]},"
        + "{'id':2,'resourceentry':[{'use':false,'resource':'pom_mftorder','deliverytype':'A'}]},"
        + "{'id':3,'resourceentry':[{'use':false},{'use':true,'deliverytype':'A'}]},"
        + "{'id':4,'resourceentry':[{'use':true,'resource':'pom_mftorder'}]}]}";
    /**
     * M3 has status 'A', and ids 16 and 17 carry only a name. Orgs 100 and 101 supply the names
     * used in the org messages.
     */
    private static final String MATS = "'bd_material':[{'id':11,'number':'M1','name':'Bolt','status':'C','enable':'1'},"
        + "{'id':12,'number':'M2','name':'Nut','status':'C','enable':'1'},"
        + "{'id':13,'number':'M3','name':'Gear','status':'A','enable':'1'},"
        + "{'id':14,'number':'M4','name':'Cog','status':'C','enable':'1'},"
        + "{'id':15,'number':'M5','name':'Pin','status':'C','enable':'1'},"
        + "{'id':16,'name':'Nail'},{'id':17,'name':'Rod'}],"
        + "'bos_org':[{'id':100,'name':'Org A'},{'id':101,'name':'Org B'}],";
    /**
     * Materials 11, 12, 14 and 15 have material plan records and 13 has none. Family 4 is given
     * the edit name 'Old', which family 3 already uses as its name.
     */
    private static final String FAMILY = "{" + MATS + "'mpdm_materialplan':[{'id':81,'masterid':11},"
        + "{'id':82,'masterid':12},{'id':84,'masterid':14},{'id':85,'masterid':15}],'mds_productfamily':["
        + fam(1, "PBOM", 11, 11) + ",'pbomnameedit':'PB1'}," + fam(2, "MBOM", 12, 11) + "},"
        + fam(3, "MBOM", 14, 14) + ",'pbomname':'Old','pbomnameedit':'Old'},"
        + fam(4, "PBOM", 13, 0) + ",'pbomnameedit':'Old'},"
        + fam(5, "PBOM", 15, 13) + "}," + fam(6, "MBOM", 15, 14) + "}," + fam(7, "", 13, 0) + "},"
        + fam(8, "", 12, 11) + ",'pbomnameedit':'Y','pbomname':'Z'}]}";
    /**
     * Rows are "org:ratio" pairs. Quota 2 starts on quota 1's end date, and quota 4 starts on
     * quota 3's end date. Quota 5's ratios sum to 99.99. Quotas 6 and 8 repeat an org, and quota 7
     * has no material. Only quota 1 has status 'C'.
     */
    private static final String QUOTA = "{" + MATS + "'mds_quotadata':["
        + quota(1, "C", 11, "2024-01-01", "2024-03-31", "100:100.0") + ","
        + quota(2, "A", 11, "2024-03-31", "2024-06-30", "100:100.0") + ","
        + quota(3, "A", 12, "2024-01-01", "2024-06-30", "100:60.0,101:40.0") + ","
        + quota(4, "A", 12, "2024-06-30", "2024-12-31", "100:100.0") + ","
        + quota(5, "A", 11, "2025-01-01", "2025-12-31", "100:50.0,101:49.99") + ","
        + quota(6, "A", 11, "2026-01-01", "2026-12-31", "100:50.0,100:50.0") + ","
        + quota(7, "A", 0, "2027-01-01", "2027-12-31", "100:100.0") + ","
        + quota(8, "A", 12, "2028-01-01", "2028-12-31", "101:50.0,101:50.0") + "]}";
    /**
     * Every stock uses control strategy '5', the default set for mds_safetystock. For M1, scope 41
     * is in use, 42 is listed but not in use, and 43 belongs to org 100 with type 'A'. Stock 55
     * starts on stored stock 54's end date, and stock 57 starts before 56 ends.
     */
    private static final String SAFETY = "{" + MATS + "'bos_ctrlstrategy':[{'id':1,'entity':'mds_safetystock',"
        + "'defaultctrlstrategy':'5'}],'msplan_planscope':[{'id':41},{'id':42},{'id':43,'createorg':'@bos_org:100',"
        + "'enable':'1','status':'C','type':'A'}],'msplan_matplanscop':[{'id':61,'material':'@bd_material:11',"
        + "'createorg':'@bos_org:100','enable':'1','status':'C',"
        + "'entrymatplanscop':[{'planscope':'@msplan_planscope:41','start_useing':'1'},"
        + "{'planscope':'@msplan_planscope:42','start_useing':'0'}]}],'mds_safetystock':["
        + ss(51, "A", 11, "C", "2024-01-01", "2024-12-31", 0) + ","
        + ss(52, "A", 11, "A", "2025-01-01", "2025-12-31", 0) + ","
        + ss(53, "B", 11, "A", "2025-01-01", "2025-12-31", 0) + ","
        + ss(54, "B", 12, "C", "2024-01-01", "2024-06-30", 0) + ","
        + ss(55, "B", 12, "A", "2024-06-30", "2024-12-31", 0) + ","
        + ss(56, "B", 12, "A", "2025-01-01", "2025-06-30", 0) + ","
        + ss(57, "B", 12, "A", "2025-06-01", "2025-12-31", 0) + ","
        + ss(58, "A", 11, "A", "2025-01-01", "2025-12-31", 41) + ","
        + ss(59, "A", 11, "A", "2025-01-01", "2025-12-31", 42) + ","
        + ss(60, "A", 11, "A", "2025-01-01", "2025-12-31", 43) + "]}";
    /**
     * Rows 1 and 2 of S2 list customers 3,1 and 1,3. Row 3 repeats row 2 but is not in use. Row 4
     * has nothing but isuse, and row 5 has only a check type. S3 repeats one empty-customer row
     * twice. S4's rows differ and have no isuse.
     */
    private static final String RANGE = "{'mds_stockrangedef':[{'id':1,'number':'S1','entryentity':["
        + row(true, "") + "]},"
        + "{'id':2,'number':'S2','entryentity':[" + row(true, "3,1") + "," + row(true, "1,3") + "," + row(false, "1,3")
        + ",{'isuse':true},{'isuse':true,'checktype':[{'fbasedataid':'@mds_checktype:7'}]}]},"
        + "{'id':3,'number':'S3','entryentity':[" + row(true, "") + "," + row(true, "") + "]},"
        + "{'id':4,'number':'S4','entryentity':[{'customer':[{'fbasedataid':'@bd_customer:1'}],"
        + "'checktype':[{'fbasedataid':'@mds_checktype:2'}]},{'customer':[{'fbasedataid':'@bd_customer:12'}]}]}]}";
    /**
     * The chains are M1→M2 (audited), M2→M3, M3→M1, M4→M5, M5→16, and 16→17, which is audited but
     * disabled.
     */
    private static final String TRANSFORM = "{" + MATS + "'mds_transform':[" + tf(1, 11, 12, "C", 1) + ","
        + tf(2, 12, 13, "A", 1) + "," + tf(3, 13, 11, "A", 1) + "," + tf(4, 14, 15, "A", 1) + ","
        + tf(5, 15, 16, "A", 1) + ","
        + tf(6, 16, 17, "C", 0) + "]}";
    /**
     * M2 has status 'A', and M3 has no material plan. Pool 3 has no org and pool 5 no material.
     * Result 90 already exists for pool 2.
     */
    private static final String POOL = "{'bd_material':[{'id':11,'number':'M1','status':'C','enable':'1'},"
        + "{'id':12,'number':'M2','status':'A','enable':'1'},{'id':13,'number':'M3','status':'C','enable':'1'}],"
        + "'mpdm_materialplan':[{'id':81,'masterid':11},{'id':82,'masterid':12}],'mds_orderpool':["
        + "{'id':1,'salbillno':'SO1','material':'@bd_material:12','proorg':'@bos_org:100'},"
        + "{'id':2,'material':'@bd_material:11','proorg':'@bos_org:100'},{'id':3,'material':'@bd_material:11'},"
        + "{'id':4,'material':'@bd_material:13','proorg':'@bos_org:100'},{'id':5,'proorg':'@bos_org:100'}],"
        + "'mds_orderpoolres':[{'id':90,'orderpoolid':2}]}";
    private static final String NO_SOURCE = "数据源均未启用，请至少启用一项数据源。";
    private static final String NO_SCOPE = "请选择“创建组织”下已启用的“计划范围”。";
    private static final String FIXED = "物料已存在安全库存设置，请检查。";
    private static final String OVERLAP = "物料设置的安全库存有效时间段重叠，请检查。";
    private static final String CHAIN = "物料%s存在连续转换，若要继续维护，请先修改或禁用原数据。";
    /**
     * Both quota templates end in a newline, which the tests match exactly. The %s slots take the
     * material name, then dates or an org name.
     */
    private static final String QUOTA_DATES = "物料\"%s\"在生效日期%s和失效日期%s之间，已经定义了配额。\n";
    private static final String QUOTA_ORG = "物料\"%s\"在分录中供应组织\"%s\"设置重复。\n";

    /**
     * Leaves the object open so the caller can add more fields and must close the brace. A pbom of
     * 0 leaves materielpbom out.
     */
    private static String fam(int id, String bomtype, int item, int pbom) {
        return "{'id':" + id + ",'bomtype':'" + bomtype + "','materielitem':'@bd_material:" + item + "'"
            + (pbom > 0 ? ",'materielpbom':'@bd_material:" + pbom + "'" : "");
    }

    /**
     * Each "org:ratio" pair becomes one entry row with the ratio written as a bare JSON number, so
     * "100:60.0,101:40.0" gives two rows. A mat of 0 leaves the material out.
     */
    private static String quota(int id, String status, int mat, String from, String to, String rows) {
        StringBuilder entries = new StringBuilder();
        for (String r : rows.split(",")) {
            String[] orgRatio = r.split(":");
            entries.append(entries.length() > 0 ? "," : "").append("{'allocateorg':'@bos_org:").append(orgRatio[0])
                .append("','quotamod':").append(orgRatio[1]).append('}');
        }
        return "{'id':" + id + ",'status':'" + status + "','enable':'1','createorg':'@bos_org:100',"
            + (mat > 0 ? "'material':'@bd_material:" + mat + "'," : "")
            + "'effectdate':'" + from + "','losedate':'" + to
            + "','entryentity':[" + entries + "]}";
    }

    /**
     * A scope of 0 leaves planscope out. The control strategy is fixed at '5'; tests that need
     * another value edit the text afterwards.
     */
    private static String ss(int id, String type, int mat, String status, String from, String to, int scope) {
        return "{'id':" + id + ",'ctrlstrategy':'5','saftytype':'" + type + "','material':'@bd_material:" + mat
            + "','status':'" + status + "','enable':'1','createorg':'@bos_org:100','effecttime':'" + from
            + "','loseeffecttime':'" + to + "'" + (scope > 0 ? ",'planscope':'@msplan_planscope:" + scope + "'" : "")
            + "}";
    }

    /**
     * An empty customers string maps to no ids, because splitting "" would give one empty id.
     */
    private static String row(boolean isuse, String customers) {
        StringBuilder list = new StringBuilder();
        for (String c : customers.isEmpty() ? new String[0] : customers.split(",")) {
            list.append(list.length() > 0 ? "," : "").append("{'fbasedataid':'@bd_customer:").append(c).append("'}");
        }
        return "{'isuse':" + isuse + ",'mrtype':'@mds_mrtype:5','customer':[" + list + "]}";
    }

    private static String tf(int id, int before, int after, String status, int enable) {
        return "{'id':" + id + ",'materielbefore':'@bd_material:" + before + "','materielafter':'@bd_material:" + after
            + "','status':'" + status + "','enable':'" + enable + "'}";
    }

    private static String field(String entity, long id, String key) {
        return TestHost.stored(entity, id).getString(key);
    }

    private static String fmt(String template, Object... args) {
        return String.format(template, args);
    }

    @Test
    void dpsArrangeSubmitStoresSoundBillAndRefusesMissingSettings() {
        // Only bills 1 and 2 are run. Submitting moves the sound bill 1 from 'C' to 'B'.
        OpResult r = TestHost.op(DPS, DpsArrangeSetOp.class, "mds_dpsarrangeset", "submit", 1L, 2L);
        assertEquals(emptyList(), r.errorsOf(1));
        assertEquals("B", field("mds_dpsarrangeset", 1, "status"));
        assertEquals(asList("请填写“库存设置”中的库存相关信息。", "请填写“工单设置”中的生产事务相关信息。",
            "请选择“发货设置”中的“源单据类型”。"), r.errorsOf(2));
    }

    // Every new default is refused on submit, not only the first; a plain save does not check.
    @Test
    void dpsArrangeRefusesEachNewDefaultBesideStoredOne() {
        // Both new bills are refused against stored default D1, in the map's order, so each
        // default in the batch is checked against the stored one, not against each other.
        OpResult r = TestHost.op(DPS, DpsArrangeSetOp.class, "mds_dpsarrangeset", "submit", 0L);
        String refused = "DPS计算表设置\"D1\"已设置为默认，操作失败。";
        assertEquals(asList(asList(refused), asList(refused)), new ArrayList<>(r.errors.values()));
        // Under save both bills come back, since save does not check defaults.
        r = TestHost.op(DPS, DpsArrangeSetOp.class, "mds_dpsarrangeset", "save", 0L);
        assertEquals(2, r.bills.length);
    }

    @Test
    void dpsArrangeReportsEachIncompleteStockAndWorkOrderRow() {
        // Stock row 1 gives the org and warehouse messages, and rows 2, 3 and 5 give the location
        // message. Work order rows 1 and 2 each lack one field; row 3 is complete.
        OpResult r = TestHost.op(DPS, DpsArrangeSetOp.class, "mds_dpsarrangeset", "submit", 3L);
        String location = "请填写“仓库编码”中的“仓位”。";
        assertEquals(asList("请填写“库存设置”中的“库存组织”。", "请填写“库存设置”中的“仓库编码”。", location, location, location,
            "请填写“工单设置”中的“生产事务类型”。", "请填写“工单设置”中的“使用组织”。"), r.errorsOf(3));
    }

    @Test
    void deliveryQuerySubmitNeedsARowInUse() {
        OpResult r = TestHost.op(DQ, DeliveryQuerySetSubmitOp.class, "mds_deliveryqueryset", "submit", 1L, 2L);
        assertEquals(emptyList(), r.errorsOf(1));
        assertEquals("B", field("mds_deliveryqueryset", 1, "status"));
        assertEquals(asList(NO_SOURCE), r.errorsOf(2));
    }

    @Test
    void deliveryQueryRunNeedsResourceAndDeliveryTypeOnRowsInUse() {
        // With no ids passed, all four bills are run.
        OpResult r = TestHost.op(DQ, DeliveryQuerySetRunOp.class, "mds_deliveryqueryset", "run");
        assertEquals(emptyList(), r.errorsOf(1));
        assertEquals(asList(NO_SOURCE), r.errorsOf(2));
        assertEquals(asList("数据源第2行已启用，请填写数据源。"), r.errorsOf(3));
        assertEquals(asList("数据源第1行已启用，请填写发货类型。"), r.errorsOf(4));
    }

    @Test
    void generalSetNeedsSelectAllOrAGroupOnSaveOnly() {
        String data = "{'mds_generalset':[{'id':1,'isall':true},{'id':2,'isall':false,"
            + "'materialgroup':[{'fbasedataid':'@bd_materialgroup:5'}]},{'id':3,'isall':false}]}";
        OpResult r = TestHost.op(data, GeneralSetOP.class, "mds_generalset", "save");
        assertEquals(emptyList(), r.errorsOf(1));
        assertEquals(emptyList(), r.errorsOf(2));
        assertEquals(asList("物料分类全选和分录行至少维护一项。"), r.errorsOf(3));
        // Bill 3, refused under save, passes under audit, so the check runs on save only.
        assertEquals(emptyList(), TestHost.op(data, GeneralSetOP.class, "mds_generalset", "audit", 3L).errorsOf(3));
    }

    /**
     * Types T01 and T02 are audited; T03 has status 'A'.
     */
    private static final String BACKUP = "{'conm_type':["
        + "{'id':21,'number':'T01','name':'Type1','status':'C','enable':'1'},"
        + "{'id':22,'number':'T02','name':'Type2','status':'C','enable':'1'},"
        + "{'id':23,'number':'T03','name':'Type3','status':'A','enable':'1'}],'mds_materialbackup':["
        + "{'id':1,'conmtypenumber':'T02,T01'},{'id':2,'conmtypenumber':'T01,T03'},{'id':3,'conmtypenumber':'T09'},"
        + "{'id':4,'conmtypenumber':'T09,T01','conmtypeid':'99'}]}";

    @Test
    void materialBackUpSaveFillsContractTypes() {
        // The numbers come back sorted as T01,T02, with names and ids filled in the same order.
        OpResult r = TestHost.op(BACKUP, MaterialBackUpOp.class, "mds_materialbackup", "save", 1L);
        assertEquals(emptyList(), r.errorsOf(1));
        DynamicObject bill = TestHost.stored("mds_materialbackup", 1);
        assertEquals(asList("T01,T02", "Type1,Type2", "21,22"), asList(bill.getString("conmtypenumber"),
            bill.getString("conmtypename"), bill.getString("conmtypeid")));
    }

    @Test
    void materialBackUpNamesMissingContractTypesUnlessIdsAreSet() {
        // The unaudited T03 is reported the same way as the unknown T09. Bill 4 already has
        // conmtypeid set, so it is not checked and its id is kept.
        OpResult r = TestHost.op(BACKUP, MaterialBackUpOp.class, "mds_materialbackup", "save", 2L, 3L, 4L);
        assertEquals(asList("合同类型[T03]：在系统当中不存在。"), r.errorsOf(2));
        assertEquals(asList("合同类型[T09]：在系统当中不存在。"), r.errorsOf(3));
        assertEquals(emptyList(), r.errorsOf(4));
        assertEquals("99", field("mds_materialbackup", 4, "conmtypeid"));
    }

    @Test
    void productFamilySaveWritesEditedPlanBomName() {
        OpResult r = TestHost.op(FAMILY, ProductFamilySaveOp.class, "mds_productfamily", "save", 1L);
        assertEquals(emptyList(), r.errorsOf(1));
        assertEquals("PB1", field("mds_productfamily", 1, "pbomname"));
    }

    @Test
    void productFamilyChecksBomRelationsAndNames() {
        // With no ids all eight families run. Each list shows the order of the checks for one
        // bill.
        OpResult r = TestHost.op(FAMILY, ProductFamilySaveOp.class, "mds_productfamily", "save");
        String audited = "物料编码'%s'非审核且可用。";
        String noMbom = "物料编码'%s'未维护计划BOM编码，请先维护。";
        String isPbom = "物料编码'%s'类型为计划BOM，不能作为制造BOM。";
        assertEquals(asList("当BOM类型为制造BOM时，物料编码与计划BOM物料编码不能相同。", fmt(noMbom, "M4"), fmt(isPbom, "M4")),
            r.errorsOf(3));
        assertEquals(asList("请填写计划BOM。", "计划BOM名称'Old'不唯一。", fmt(audited, "M3"), "物料编码'M3'无物料计划信息，请先维护。"),
            r.errorsOf(4));
        assertEquals(asList("当BOM类型为计划BOM时，物料编码与计划BOM物料编码必须相同。", fmt(audited, "M3")), r.errorsOf(5));
        assertEquals(asList("物料编码'M4'类型为制造BOM，不能作为计划BOM。", fmt(noMbom, "M4")), r.errorsOf(6));
        assertEquals(asList(fmt(audited, "M3"), "物料编码'M3'该计划BOM已被引用，不能修改。"), r.errorsOf(7));
        assertEquals(emptyList(), r.errorsOf(2));
        // Family 2 is a manufacturing BOM, so its plan BOM name is taken from material 11's name.
        assertEquals("Bolt", field("mds_productfamily", 2, "pbomname"));
        assertEquals(emptyList(), r.errorsOf(8));
        // Family 8 has no BOM type, so the stored name, edit name and plan BOM material are all
        // cleared.
        DynamicObject cleared = TestHost.stored("mds_productfamily", 8);
        assertEquals(asList(null, null, null), asList(cleared.get("pbomname"), cleared.get("pbomnameedit"),
            cleared.get("materielpbom")));
    }

    @Test
    void purQuotaSaveCopiesMaterialNumberAndName() {
        OpResult r = TestHost.op(QUOTA, PurQuotaAllocateListSaveOp.class, "mds_quotadata", "save", 3L);
        assertEquals(emptyList(), r.errorsOf(3));
        assertEquals(asList("M2", "Nut"), asList(field("mds_quotadata", 3, "number"),
            field("mds_quotadata", 3, "materialname")));
    }

    @Test
    void purQuotaSubmitRefusesDatesOverlappingStoredQuota() {
        // Quota 2 starts on audited quota 1's end date, so shared end days count as overlap. Quota
        // 3 passes and moves to 'B'.
        OpResult r = TestHost.op(QUOTA, PurQuotaAllocateListSubmitOp.class, "mds_quotadata", "submit", 2L, 3L);
        assertEquals(asList(fmt(QUOTA_DATES, "Bolt", "2024-03-31", "2024-06-30")), r.errorsOf(2));
        assertEquals(emptyList(), r.errorsOf(3));
        assertEquals("B", field("mds_quotadata", 3, "status"));
        // The replace hits only quota 1, the one with status 'C'. Moving it to org 101 ends the
        // clash, so overlap is checked within one create org.
        r = TestHost.op(QUOTA.replace("'C','enable':'1','createorg':'@bos_org:100'", "'C','enable':'1','createorg':'@bos_org:101'"),
            PurQuotaAllocateListSubmitOp.class, "mds_quotadata", "submit", 2L);
        assertEquals(emptyList(), r.errorsOf(2));
    }

    @Test
    void purQuotaSubmitChecksRatiosBatchOverlapsAndRepeatedOrgs() {
        // Quotas 3 and 4 share 2024-06-30 within the batch, and the later bill, 4, gets the
        // message. Quota 5's sum of 99.99 counts as not 100.
        OpResult r = TestHost.op(QUOTA, PurQuotaAllocateListSubmitOp.class, "mds_quotadata", "submit", 3L, 4L, 5L, 6L);
        assertEquals(emptyList(), r.errorsOf(3));
        assertEquals(asList(fmt(QUOTA_DATES, "Nut", "2024-01-01", "2024-06-30")), r.errorsOf(4));
        assertEquals(asList("该物料定额的分配比例之和不为100，请检查。"), r.errorsOf(5));
        assertEquals(asList(fmt(QUOTA_ORG, "Bolt", "Org A")), r.errorsOf(6));
    }

    // On save a refused bill does not stop the check of the bills after it.
    @Test
    void purQuotaSaveChecksEveryBillForRepeatedOrgAndMaterial() {
        // The submit plug-in is run under 'save'. Quota 5's ratio sum is not reported there, while
        // 6, 7 and 8 each get their message.
        OpResult r = TestHost.op(QUOTA, PurQuotaAllocateListSubmitOp.class, "mds_quotadata", "save", 5L, 6L, 7L, 8L);
        assertEquals(emptyList(), r.errorsOf(5));
        assertEquals(asList(fmt(QUOTA_ORG, "Bolt", "Org A")), r.errorsOf(6));
        assertEquals(asList("该配额数据物料未找到。"), r.errorsOf(7));
        assertEquals(asList(fmt(QUOTA_ORG, "Nut", "Org B")), r.errorsOf(8));
        r = TestHost.op(QUOTA, PurQuotaAllocateListSubmitOp.class, "mds_quotadata", "submit", 6L, 7L);
        assertEquals(asList("该配额数据物料未找到。"), r.errorsOf(7));
    }

    @Test
    void resourceRegisterSubmitNeedsASourceInUse() {
        // Bill 3 has no source list at all and gets the same message as bill 2.
        String data = "{'mds_resourceregister':[{'id':1,'resourceentity':[{'use':true},{'use':false}]},"
            + "{'id':2,'resourceentity':[{'use':false}]},{'id':3}]}";
        OpResult r = TestHost.op(data, ResourceRegisterSubmitOp.class, "mds_resourceregister", "submit");
        String none = "【数据源配置】页签中的数据源均未启用，请至少启用一项数据源。";
        assertEquals(asList(emptyList(), asList(none), asList(none)), new ArrayList<>(r.errors.values()));
        assertEquals("B", field("mds_resourceregister", 1, "status"));
    }

    @Test
    void safetyStockSaveAllowsOnlyPlanScopesInUseOrTheOrgDefault() {
        // The results follow bills 52, 58, 59, 60: no scope, a scope in use, a listed scope not in
        // use, and org 100's type 'A' scope. Only 59 is refused.
        OpResult r = TestHost.op(SAFETY, SafetyStockSaveOp.class, "mds_safetystock", "save", 52L, 58L, 59L, 60L);
        assertEquals(asList(emptyList(), emptyList(), asList(NO_SCOPE), emptyList()),
            new ArrayList<>(r.errors.values()));
    }

    @Test
    void safetyStockSubmitStoresSoundBillAndRefusesSecondFixedStock() {
        // Bill 52 clashes with stored audited stock 51 of the same type and material. Bill 56 is
        // alone and is stored as 'B'.
        OpResult r = TestHost.op(SAFETY, SafetyStockSubmitEnableOp.class, "mds_safetystock", "submit", 52L, 56L);
        assertEquals(asList(FIXED), r.errorsOf(52));
        assertEquals(emptyList(), r.errorsOf(56));
        assertEquals("B", field("mds_safetystock", 56, "status"));
        // Gives 51 and 52 auxiliary properties whose values hold the same pairs with the keys in
        // different order. 52 is still refused, so key order does not tell them apart.
        String aux = SAFETY.replace("{'id':51,", "{'id':51,'auxpty':'@bd_auxproperty:1',")
            .replace("{'id':52,", "{'id':52,'auxpty':'@bd_auxproperty:2',").replace("{" + MATS,
            "{'bd_auxproperty':[{'id':1,'value':'{\"a\":\"1\",\"b\":\"2\"}'},"
                + "{'id':2,'value':'{\"b\":\"2\",\"a\":\"1\"}'}]," + MATS);
        assertEquals(asList(FIXED), TestHost.op(aux, SafetyStockSubmitEnableOp.class, "mds_safetystock", "submit", 52L)
            .errorsOf(52));
    }

    @Test
    void safetyStockSubmitChecksFloatingOverlapsWithStoredAndBatch() {
        // In order: 53 gets the fixed-stock message prefixed with M1, and 55 overlaps stored 54 on
        // 2024-06-30. Of 56 and 57, only the later, 57, is refused. 59 fails on scope.
        OpResult r = TestHost.op(SAFETY, SafetyStockSubmitEnableOp.class, "mds_safetystock", "submit",
            53L, 55L, 56L, 57L, 58L, 59L, 60L);
        List<Object> expected = asList(asList("M1" + FIXED), asList(OVERLAP), emptyList(), asList(OVERLAP), emptyList(),
            asList(NO_SCOPE), emptyList());
        assertEquals(expected, new ArrayList<>(r.errors.values()));
    }

    @Test
    void safetyStockSubmitNeedsTheDefaultControlStrategyEverywhere() {
        // Bill 52 alone gets the per-bill strategy message. Bill 56 gets the system-wide one
        // because the batch holds 52.
        String data = SAFETY.replace("'id':52,'ctrlstrategy':'5'", "'id':52,'ctrlstrategy':'7'");
        OpResult r = TestHost.op(data, SafetyStockSubmitEnableOp.class, "mds_safetystock", "submit", 52L, 56L);
        assertEquals(asList("该数据与默认管控策略不一致数据，请检查。", FIXED), r.errorsOf(52));
        assertEquals(asList("系统存在与默认管控策略不一致数据，请检查。"), r.errorsOf(56));
    }

    @Test
    void stockRangeDefSaveRefusesDuplicateRows() {
        // Row numbers in the message are 1-based. S4's rows have no isuse, yet none is called
        // empty.
        OpResult r = TestHost.op(RANGE, StockRangeDefEditOp.class, "mds_stockrangedef", "save", 1L, 3L, 4L);
        assertEquals(emptyList(), r.errorsOf(1));
        assertEquals(emptyList(), r.errorsOf(4));
        assertEquals(asList("第[1, 2]行，备货范围明细重复，请重新维护。"), r.errorsOf(3));
    }

    @Test
    void stockRangeDefKeysRowsBySortedIdsAndUseAndReportsEmptyRows() {
        // Rows 1 and 2 match once their customer ids are sorted. Row 3 differs only in use, and
        // row 5 is kept from being empty by its check type.
        OpResult r = TestHost.op(RANGE, StockRangeDefEditOp.class, "mds_stockrangedef", "submit", 2L);
        assertEquals(asList("第[1, 2]行，备货范围明细重复，请重新维护。", "第[4]行，备货范围明细为空，请检查数据。"), r.errorsOf(2));
        // The same duplicate rows of S3 give no error under audit.
        assertEquals(emptyList(), TestHost.op(RANGE, StockRangeDefEditOp.class, "mds_stockrangedef", "audit", 3L)
            .errorsOf(3));
    }

    @Test
    void transformSubmitRefusesChainWithStoredTransform() {
        // Bill 2 (M2→M3) continues audited M1→M2 through M2. Bill 5's link to 16→17 is ignored
        // because that transform is disabled.
        OpResult r = TestHost.op(TRANSFORM, TransformSubmitOp.class, "mds_transform", "submit", 2L, 5L);
        assertEquals(asList(fmt(CHAIN, "Nut")), r.errorsOf(2));
        assertEquals(emptyList(), r.errorsOf(5));
        assertEquals("B", field("mds_transform", 5, "status"));
    }

    @Test
    void transformNamesSharedMaterialAndFindsChainsWithinBatch() {
        // Bill 3 closes a chain with audited M1→M2 through M1. Bills 4 and 5 chain within the
        // batch through M5, and only the first of the two is refused.
        OpResult r = TestHost.op(TRANSFORM, TransformSubmitOp.class, "mds_transform", "enable", 3L, 4L, 5L);
        assertEquals(asList(asList(fmt(CHAIN, "Bolt")), asList(fmt(CHAIN, "Pin")), emptyList()),
            new ArrayList<>(r.errors.values()));
    }

    @Test
    void orderPoolSaveStoresNewBill() {
        OpResult r = TestHost.op("{'mds_orderpool':[{'id':0,'salbillno':'SO9'}]}", OrderPoolSaveOp.class,
            "mds_orderpool", "save");
        assertEquals(1, r.bills.length);
        assertEquals("SO9", TestHost.stored("mds_orderpool").get(0).getString("salbillno"));
    }

    @Test
    void orderPoolResourceCheckMarksRowsAndReplacesResults() {
        // Pool 1 fails on M2's status and pool 2 passes. Each exception text ends with CRLF, and a
        // pass stores a single space.
        TestHost.op(POOL, OrderPoolRresourceCheckOp.class, "mds_orderpool", "resourcecheck", 1L, 2L);
        String error = "物料编码'M2'非审核且可用。";
        assertEquals(asList("B", "B", error + "\r\n"), asList(field("mds_orderpool", 1, "checkstatus"),
            field("mds_orderpool", 1, "resourcesstatus"), field("mds_orderpool", 1, "resourcesexception")));
        assertEquals(asList("A", " "), asList(field("mds_orderpool", 2, "resourcesstatus"),
            field("mds_orderpool", 2, "resourcesexception")));
        // The only result is pool 1's: pool 2 had an error-free run, and its old result 90 is
        // gone.
        List<DynamicObject> results = TestHost.stored("mds_orderpoolres");
        assertEquals(1, results.size());
        assertEquals(asList(1L, "SO1", error), asList(results.get(0).getLong("orderpoolid"),
            results.get(0).getString("salbillno"), results.get(0).getDynamicObjectCollection("entryentity").get(0)
                .getString("errorinfo")));
    }

    @Test
    void orderPoolResourceCheckReportsMissingOrgMaterialAndPlan() {
        TestHost.op(POOL, OrderPoolRresourceCheckOp.class, "mds_orderpool", "resourcecheck", 3L, 4L, 5L);
        assertEquals(asList("数据生产组织不存在。\r\n", "物料编码'M3'无物料计划信息，请先维护。\r\n", "数据整机标识不存在。\r\n"),
            asList(field("mds_orderpool", 3, "resourcesexception"), field("mds_orderpool", 4, "resourcesexception"),
                field("mds_orderpool", 5, "resourcesexception")));
        // Result 90 for pool 2 remains, since pool 2 was not in this run, and new results follow
        // for 3, 4 and 5.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject res : TestHost.stored("mds_orderpoolres")) {
            ids.add(res.getLong("orderpoolid"));
        }
        assertEquals(asList(2L, 3L, 4L, 5L), ids);
    }

    @Test
    void setOffBeginRunsThroughAndWritesNothing() {
        OpResult r = TestHost.op("{'mds_setoff':[{'id':1,'status':'A'}]}", SetOffBeginPlugin.class, "mds_setoff",
            "setoff");
        assertEquals(1, r.bills.length);
        // The stored record's JSON is identical to the input, so the set-off run changed no field.
        assertEquals("{\"id\":1,\"status\":\"A\"}", DataFile.toJson(TestHost.stored("mds_setoff", 1)).toJSONString());
    }
}
