/*
 * Exercises the privacy store and query services against a demo customer entity whose main-table
 * phone and name and entry contact phone are encrypted with algorithm 7001. Each test builds
 * customers through customer(), which passes hand-built save rows to savePrivacyData for the main
 * table, its locale table and the entry table. The tests then read the resulting _py rows back
 * with stored() and plains(), or ask the query service through found(), byId() and read(). Every
 * id a test creates goes into ids, and removeRows deletes the matching _py and entry rows after
 * each test, so records from one test never reach the next.
 */
package kd.bos.privacy;

import static kd.bos.privacy.PrivacyTestSupport.SYS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.*;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.privacy.IPrivacyDataQueryService;
import kd.bos.db.privacy.PrivacyDataCenterManager;
import kd.bos.db.privacy.model.DBIdQueryModel;
import kd.bos.db.privacy.model.DBPrivacyDataModel;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.privacy.model.PrivacyTableModel;
import kd.bos.privacy.service.PrivacyTableBuilderService;
import kd.bos.privacy.utils.HashTool;

/**
 * 作业6：保存、删除时存取隐私数据；作业7：按哈希、按ID查询隐私数据并回填明文
 */
public class PrivacyDataStoreQueryTest {

    private static final String MAIN = "t_demo_customer";
    private static final String ENTRY = "t_demo_customer_entry";
    /**
     * The privacy table of each business table is its name plus "_py". Rows of the locale table
     * t_demo_customer_l land in PY[0] as well, as the insert test asserts.
     */
    private static final String[] PY = { MAIN + "_py", ENTRY + "_py" };
    /**
     * Key of the t_privacy_global_control row that the fuzzy search test inserts and removeRows
     * deletes after every test.
     */
    private static final long GLOBAL = 7101L;
    /**
     * These static fields are resolved once, when the class loads, which happens before setUp logs
     * in.
     */
    private static final DynamicObjectType TYPE = EntityMetadataCache.getDataEntityType("demo_customer");
    private static final DataManagerImplement DM = (DataManagerImplement) DataManagerUtils.getDataManager(TYPE);
    private static final IPrivacyDataQueryService QUERY = PrivacyDataCenterManager.getQueryService();
    /**
     * This is an instance field, and JUnit by default creates a new instance for each test, so the
     * list only holds the ids of the running test.
     */
    private final List<Object> ids = new ArrayList<>();

    @BeforeAll
    public static void setUp() {
        // The last two flags switch on the desensitize centre and the encrypt centre, as
        // PrivacySwitchAndLookupTest shows.
        PrivacyTestSupport.login("t_store", 7L, true, true);
        PrivacyTestSupport.runScript("db/demo_customer.sql");
        // Scheme 71 marks fphone, fname and fcontactphone as encrypted with 7001. fidcard gets no
        // row, so it is kept out of the privacy tables.
        PrivacyTestSupport.encryptRow(71L, "demo_customer", MAIN, "fphone", "phone", "7001", "1", 12);
        PrivacyTestSupport.encryptRow(71L, "demo_customer", MAIN, "fname", "name", "7001", "1", 12);
        PrivacyTestSupport.encryptRow(71L, "demo_customer", ENTRY, "fcontactphone", "contactphone", "7001", "1", 12);
        for (String table : new String[] { MAIN, ENTRY }) {
            PrivacyTableModel model = new PrivacyTableModel();
            model.setTableName(table);
            model.setPkType("long");
            // This creates the _py table for both business tables. The second, identical call has
            // to succeed on a table that already exists, or setUp fails.
            PrivacyTableBuilderService.createPrivacyDataTable(SYS, model);
            PrivacyTableBuilderService.createPrivacyDataTable(SYS, model);
        }
    }

    @AfterEach
    public void removeRows() {
        // ids holds both customer and entry ids, so each id is tried against both privacy tables
        // and against the entry table. A delete that matches nothing simply removes nothing.
        for (Object id : ids) {
            DB.execute(SYS, "DELETE FROM " + PY[0] + " WHERE fbizid = ?", id);
            DB.execute(SYS, "DELETE FROM " + PY[1] + " WHERE fbizid = ?", id);
            DB.execute(SYS, "DELETE FROM " + ENTRY + " WHERE fid = ?", id);
        }
        // This runs after every test, including those that never inserted the global row. Caches
        // are cleared so cached switches and schemes from one test do not carry into the next.
        DB.execute(SYS, "DELETE FROM t_privacy_global_control WHERE fid = ?", GLOBAL);
        PrivacyTestSupport.clearCaches();
    }

