/*
 * Keeps per-field privacy records in step with ORM saves and entity deletes. The sharded
 * savePrivacyData overload looks up each key's shard index, groups keys by index and replays the
 * save once per group under a sharding hint. The plain overload hands an ISaveDataTable to
 * _savePrivacyData, which works out one physical table name per column group, or the parent alias
 * for multilanguage tables. For each table it deletes the privacy rows of removed rows and builds
 * insert and update PrivacyDataModel lists for the columns PrivacyEncryptService reports as
 * encrypted, then encodes and writes them through PrivacyDBUtils. deletePrivacyData walks every
 * table of an entity and runs DELETE statements built by getDeleteSql under a sharding hint on the
 * root table.
 */
package kd.bos.privacy.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.database.DbMetadataTableCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.privacy.IPrivacyDataStoreService;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.db.privacy.model.MappingModel;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.datamanager.DataManagerUtils;
import kd.bos.orm.datamanager.IDataManager;
import kd.bos.orm.datamanager.SyncColumnValuePair;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.privacy.utils.HashTool;
import kd.bos.privacy.utils.PrivacyDBUtils;
import kd.bos.privacy.utils.PrivacyDataTools;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

public class PrivacyDataStoreService implements IPrivacyDataStoreService {

	private static final Log log = LogFactory.getLog(PrivacyDataStoreService.class);

	/**
	 * Shared encryption service; getEncryptFields decides which columns are stored here, and
	 * encode runs on the models before they are written.
	 */
	private static PrivacyEncryptService privacyService = new PrivacyEncryptService();

	/**
	 * Recreates the shared instance if the field has been set to null, otherwise returns the
	 * existing one.
	 */
	private static PrivacyEncryptService getSingletonService() {
		if (privacyService == null) {
			privacyService = new PrivacyEncryptService();
			return privacyService;
		}
		return privacyService;
	}

	public void insertMapping(String entityNumber, String tableName, String fieldName, String dataClassify,
			String dbRouterStr, String isLocale, String pkName, String orderBy, Integer fieldType) throws Exception {
	}

	public void deleteMapping(String dbRouter, Map<String, MappingModel> delModels, String isLocale, String pkName)
			throws Exception {

	}

	public void updatePrivacyMapping(String dbRouter, String oldClassify, MappingModel mm, String isLocale,
			String pkName, String orderBy, Integer fieldType) throws Exception {

	}

	public Map<String, MappingModel> queryAllMappingModel(String tableName) {
		return null;
	}

	/**
	 * Inputs that are not an ISaveDataTable are ignored. Any failure is logged, and a KDException
	 * is rethrown unchanged while other exceptions are wrapped in one with the privacy warning
	 * code.
	 */
	public void savePrivacyData(DBRoute dbRoute, Object table, List<Object> shardingIds, Map<String, Object> initValues) {
		if (table instanceof ISaveDataTable) {
			try {
				_savePrivacyData(dbRoute, (ISaveDataTable) table, shardingIds, initValues);
			} catch (Exception e) {
				log.warn("privacydatacenter error", e);
				if (e instanceof KDException) {
					throw (KDException) e;
				}
				throw new KDException(PrivacyDataConstant.WARNCODE, e.getMessage(), e);
			}
		}
	}

	/**
	 * Adds an fshardingid column to the privacy table of tableName, but only when that privacy
	 * table exists and lacks the column; the SQL's IF NOT EXISTS repeats the check on the database
	 * side.
	 */
	private void modifyShardingIdField(DBRoute dbRoute, String tableName) {
		String privacyTableName = PrivacyTableBuilderService.buildPrivacyTableName(tableName);
		if (DB.exitsTable(dbRoute, privacyTableName) && !isExistField(dbRoute, privacyTableName, "FSHARDINGID")) {
			String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" + privacyTableName
					+ "' AND KSQL_COL_NAME ='fshardingid') \nALTER TABLE " + privacyTableName + " ADD fshardingid VARCHAR(300)";
			DB.execute(dbRoute, sql);
		}
	}