    @AfterAll
    public static void cleanUp() {
        // Removes the scheme 71 rows written in setUp, then clears the two centre switch
        // properties of tenant t_store.
        DB.execute(SYS, "DELETE FROM t_privacy_scheme_encrypt WHERE fid = 71");
        DB.execute(SYS, "DELETE FROM t_privacy_scheme_config WHERE fid = 71");
        System.clearProperty("t_store_privacydesencenter.enable");
        System.clearProperty("t_store_privacyencrycenter.enable");
        PrivacyTestSupport.clearCaches();
    }

    private static DbMetadataTable table(String name) {
        // Finds the data manager's table metadata by exact name. get() throws
        // NoSuchElementException when no table has that name.
        return DM.getDatabase().getTables().stream().filter(t -> t.getName().equals(name)).findFirst().get();
    }

    /** 一行保存数据：主键、父主键与各列的脏值 */
    private static ISaveMetaRow row(RowOperateType op, String table, Object oid, DynamicObject entity, Object parentOid, Object... columnValues) {
        DbMetadataTable t = table(table);
        List<IColumnValuePair> dirty = new ArrayList<>();
        // columnValues alternates column name and value, so "fphone","1","fname","A" gives two
        // dirty pairs. An odd count fails with ArrayIndexOutOfBoundsException on i + 1.
        for (int i = 0; i < columnValues.length; i += 2) {
            Object name = columnValues[i];
            // Columns are looked up only in the first table group. A name not found there makes
            // get() throw.
            dirty.add(new SyncColumnValuePair(Arrays.stream(t.getColumnsByTableGroup().get(0).item2).filter(c -> c.getName().equals(name))
                    .findFirst().get(), columnValues[i + 1], entity));
        }
        // Rows of child tables (locale and entry) carry a pair for the parent table's primary key.
        // A null parentOid stands for a main-table row with no parent.
        IColumnValuePair parent = parentOid == null ? null
                : new SyncColumnValuePair(t.getParentRelation().getParentTable().getPrimaryKey(), parentOid, null);
        // The entity rides on the primary key pair and on each dirty pair. For locale rows it is
        // the object that holds localeId.
        return new SaveMetaRow(op, new SyncColumnValuePair(t.getPrimaryKey(), oid, entity), parent, dirty);
    }

    private static void save(String table, Object rootId, Map<String, Object> init, IDeleteMetaRow[] deletes, ISaveMetaRow... rows) {
        // init maps keys such as "id$$field" or "id$$field$$locale" to values, and the update test
        // expects those values to be stored instead of the dirty ones. deletes may be null when
        // only rows are saved.
        PrivacyDataCenterManager.getStoreService().savePrivacyData(SYS, new SaveDataTable(table(table), rows, deletes),
                Collections.singletonList(rootId), init);
    }

    private long newId() {
        // Entry ids are drawn from the main table's sequence too. Each id is registered so
        // removeRows can clean it up.
        long id = DB.genLongId(MAIN);
        ids.add(id);
        return id;
    }

    /** 客户：主表手机号、身份证号、名称（GLang），一行英文名称，一条分录联系电话；返回 {客户ID, 分录ID} */
    private long[] customer(String phone, String name, String enName, String contact) {
        long id = newId();
        long entryId = newId();
        // fidcard is saved along with the other columns, but it has no encrypt row, so the insert
        // test finds no privacy row for it.
        save(MAIN, id, Collections.emptyMap(), null, row(RowOperateType.Insert, MAIN, id, null, null, "fphone", phone, "fidcard", "110", "fname", name));
        // The locale row is a DynamicObject of the _l table's own type, and its localeId en_US
        // sets the locale of the English name. Its key "pk-<id>" is the one the delete test later
        // targets.
        DynamicObject en = new DynamicObject((DynamicObjectType) table(MAIN + "_l").getDataEntityTypeMap().getDataEntityType());
        en.set("localeId", "en_US");
        save(MAIN + "_l", id, Collections.emptyMap(), null, row(RowOperateType.Insert, MAIN + "_l", "pk-" + id, en, id, "fname", enName));
        // The entry row is written straight to the physical entry table before its privacy save.
        // removeRows deletes it again by fid.
        DB.execute(SYS, "INSERT INTO " + ENTRY + " (fentryid, fid) VALUES (?, ?)", entryId, id);
        save(ENTRY, id, Collections.emptyMap(), null, row(RowOperateType.Insert, ENTRY, entryId, null, id, "fcontactphone", contact));
        return new long[] { id, entryId };
    }

    /** 隐私表中 (fbizid, ffield) 的各行，按语言排序 */
    private static List<Row> stored(String pyTable, Object id, String field) {
        List<Row> rows = new ArrayList<>();
        // Sorting by flocaleid is what the tests rely on to get "GLang" ahead of "en_US" in their
        // expected lists.
        DB.queryDataSet("test", SYS, "SELECT * FROM " + pyTable + " WHERE fbizid = ? AND ffield = ? ORDER BY flocaleid", new Object[] { id, field })
                .forEach(rows::add);
        return rows;
    }

    /** 客户在隐私表中的行数：手机号、名称、分录联系电话 */
    private static List<Integer> rowsOf(long[] customer) {
        // Counts come in a fixed order, phone, name and contact phone: a fresh customer gives 1,
        // 2, 1, because it has two names, GLang and en_US.
        return Arrays.asList(stored(PY[0], customer[0], "fphone").size(), stored(PY[0], customer[0], "fname").size(),
                stored(PY[1], customer[1], "fcontactphone").size());
    }

    /** 同上各行解密后的 "语言=明文" */
    private static List<String> plains(String pyTable, Object id, String field) throws Exception {
        List<String> values = new ArrayList<>();
        for (Row row : stored(pyTable, id, field)) {
            PrivacyDataModel model = new PrivacyDataModel();
            model.setEncrypt(row.getString("fencrypt"));
            model.setEncryptValue(row.getString("fdata"));
            model.setFieldType(row.getInteger("ffieldtype"));
            // decode takes the algorithm, the cipher text and the field type, and fills the
            // model's plain value.
            PrivacyDataCenterManager.getEncryptService().decode(model);
            // A null locale is concatenated as the text "null", so a plain phone comes back as
            // "null=13812345678".
            values.add(row.getString("flocaleid") + "=" + model.getValue());
        }
        return values;
    }

    /** 主表上 hashQuery 的结果，条件按 (字段, 明文, 语言, 匹配方式) 四个一组 */
    private static Set<Object> found(String... conditions) {
        List<DBPrivacyDataModel> models = new ArrayList<>();
        // Conditions come in fours, so "fphone","13812345678",null,"0" is one equality condition
        // on the main table. A count not divisible by four throws on the missing items. Several
        // groups give the union of their matches, as the tests expect.
        for (int i = 0; i < conditions.length; i += 4) {
            DBPrivacyDataModel model = new DBPrivacyDataModel();
            model.setTableName(MAIN);
            model.setFiledName(conditions[i]);
            model.setHashValue(conditions[i + 1]);
            model.setLocaleId(conditions[i + 2]);
            model.setFuzzySearch(conditions[i + 3]);
            models.add(model);
        }
        // The result is turned into a set so tests can compare ids regardless of order or
        // duplicates.
        return new HashSet<>(QUERY.hashQuery(SYS, models));
    }

    private static DBIdQueryModel byId(String table, Object id, String fields, String multiFields, String locale) {
        DBIdQueryModel model = new DBIdQueryModel();
        model.setTableName(table);
        model.setIds(Collections.singletonList(id));
        // Splitting "" yields one empty string, so the isEmpty guard is what keeps the set empty
        // instead of holding "".
        model.setFields(new HashSet<>(Arrays.asList(fields.isEmpty() ? new String[0] : fields.split(","))));
        model.setMultiField(new HashSet<>(Arrays.asList(multiFields.isEmpty() ? new String[0] : multiFields.split(","))));
        // A null locale asks only for plain fields. "all" is the locale that idMuiltAllQuery
        // answers for in the id-query test.
        model.setLocaleId(locale);
        return model;
    }