	/**
	 * Matches column names case-insensitively; a null or empty column list counts as the field
	 * being absent.
	 */
	private boolean isExistField(DBRoute dbRoute, String tableName, String fieldName) {
		List<String> fields = DB.getColumnNames(dbRoute, tableName);
		if (fields == null || fields.isEmpty()) {
			return false;
		}
		for (String field : fields) {
			if (field.equalsIgnoreCase(fieldName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For sharded tables, this first makes sure the privacy tables of the base table and of each
	 * named column group have the sharding id column, and then saves once per shard.
	 */
	public void savePrivacyData(DBRoute dbRoute, Object table, String shardingTableName, final String shardingFieldName,
			List<Object> shardingIds, Map<String, Object> initValues) {
		if (table instanceof ISaveDataTable) {
			String tableName = ((ISaveDataTable) table).getSchema().getName();
			ListIterator<Tuple<String, DbMetadataColumn[]>> tList = 
					((ISaveDataTable) table).getSchema().getColumnsByTableGroup().listIterator();
			while (tList.hasNext()) {
				Tuple<String, DbMetadataColumn[]> tuple = tList.next();
				if (!StringUtils.isEmpty(tuple.item1) && DB.isSharded(shardingTableName)) {
					modifyShardingIdField(dbRoute, tableName + "_" + tuple.item1);
				}
			}
			if (DB.isSharded(shardingTableName)) {
				modifyShardingIdField(dbRoute, tableName);
			}
		}

		if (DB.isSharded(shardingTableName)) {
			// 按分片索引对主键分组，每组在各自的分片提示下保存
			Map<Object, Long> pkIndexMap = ShardingHinter.queryShardingIndex(dbRoute, shardingTableName, shardingIds);
			Map<Object, Set<Object>> indexPkListMap = new HashMap<>();
			final int N = shardingIds.size();
			for (int i = 0; i < N; i++) {
				Object pk = shardingIds.get(i);
				// Keys that have no shard index are grouped under -1 and are still saved in a
				// group of their own.
				long index = (null != pkIndexMap.get(pk)) ? pkIndexMap.get(pk) : -1;
				indexPkListMap.computeIfAbsent(index, k -> new HashSet<>()).add(pk);
			}
			for (Map.Entry<Object, Set<Object>> entry : indexPkListMap.entrySet()) {
				Set<Object> pks = entry.getValue();
				// The hint limits the sharding field to this group's keys, and try-with-resources
				// closes it after each group so that it does not carry over into the next group.
				try (ShardingHintContext ctx = ShardingHintContext.createAndSet(shardingTableName,
						new HintCondition(shardingFieldName, FilterType.in_range, Arrays.asList(pks.toArray())))) {
					// This calls the four-argument overload, so the column check above is not
					// repeated for each group.
					savePrivacyData(dbRoute, table, Arrays.asList(pks.toArray()), initValues);
				}
			}
		}
		else {
			// Without sharding, all keys go through a single save.
			savePrivacyData(dbRoute, table, shardingIds, initValues);
		}
	}

	/**
	 * The multilanguage check only applies to entity types that have a parent. A multilanguage
	 * table is saved once under the parent's alias; otherwise each column group is saved under its
	 * own name, for example groups "" and "a" of t_x give t_x and t_x_a.
	 */
	private void _savePrivacyData(DBRoute dbRoute, ISaveDataTable table, List<Object> shardingIds, Map<String, Object> initValues)
			throws Exception {

		DbMetadataTable tableInfo = table.getSchema();
		IDataEntityType dataEntityType = tableInfo.getDataEntityTypeMap().getDataEntityType();
		boolean isMultilanguage = false;
		String tableName;
		if (dataEntityType.getParent() != null) {
			isMultilanguage = ORMConfiguration.isMultiLangDataEntityType(dataEntityType);
		}
		if (isMultilanguage) {
			tableName = dataEntityType.getParent().getAlias();
			this._savePrivacyData(dbRoute, table, isMultilanguage, tableName, shardingIds, initValues);
		} else {
			tableName = table.getSchema().getName();
			ListIterator<Tuple<String, DbMetadataColumn[]>> tList = 
					table.getSchema().getColumnsByTableGroup().listIterator();
			while (tList.hasNext()) {
				Tuple<String, DbMetadataColumn[]> tuple = tList.next();
				String t;
				if (StringUtils.isEmpty(tuple.item1)) {
					t = tableName;
				} else {
					t = tableName + "_" + tuple.item1;
				}
				this._savePrivacyData(dbRoute, table, isMultilanguage, t, shardingIds, initValues);
			}
		}
	}

	private void _savePrivacyData(DBRoute dbRoute, ISaveDataTable table, boolean isMultilanguage, String tableName,
			List<Object> shardingIds, Map<String, Object> initValues) throws Exception {
		// Lowercased with the English locale so that lookups of encrypted fields and privacy table
		// names do not depend on the JVM's default locale.
		tableName = tableName.toLowerCase(Locale.ENGLISH);
		Set<String> encryptFields = getSingletonService().getEncryptFields(tableName);
		// Tables with no encrypted fields have no privacy rows, so nothing is deleted or written.
		if (encryptFields.isEmpty()) {
			return;
		}
		// 删除已删除行对应的隐私数据
		if (table.getDeleteRows() != null && table.getDeleteRows().length > 0) {
			List<PrivacyDataModel> deleteList = new ArrayList<PrivacyDataModel>(10);
			// Multilanguage deletes reuse the PrivacyDataModel passed in initValues under the
			// row's oid; deleted rows without such an entry are skipped.
			if (isMultilanguage) {
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					IDeleteMetaRow row = table.getDeleteRows()[i];
					if (initValues.get(row.getOid()) instanceof PrivacyDataModel) {
						PrivacyDataModel info = (PrivacyDataModel) initValues.get(row.getOid());
						// Every model in this call takes the first sharding id, so shardingIds
						// must not be empty whenever rows are present, or get(0) throws.
						info.setShardingId(shardingIds.get(0).toString());
						deleteList.add(info);
					}
				}
			} else {
				for (int i = 0; i < table.getDeleteRows().length; i++) {
					IDeleteMetaRow row = table.getDeleteRows()[i];
					PrivacyDataModel info = new PrivacyDataModel();
					info.setTableName(tableName);
					info.setBizId(row.getOid());
					info.setShardingId(shardingIds.get(0).toString());
					deleteList.add(info);
				}
			}
			PrivacyDBUtils.delete(dbRoute, tableName, deleteList, isMultilanguage);
		}
		// Only Insert and Update rows produce privacy records; rows with any other operation are
		// passed over.
		if (table.getSaveRows() != null) {
			List<PrivacyDataModel> insertList = new ArrayList<PrivacyDataModel>(10);
			List<PrivacyDataModel> updateList = new ArrayList<PrivacyDataModel>(10);
			for (int i = 0; i < table.getSaveRows().length; i++) {
				ISaveMetaRow saveRow = table.getSaveRows()[i];
				if (saveRow.getOperate() == RowOperateType.Insert) {
					savePrivateDataForInsert(tableName, isMultilanguage, encryptFields, insertList, saveRow, shardingIds,
							initValues);
				} else if (saveRow.getOperate() == RowOperateType.Update) {
					savePrivateDataForUpdate(tableName, isMultilanguage, encryptFields, updateList, saveRow, shardingIds,
							initValues);
				}
			}
			// Both lists are encoded before they are written, and inserts are written before
			// updates.
			getSingletonService().encode(insertList);
			getSingletonService().encode(updateList);
			PrivacyDBUtils.insert(dbRoute, tableName, insertList, isMultilanguage);
			PrivacyDBUtils.update(dbRoute, tableName, updateList, isMultilanguage);
		}
	}

	/**
	 * Builds one update model for each dirty encrypted column of the row. A multilanguage row is
	 * keyed by its parent's oid and the localeId of its own data entity; other rows use their own
	 * oid.
	 */
	private void savePrivateDataForUpdate(String tableName, boolean isMultilanguage, Set<String> encryptFields,
			List<PrivacyDataModel> updateList, ISaveMetaRow saveRow, List<Object> shardingIds, Map<String, Object> initValues) {
		List<IColumnValuePair> dirtyVals = saveRow.getDirtyValues();
		ListIterator<IColumnValuePair> it = dirtyVals.listIterator();
		IColumnValuePair oidPair = null;
		String localeId = null;
		if (isMultilanguage) {
			oidPair = saveRow.getParentOid();
			localeId = ((SyncColumnValuePair) saveRow.getOid()).getDataEntity().getString("localeId");
		} else {
			oidPair = saveRow.getOid();
		}
		while (it.hasNext()) {
			IColumnValuePair valuePair = it.next();
			DbMetadataColumn column = valuePair.getColumn();
			String columnName = valuePair.getColumn().getName().toLowerCase(Locale.ENGLISH);

			if (!encryptFields.contains(columnName)) {
				continue;
			}
			String locale;
			// Ordinary tables tag locale-string columns as "GLang". Other columns take localeId,
			// which stays null outside multilanguage tables.
			if (!isMultilanguage && ILocaleString.class.isAssignableFrom(column.getClrType())) {
				locale = "GLang";
			} else {
				locale = localeId;
			}

			Object val = null;

			// initValues overrides the dirty value. The key is "oid$$column", with "$$locale" added
			// for multilanguage rows and locale-string columns, for example "1001$$fname$$zh_CN".
			String valKey = oidPair.getValue() + "$$" + columnName;
			if (isMultilanguage || "GLang".equals(locale)) {
				valKey += "$$" + locale;
			}
			if (initValues.containsKey(valKey)) {
				val = initValues.get(valKey);
			} else {
				val = valuePair.getValue();
			}
			PrivacyDataModel info = new PrivacyDataModel();
			info.setBizId(oidPair.getValue());
			info.setFieldName(columnName);
			info.setValue(val);
			info.setLocaleId(locale);
			info.setTableName(tableName);
			info.setShardingId(shardingIds.get(0).toString());
			info.setFieldType(column.getDbType());
			// The hash is taken from the plain value before encode runs at save time; a null value
			// hashes the text "null" because of String.valueOf.
			info.setHash(HashTool.sha512(String.valueOf(val)));
			updateList.add(info);
		}
	}

	/**
	 * Builds one insert model for each dirty encrypted column, following the same key, locale and
	 * override rules as the update path.
	 */
	private void savePrivateDataForInsert(String tableName, boolean isMultilanguage, Set<String> encryptFields,
			List<PrivacyDataModel> insertList, ISaveMetaRow saveRow, List<Object> shardingIds, Map<String, Object> initValues) {
		List<IColumnValuePair> dirtyVals = saveRow.getDirtyValues();
		ListIterator<IColumnValuePair> it = dirtyVals.listIterator();
		IColumnValuePair oidPair = null;
		String localeId = null;
		if (isMultilanguage) {
			oidPair = saveRow.getParentOid();
			localeId = ((SyncColumnValuePair) saveRow.getOid()).getDataEntity().getString("localeId");
		} else {
			oidPair = saveRow.getOid();
		}
		while (it.hasNext()) {
			IColumnValuePair valuePair = it.next();
			DbMetadataColumn column = valuePair.getColumn();
			String columnName = column.getName().toLowerCase(Locale.ENGLISH);
			if (!encryptFields.contains(columnName)) {
				continue;
			}
			Object val = null;

			// A value found in initValues under this key replaces the row's dirty value.
			String valKey = oidPair.getValue() + "$$" + columnName;
			String locale;
			if (!isMultilanguage && ILocaleString.class.isAssignableFrom(column.getClrType())) {
				locale = "GLang";
			} else {
				locale = localeId;
			}
			// Locale-string columns add "$$GLang" to the key, for example "1001$$fname$$GLang".
			if (isMultilanguage || "GLang".equals(locale)) {
				valKey += "$$" + locale;
			}
			if (initValues.containsKey(valKey)) {
				val = initValues.get(valKey);
			}
			else {
				val = valuePair.getValue();
			}
			PrivacyDataModel info = new PrivacyDataModel();
			info.setBizId(oidPair.getValue());
			info.setFieldName(columnName);
			info.setValue(val);
			info.setShardingId(shardingIds.get(0).toString());
			info.setLocaleId(locale);
			info.setTableName(tableName);
			info.setFieldType(column.getDbType());
			info.setHash(HashTool.sha512(String.valueOf(val)));
			insertList.add(info);
		}
	}

	/**
	 * Deletes all privacy rows that belong to the given root keys across every table and column
	 * group of the entity. Objects that are not data entity types are ignored.
	 */
	public void deletePrivacyData(DBRoute dbRoute, Object obj, Object[] rootOids) {
		if (!(obj instanceof IDataEntityType))
			return;
		// The hint field is the root's primary key alias: the grandparent's for a sub-entry, the
		// parent's for an entry, the entity's own for a main entity, and empty for any other type.
		String shardingMasterKey = "";
		if (obj instanceof SubEntryType) {
			shardingMasterKey = ((SubEntryType) obj).getParent().getParent().getPrimaryKey().getAlias();
		} else if (obj instanceof EntryType) {
			shardingMasterKey = ((EntryType) obj).getParent().getPrimaryKey().getAlias();
		} else if (obj instanceof MainEntityType) {
			shardingMasterKey = ((MainEntityType) obj).getPrimaryKey().getAlias();
		}
		IDataEntityType dt = (IDataEntityType) obj;
		IDataManager dataManager = DataManagerUtils.getDataManager(dt);
		// Table metadata is only available through DataManagerImplement; other data managers
		// delete nothing.
		if (!(dataManager instanceof DataManagerImplement)) {
			return;
		}
		DbMetadataTableCollection tables = ((DataManagerImplement) dataManager).getDatabase().getTables();
		DbMetadataTable rootTable = dataManager.getDataEntityTypeMap().getDbTable();
		// Root keys are wrapped as SqlParameters of the root primary key's type; getDeleteSql
		// takes their raw values back out.
		List<SqlParameter> pks = PrivacyDBUtils.getPKs(rootOids, rootTable.getPrimaryKey().getDbType());
		// The hint on the root table covers every DELETE issued in the loop below.
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet(rootTable.getName(),
				new HintCondition(shardingMasterKey, FilterType.in_range, rootOids))) {
			for (DbMetadataTable currentTable : tables) {
				String tableName = currentTable.getName();
				ListIterator<Tuple<String, DbMetadataColumn[]>> tList = currentTable.getColumnsByTableGroup().listIterator();
				
				while (tList.hasNext()) {
					Tuple<String, DbMetadataColumn[]> tuple = tList.next();
					String t;
					if (StringUtils.isEmpty(tuple.item1)) {
						t = tableName;
					} else {
						t = tableName + "_" + tuple.item1;
					}
					// A null builder means this table has no encrypted fields or sits deeper than
					// two levels below the root.
					SqlBuilder deleteSql = getDeleteSql(rootTable, pks, currentTable, t);
					if (deleteSql != null) {
						DB.update(dbRoute, deleteSql);
					}
				}
			}
		}
	}

	/**
	 * Builds the DELETE against the privacy table of currentTableName for one of three cases. A
	 * root table matches fbizid against the root keys directly. A child of the root selects its
	 * own keys from the rows whose parent key column is among the root keys. A grandchild goes
	 * through a two-level subquery on the intermediate table.
	 */
	private SqlBuilder getDeleteSql(DbMetadataTable rootTable, List<SqlParameter> pks, DbMetadataTable currentTable, String currentTableName) {
		SqlBuilder deleteSqlBuilder = new SqlBuilder().append("DELETE FROM ");
		List<Object> pkIdList = new ArrayList<Object>(pks.size());
		for (SqlParameter pk : pks) {
			pkIdList.add(pk.getValue());
		}
		DbMetadataRelation parentRelation = currentTable.getParentRelation();
		if (parentRelation != null) {
			DbMetadataTable childTable = currentTable;
			String childTableName = currentTable.getName();
			// Parents are compared by identity with rootTable; a table whose grandparent is not
			// the root returns null.
			if (parentRelation.getParentTable() != rootTable) {
				if (parentRelation.getParentTable().getParentRelation().getParentTable() != rootTable) {
					return null;
				}
				// From here on, childTable and parentRelation refer to the intermediate table and
				// its link to the root, and the IN filter is built on that link's child column.
				childTable = parentRelation.getParentTable();
				childTableName = childTable.getName();
				parentRelation = childTable.getParentRelation();
				Set<String> encryptFields = getSingletonService().getEncryptFields(currentTableName);
				if (encryptFields.isEmpty()) {
					return null;
				}
				deleteSqlBuilder.append(PrivacyDataTools.getPrivacyDataTableName(currentTableName)).append(
						String.format(" WHERE fbizid IN(SELECT %s FROM %s WHERE %s in (SELECT %s FROM %s WHERE",
								currentTable.getPrimaryKey().getName(), currentTable,
								currentTable.getParentRelation().getParentTable().getPrimaryKey().getName(),
								currentTable.getParentRelation().getParentTable().getPrimaryKey().getName(),
								childTableName))
						.appendIn(parentRelation.getChildColumn().getName(), pkIdList).append(")) ");

			} else {
				Set<String> encryptFields = getSingletonService().getEncryptFields(currentTableName);
				if (encryptFields.isEmpty()) {
					return null;
				}
				deleteSqlBuilder.append(PrivacyDataTools.getPrivacyDataTableName(currentTableName))
						.append(String.format(" WHERE fbizid IN(SELECT %s FROM %s WHERE ",
								currentTable.getPrimaryKey().getName(), currentTableName))
						.appendIn(parentRelation.getParentTable().getPrimaryKey().getName(), pkIdList).append(")");
			}
		} else {
			// Root table: its privacy rows are keyed directly by the root primary keys.
			Set<String> encryptFields = getSingletonService().getEncryptFields(currentTableName);
			if (encryptFields.isEmpty()) {
				return null;
			}
			deleteSqlBuilder.append(PrivacyDataTools.getPrivacyDataTableName(currentTableName)).append(" WHERE ").appendIn("fbizid", pkIdList);
		}
		return deleteSqlBuilder;
	}
}