    @Test
    public void insertStoresCipherHashAndSchemeOfEncryptedColumnsUnderTheirLocale() throws Exception {
        long[] a = customer("13812345678", "Acme", "Acme Ltd", "021-1");
        Row phone = stored(PY[0], a[0], "fphone").get(0);
        // fdata must hold cipher text, fhash the SHA-512 of the plain value, and fencrypt the
        // scheme's algorithm 7001.
        assertNotEquals("13812345678", phone.getString("fdata"));
        assertEquals(HashTool.sha512("13812345678"), phone.getString("fhash"));
        assertEquals("7001", phone.getString("fencrypt"));
        assertEquals(Collections.singletonList("null=13812345678"), plains(PY[0], a[0], "fphone"));
        // fidcard was saved but is not an encrypted column, so no row exists for it.
        assertTrue(stored(PY[0], a[0], "fidcard").isEmpty());
        assertEquals(Collections.singletonList("null=021-1"), plains(PY[1], a[1], "fcontactphone"));
        // 普通表上的多语言列存在 GLang 下，多语言表的行存在主表的隐私表中、各自语言下
        assertEquals(Arrays.asList("GLang=Acme", "en_US=Acme Ltd"), plains(PY[0], a[0], "fname"));
    }

    @Test
    public void updateRewritesTheRowOrAddsAMissingOne() throws Exception {
        long a = customer("13800000000", "Acme", "Acme Ltd", "021-1")[0];
        long b = newId();
        Map<String, Object> init = new HashMap<>();
        // init holds the values to persist, phone 13911112222 and GLang name Acme Corp, while the
        // rows themselves carry "ignored".
        init.put(a + "$$fphone", "13911112222");
        init.put(a + "$$fname$$GLang", "Acme Corp");
        save(MAIN, a, init, null, row(RowOperateType.Update, MAIN, a, null, null, "fphone", "ignored", "fname", "ignored"),
                row(RowOperateType.Update, MAIN, b, null, null, "fphone", "13933334444"));
        assertEquals(Collections.singletonList("null=13911112222"), plains(PY[0], a, "fphone"));
        // Only the GLang name changes. The en_US row written through the locale table stays as it
        // was.
        assertEquals(Arrays.asList("GLang=Acme Corp", "en_US=Acme Ltd"), plains(PY[0], a, "fname"));
        // The hash is recomputed from the new plain value, not kept from the old one.
        assertEquals(HashTool.sha512("13911112222"), stored(PY[0], a, "fphone").get(0).getString("fhash"));
        assertEquals(Collections.singletonList("null=13933334444"), plains(PY[0], b, "fphone"));
    }

    @Test
    public void deletesRemoveOnlyTheRowsOfTheirRecordsOrLocale() throws Exception {
        long[] a = customer("13800000001", "A", "A Ltd", "021-1");
        long[] b = customer("13800000002", "B", "B Ltd", "021-2");
        long[] c = customer("13800000003", "C", "C Ltd", "021-3");
        // 多语言行只删除其语言
        PrivacyDataModel en = new PrivacyDataModel();
        // Deleting locale row "pk-<id>" needs an init entry under the same key that names the biz
        // id and locale the row covered. Only a's en_US name is removed.
        en.setBizId(a[0]);
        en.setLocaleId("en_US");
        save(MAIN + "_l", a[0], Collections.singletonMap("pk-" + a[0], en), new IDeleteMetaRow[] { new DeleteMetaRow("pk-" + a[0]) });
        assertEquals(Collections.singletonList("GLang=A"), plains(PY[0], a[0], "fname"));
        // 删除的行，经分片表名的形式（未分片时照常保存）
        PrivacyDataCenterManager.getStoreService().savePrivacyData(SYS, new SaveDataTable(table(MAIN), new ISaveMetaRow[0],
                new IDeleteMetaRow[] { new DeleteMetaRow(a[0]) }), MAIN, "fid", Collections.singletonList(a[0]), Collections.emptyMap());
        // This overload also takes the table name and key column. Deleting a's main row clears its
        // phone and GLang name but leaves the entry contact phone, giving counts 0, 0, 1.
        assertEquals(Arrays.asList(0, 0, 1), rowsOf(a));
        // 整单删除主表与分录的隐私行
        PrivacyDataCenterManager.getStoreService().deletePrivacyData(SYS, TYPE, new Object[] { b[0] });
        // deletePrivacyData works from the entity type and clears b's main and entry rows. c still
        // has 1 phone, 2 names and 1 contact phone.
        assertEquals(Arrays.asList(0, 0, 0), rowsOf(b));
        assertEquals(Arrays.asList(1, 2, 1), rowsOf(c));
    }

    @Test
    public void hashQueryFindsRecordsByThePlainValueOfOneFieldOrAnother() {
        long a = customer("13812345678", "Acme", "Acme Ltd", "021-1")[0];
        long b = customer("13700001111", "Beta", "Beta Ltd", "021-2")[0];
        long old = newId();
        // 旧数据的 fhash 是 32 位 FNV 哈希
        DB.execute(SYS, "INSERT INTO " + PY[0] + " (fpkid, fbizid, ffield, fhash) VALUES (?, ?, 'fphone', '-416570719')", "old-" + old, old);
        // old has only a legacy hash row, and toHash of the same phone returns that number. So one
        // equality query finds both a, through its SHA-512 hash, and old.
        assertEquals(-416570719, QUERY.toHash("13812345678").intValue());
        // toHash512 is checked against a fixed hex digest.
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f",
                QUERY.toHash512("abc"));
        assertEquals(new HashSet<>(Arrays.asList(a, old)), found("fphone", "13812345678", null, "0"));
        // Field names match regardless of case, and the English name is found only under en_US,
        // not under GLang.
        assertEquals(Collections.singleton(b), found("FNAME", "Beta Ltd", "en_US", "0"));
        assertTrue(found("fname", "Beta Ltd", "GLang", "0").isEmpty());
        // Two conditions give the union: b by its name, and a plus old by the phone.
        assertEquals(new HashSet<>(Arrays.asList(a, b, old)), found("fname", "Beta", "GLang", "0", "fphone", "13812345678", null, "0"));
    }

    @Test
    public void fuzzyQueriesMatchFourCharacterPiecesOnlyWhenSearchWasSupported() {
        // Search support is on only while hit and miss are saved. The permission cache is cleared
        // after each change so the new fsupportsearch value is used.
        DB.execute(SYS, "INSERT INTO t_privacy_global_control (fid, fsupportsearch) VALUES (?, '1')", GLOBAL);
        PrivacyDataCenterManager.getPermissionService().clearCache();
        long hit = customer("13987654321", "Acme", "Acme Ltd", "021-1")[0];
        long miss = customer("15500001111", "Beta", "Beta Ltd", "021-2")[0];
        DB.execute(SYS, "UPDATE t_privacy_global_control SET fsupportsearch = '0' WHERE fid = ?", GLOBAL);
        PrivacyDataCenterManager.getPermissionService().clearCache();
        // gamma's phone also contains 8765, but gamma is saved with search off, so mode "1" finds
        // only hit.
        long gamma = customer("13987654329", "Gamma", "Gamma Ltd", "021-3")[0];
        assertEquals(Collections.singleton(hit), found("fphone", "8765", null, "1"));
        // 未给匹配方式的字段按等值匹配，不沿用别的字段的
        assertEquals(new HashSet<>(Arrays.asList(hit, gamma)), found("fphone", "8765", null, "1", "fname", "Gamma", null, ""));
        // 8764 is not a four-character piece of any stored phone.
        assertTrue(found("fphone", "8764", null, "1").isEmpty());
        assertEquals(Collections.singleton(miss), found("fphone", "8765", null, "2"));
        // 关闭搜索后更新的值不带模糊哈希，旧值的也不再留下
        save(MAIN, hit, Collections.emptyMap(), null, row(RowOperateType.Update, MAIN, hit, null, null, "fphone", "13912345678"));
        // After the update, neither a piece of the new value 13912345678 nor one of the old value
        // matches any longer.
        assertTrue(found("fphone", "2345", null, "1").isEmpty());
        assertTrue(found("fphone", "8765", null, "1").isEmpty());
    }

    @Test
    public void idQueryAnswersPlainValuesByFieldAndLocale() throws Exception {
        long[] a = customer("13812345678", "Acme", "Acme Ltd", "021-1");
        String id = String.valueOf(a[0]);
        // Results are keyed by the id as a string and then by "field#$locale", with an empty
        // locale for plain fields. FPHONE in upper case still answers under fphone#$.
        assertEquals(Collections.singletonMap("fphone#$", "13812345678"), QUERY.idQuery(SYS, byId(MAIN, a[0], "FPHONE", "", null)).get(id));
        // Asking for fname under en_US returns two entries: the en_US name and the GLang name.
        Map<String, Object> byLocale = QUERY.idQuery(SYS, byId(MAIN, a[0], "", "fname", "en_US")).get(id);
        assertEquals(Arrays.asList(2, "Acme Ltd", "Acme"), Arrays.asList(byLocale.size(), byLocale.get("fname#$en_US"), byLocale.get("fname#$GLang")));
        // Plain fields and locale fields can be mixed in one request.
        Map<String, Object> both = QUERY.idQuery(SYS, byId(MAIN, a[0], "fphone", "fname", "en_US")).get(id);
        assertEquals(Arrays.asList("13812345678", "Acme Ltd"), Arrays.asList(both.get("fphone#$"), both.get("fname#$en_US")));
        // The list overload nests one more level, keyed by table name, so the entry contact phone
        // is looked up by the entry id.
        Map<String, Map<String, Map<String, Object>>> perTable = QUERY.idQuery(SYS,
                Arrays.asList(byId(MAIN, a[0], "fphone", "", null), byId(ENTRY, a[1], "fcontactphone", "", null)));
        assertEquals("13812345678", perTable.get(MAIN).get(id).get("fphone#$"));
        assertEquals("021-1", perTable.get(ENTRY).get(String.valueOf(a[1])).get("fcontactphone#$"));
        // For locale en_US idMuiltAllQuery answers null. With "all", each field maps locales to
        // values, and the plain field uses the key "default".
        assertNull(QUERY.idMuiltAllQuery(SYS, byId(MAIN, a[0], "fname", "", "en_US")));
        Map<String, Object> names = QUERY.idMuiltAllQuery(SYS, byId(MAIN, a[0], "fname,fphone", "", "all")).get(id).get("fname").getFieldValue();
        assertEquals(Arrays.asList(2, "Acme", "Acme Ltd"), Arrays.asList(names.size(), names.get("GLang"), names.get("en_US")));
        assertEquals(Collections.singletonMap("default", "13812345678"),
                QUERY.idMuiltAllQuery(SYS, byId(MAIN, a[0], "fphone", "", "all")).get(id).get("fphone").getFieldValue());
    }

    @Test
    public void readPutsTheDecryptedValuesIntoEachEntity() {
        long[] a = customer("13812345678", "Acme", "Acme Ltd", "021-1");
        // The entities only need their ids set. read fills the phone, the entry's contact phone
        // and every locale of the name.
        DynamicObject customer = new DynamicObject(TYPE);
        customer.set("id", a[0]);
        DynamicObject entry = new DynamicObject(((DynamicCollectionProperty) TYPE.getProperty("entryentity")).getItemType());
        entry.set("id", a[1]);
        customer.getDynamicObjectCollection("entryentity").add(entry);
        // unsaved has a fresh id with no privacy rows, so its phone stays null.
        DynamicObject unsaved = new DynamicObject(TYPE);
        unsaved.set("id", newId());
        QUERY.read(SYS, DM.getDataEntityTypeMap(), new Object[] { customer, unsaved });
        assertEquals("13812345678", customer.get("phone"));
        assertEquals("021-1", entry.get("contactphone"));
        ILocaleString name = (ILocaleString) customer.get("name");
        assertEquals(Arrays.asList("Acme", "Acme Ltd"), Arrays.asList(name.get("GLang"), name.get("en_US")));
        assertNull(unsaved.get("phone"));
    }
}
