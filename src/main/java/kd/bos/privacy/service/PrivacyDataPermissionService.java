/*
 * Decides how the current user may see each private field value and enforces daily limits on
 * viewing plain text. getDesensitizeStrategy combines a global control record with the user's
 * per-field policies. Both are kept in an account-scoped local memory cache, and the policies are
 * loaded by SQL. checkDecryptPermission applies that strategy. For click-to-view it compares
 * per-field and per-scheme counts held in a shared distributed cache, and may refuse the view or
 * send a warning message before queueing a log task. DecryptLogTask writes log rows and bumps only
 * the counters that already exist, while the count readers rebuild missing counters from those
 * rows.
 */
package kd.bos.privacy.service;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.IPrivacyDataPermissionService;
import kd.bos.db.privacy.PrivacyDataConstant;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.CreaterProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.privacy.model.DecryptLogModel;
import kd.bos.privacy.model.PrivacyEncryptModel;
import kd.bos.privacy.model.SchemeLimitCacheItem;
import kd.bos.privacy.utils.PrivacyDataTools;
import kd.bos.service.ServiceFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.api.IMessageCenterService;

/**
 * 隐私加密权限服务
 */
public class PrivacyDataPermissionService implements IPrivacyDataPermissionService {

	private static final Log log = LogFactory.getLog(PrivacyDataPermissionService.class);

	/**
	 * cache key
	 */
	private final static String CACHE_KEY_TOTALCOUNT = "TOTALCOUNT";

	/**
	 * 隐私权限服务缓存key
	 */
    private final static String CACHE_KEY = "privacy-permission";

	/**
	 * 控制权限缓存时间
	 */
	private final static int CACHE_USERCLICKCOUNT_TIMEOUT = 3600;

	/**
	 * 消息提醒缓存时间
	 */
	private final static int CACHE_USER_MESSAGE_TIMEOUT = 3600;

	/**
	 * 解密策略缓存key
	 */
	private final static String CACHE_DESENSITIZE_STRATEGY = "DesensitizeStrategy";

	/**
	 * 解密限制规则缓存key
	 */
	private final static String CACHE_SCHEMELIMIT = "CACHE_SCHEMELIMIT";

	/**
	 * Region in the distributed cache for per-user, per-field daily view counts. It is read by
	 * getFieldCount and incremented by DecryptLogTask.
	 */
	private final static String CACHE_KEY_FIELD_COUNT = "FIELDCOUNT";

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized message here.
	 */
	private static final String BOS_PRIVACY_IMPLEMENT = "bos-privacy-implement";

	/**
	 * Used only by getSchemeId to find the desensitize models of an entity field.
	 */
	private final static PrivacyEncryptService privacyService = new PrivacyEncryptService();

	/**
	 * One distributed cache shared by the count readers, the warning flag in actionForewarn and
	 * DecryptLogTask, so counters written on a pool thread are seen by later permission checks.
	 */
	private final static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().
			getDistributeSessionlessCache(CACHE_KEY, new DistributeCacheHAPolicy(true, true));

	/**
	 * 获取解密缓存的region
	 */
	private static final String PRIVACY_PERMISSION_SERVICE_REGION = "PrivacyDataPermissionService";

	/**
	 * Passes a null data object, so the creator exemption in the four-argument version can never
	 * apply through this overload.
	 */
	@Override
	@Deprecated
	public String getDesensitizeStrategy(String entity, String prop, String operateType) {
		return getDesensitizeStrategy(entity, prop, operateType, null);
	}

	/**
	 * Steps run in order. If checking is off, every call returns CLICKVIEW. An empty type returns
	 * the default, an API type depends only on the third-party app id, and LIST is looked up with
	 * the FORM policy. A missing policy falls back to the default, and a masked FORM result can
	 * still be lifted for the record's creator.
	 */
	@Override
	public String getDesensitizeStrategy(String entity, String prop, String operateType, Object dObj) {
		// 没有启用解密权限控制，直接返回可查看
		if (!isCheckDesenPerm()) {
			return "CLICKVIEW";
		}

		// Checking is on at this point, so getDefaultStrategy returns DESENSITIZE here.
		if(StringUtils.isEmpty(operateType)) {
			return getDefaultStrategy();
		}

		if ("API".equals(operateType)) {
			return getDesensitizeStrategyByAPI(entity);
		}

		// 列表按表单的权限控制，和单据保证一致性
        String operType;
        // Only the lookup key changes; operateType keeps LIST, which matters for the creator check
        // below.
        if("LIST".equals(operateType)) {
            operType = "FORM";
        } else {
            operType = operateType;
        }
        String strategy = getDesenStrategy(entity, prop, operType);
        // Reached when the user has no row for the entity or field, or the policy column for the
        // type is null. With checking on, the default is DESENSITIZE.
        if (strategy == null) {
            strategy = getDefaultStrategy();
        }

		// 表单查看解密权限配置了创建人模拟权限
		if("DESENSITIZE".equals(strategy) && "FORM".equals(operateType) && dObj instanceof DynamicObject) {
			// The exemption needs all of: a masked result, operateType exactly FORM (so LIST never
			// qualifies), a DynamicObject record, and "CREATOR" somewhere in the global
			// specialperm text. For example, specialperm "CREATOR" plus a record whose creator id
			// equals the current user turns DESENSITIZE into CLICKVIEW.
			DynamicObject globalDObj = getGlobalControl();
			if(globalDObj != null) {
				String specialPerm = globalDObj.getString("specialperm");
				// 模拟创建人编号
				if(StringUtils.isNotEmpty(specialPerm) && specialPerm.contains("CREATOR")) {
					DynamicObject dynamicObject = (DynamicObject) dObj;
					DynamicObjectType dt = dynamicObject.getDynamicObjectType();
					if(dt != null) {
						DynamicProperty creatorProp = dt.getProperty("creator");
						// The field named creator must be a CreaterProp whose value is a loaded
						// DynamicObject. Any other shape keeps the masked strategy.
						if (creatorProp instanceof CreaterProp) {
							Object creator = creatorProp.getValueFast(dynamicObject);
							if (creator instanceof DynamicObject) {
								Object creatorId = ((DynamicObject)creator).getPkValue();
								// The primary key is compared with equals against the current user
								// id, so the key object must equal that id for the exemption to
								// apply.
								if(creatorId != null && creatorId.equals(RequestContext.get().getCurrUserId())) {
									return "CLICKVIEW";
								}
							}
						}
					}
				}
			}
		}

		return strategy;
	}

	/**
	 * 根据操作类型和实体字段标识查看字段在当前操作方式下的解密策略
	 */
	private String getDesenStrategy(String entity, String prop, String operateType) {
		RequestContext ctx = RequestContext.get();
		// Null from either level means no policy for this field, and the caller then uses the
		// default.
		final Map<String, Map<String, DesenAuthor>> map = getDesenStrategyAuthor(ctx.getCurrUserId());
		Map<String, DesenAuthor> entityMap = map.get(entity);
		if (entityMap == null) {
			return null;
		}
		DesenAuthor desenAuthor = entityMap.get(prop);
		if (desenAuthor == null) {
			return null;
		}

		return desenAuthor.getPolicyByOperateType(operateType);
	}

	/**
	 * 根据实体字段表示获取解密策略
	 */
	private Map<String, Map<String, DesenAuthor>> getDesenStrategyAuthor(long userId) {
		// The key depends only on the user. The same local region also holds the global control
		// object and the scheme limit map, so clearCache drops all three together.
		final String cacheKey = "ALL" + userId;
		LocalMemoryCache localMemoryCache = getLocalCache(CACHE_DESENSITIZE_STRATEGY);
		Map<String, Map<String, DesenAuthor>> result = (Map<String, Map<String, DesenAuthor>>) localMemoryCache.get(cacheKey);
		if (result != null) {
			return result;
		}

		result = new HashMap<>(8);

		// Joins the authority rows to the permission-user entries and keeps those whose base data
		// id is the user. The id is bound as a VARCHAR parameter.
		final String sql =
				"select A.fentitynumber,A.ffieldident,A.fformpolicy,A.fexportpolicy,A.fprintpolicy from t_privacy_desen_authority A inner join t_privacy_scheme_permuser B on A.fentryid = B.fentryid\n" +
				"where B.FBasedataId = ?;";
		SqlParameter[] selectParas = new SqlParameter[1];
		selectParas[0] = new SqlParameter(":FBasedataId", Types.VARCHAR, userId);
		try (DataSet dataSet = DB.queryDataSet("getDesenStrategyAuthor", DBRoute.of("sys"), sql, selectParas)) {
			while (dataSet.hasNext()) {
				Row rs = dataSet.next();

				String entitynumber = rs.getString("fentitynumber");
				// Groups the rows by entity, then by field. If several rows share an entity and
				// field, the row read last sets all three policies.
				Map<String, DesenAuthor> entityMap = result.get(entitynumber);

				if (entityMap == null) {
					entityMap = new HashMap<>(8);
					result.put(entitynumber, entityMap);
				}

				String field = rs.getString("ffieldident");
				DesenAuthor desenAuthor = entityMap.get(field);
				if (desenAuthor == null) {
					desenAuthor = new DesenAuthor();
					desenAuthor.setEntityNumber(entitynumber);
					desenAuthor.setFieldIdent(field);
					entityMap.put(field, desenAuthor);
				}
				desenAuthor.setFormPolicy(rs.getString("fformpolicy"));
				desenAuthor.setExportPolicy(rs.getString("fexportpolicy"));
				desenAuthor.setPrintPolicy(rs.getString("fprintpolicy"));
			}
		} catch (Exception e) {
			// The exception is rethrown after logging, so nothing is cached and the next call
			// queries again.
			log.warn(e);
			throw e;
		}

		// 缓存中写入空map, 避免每次都去数据库中查
		if (result.isEmpty()) {
			// A user with no rows gets an immutable empty map. It is cached like any other result,
			// so the query is not repeated until the entry expires or is cleared.
			result = Collections.emptyMap();
		}

		localMemoryCache.put(cacheKey, result);

		return result;
	}

	/**
	 * The entity is ignored. Calls without a third-party app id see plain text, and any app id
	 * gets a masked value.
	 */
	private String getDesensitizeStrategyByAPI(String entity) {
		RequestContext ctx = RequestContext.get();
		String api3rdAppId = ctx.getApi3rdAppId();
		if(StringUtils.isEmpty(api3rdAppId)) {
            return "PLAINTEXT";
		}
        return "DESENSITIZE";
	}

	/**
	 * Passes a null data object, so the creator exemption is never applied through this overload.
	 */
	@Deprecated
	public void checkDecryptPermission(String entity, String prop, String operateType, String operateTerminal) {
		checkDecryptPermission(entity, prop, operateType, operateTerminal, null);
	}

	/**
	 * Only DESENSITIZE or an empty strategy is refused; PLAINTEXT, CLICKVIEW or any other value
	 * passes. A CLICKVIEW view is counted by the decrypt control: over the daily limit it is
	 * refused under rule REFUSE and warned about under WARN, and each view passed is logged.
	 */
	@Override
	public void checkDecryptPermission(String entity, String prop, String operateType, String operateTerminal, Object dObj) {
        String strategy = getDesensitizeStrategy(entity, prop, operateType, dObj);
        // 如果不是明文或者可查看解密，则不允许解密
        if(!StringUtils.isEmpty(strategy) && !"DESENSITIZE".equals(strategy)) {
			// 点击查看明文时按解密控制计数、限制、提醒并记录日志
			if ("CLICKVIEW".equals(strategy)) {
				// A scheme id of 0 means getSchemeId found no desensitize model for the field.
				// Such views are neither counted, limited nor logged.
				SchemeLimitCacheItem item = getSchemeLimitItem(entity, prop);
				if (item.getSchemeId() != 0) {
					RequestContext ctx = RequestContext.get();
					// The stored count excludes the current view and the test uses >=. With a
					// daily limit of 5 and 5 views already counted, the sixth view is over the
					// limit, and the warning reports 6. The total count is only read when the
					// field test fails and a positive total limit is set.
					int count = getFieldCount(ctx, entity, prop);
					if ((item.getDailyLimit() > 0 && count >= item.getDailyLimit())
							|| (item.getDailyTotalLimit() > 0 && getTotalCount(ctx, item.getSchemeId()) >= item.getDailyTotalLimit())) {
						// Any rule other than REFUSE, including a null one, lets the view through
						// after the warning attempt.
						if ("REFUSE".equals(item.getRule())) {
							throw new KDException(PrivacyDataConstant.ERRORCODE, new Object[] {ResManager.loadKDString("已超过当日解密次数限制，无法查看明文。", "PrivacyDataPermissionService_1", BOS_PRIVACY_IMPLEMENT, new Object[0])});
						}
						actionForewarn(item, entity, prop, operateType, operateTerminal, count + 1);
					}
					// Logging runs on a pool thread, so the counters may not include this view
					// when the next check reads them.
					recordDecryptLog(item.getSchemeId(), entity, prop, operateType, operateTerminal);
				}
			}
			return;
		}

		// Reached only for DESENSITIZE or an empty strategy.
		throw new KDException(PrivacyDataConstant.ERRORCODE,
				new Object[] {ResManager.loadKDString("没有权限查看明文。", "PrivacyDataPermissionService_0", BOS_PRIVACY_IMPLEMENT, new Object[0])});
	}

    /**
     * 获取默认解密策略
     */
	@Override
    public String getDefaultStrategy() {
	    // The default follows the global checkdesenperm switch: masked when checking is on,
	    // click-to-view when it is off.
	    if(isCheckDesenPerm()) {
	    	return "DESENSITIZE";
		}
	    return  "CLICKVIEW";
    }

    /**
     * 是否检查解密权限
     */
	private boolean isCheckDesenPerm() {
		// Without a global control record, permission checking counts as off.
		DynamicObject globalDObj = getGlobalControl();
		if(globalDObj != null) {
			return globalDObj.getBoolean("checkdesenperm");
		}
		return false;
	}

	/**
	 * 是否支持搜索
	 * @return true 支持，false 不支持
	 */
	public boolean isSupportSearch() {
		 // Reads the supportsearch flag of the global control record. It is false when no record
		 // exists.
		 DynamicObject globalDObj = getGlobalControl();
		 if(globalDObj != null) {
		 	return globalDObj.getBoolean("supportsearch");
		 }
		 return false;
	}

    /**
     * 获取全局控制对象
     */
	private DynamicObject getGlobalControl() {
        // A found record is cached for the local cache's 1800-second timeout. A missing record is
        // not cached, so each call looks it up again.
        LocalMemoryCache localMemoryCache = getLocalCache(CACHE_DESENSITIZE_STRATEGY);
        String cacheKey = "privacy_global_control";
		DynamicObject dynamicObject = (DynamicObject)localMemoryCache.get(cacheKey);
		if(dynamicObject != null) {
			return dynamicObject;
		}

        // No filters are given, so this returns the first loaded record of the global control
        // entity, or null when there is none.
        dynamicObject = loadSingleFromCache("privacy_global_control", new QFilter[0]);

		if (dynamicObject != null) {
			localMemoryCache.put(cacheKey, dynamicObject);
		}

		return dynamicObject;
	}

	/**
	 * Caches the primary keys per filter set. On a miss it queries the ids, stores them, then
	 * loads the objects from the data cache. The first value of the loaded map is returned, or
	 * null when nothing loads.
	 */
	private static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		try (EntityTraceSpan span = EntityTracer.create("BusinessDataServiceHelper", "loadSingleFromCache")) {
			if (span.isRealtime()) {
				span.addTag("entityname", entityName);
				span.addLocaleTag("filters", filters);
				span.fireEvent(null);
			}

			DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);

			List<Object> idList = new ArrayList<>();
			DataEntityCacheManager cacheManager = new DataEntityCacheManager(type);
			Object[] pks = cacheManager.getCachePks(filters);
			if (pks == null) {
				try (DataSet ds = ORM.create().queryDataSet("BusinessDataServiceHelper.LoadFromCache", type.getName(), "id", filters, null, -1, WithEntityEntryDistinctable.get())) {
					ds.forEach((row) -> idList.add(row.get(0)));
				}
				pks = idList.toArray();
				cacheManager.putCachePks(filters, pks);
			}
			Map<Object, DynamicObject> mapObject = BusinessDataReader.loadFromCache(pks, type);
			return mapObject.size() > 0 ? mapObject.values().toArray(new DynamicObject[] {})[0] : null;
		}
	}

    /**
     * 获取用户总点击数
     */
    private int getTotalCount(RequestContext ctx, long schemeId) {
		// The key holds the account, user and day of month, but not the scheme id.
		String key = getTotalCountCacheKey(ctx.getCurrUserId());
		String countStr = cache.get(CACHE_KEY_TOTALCOUNT, key);

		int totalCount = 0;
		// On a cache miss the current user's log of today is summed and stored for one hour;
		// DecryptLogTask only increments a count already present, so a missing key is rebuilt
		// from the log.
		if(StringUtils.isEmpty(countStr)) {
			// Sums realcount over the user's rows for this scheme on today's operate date. Each
			// row is one field, so the sum counts views across all fields of the scheme.
			Date today = PrivacyDataTools.getOperateDate(new Timestamp(System.currentTimeMillis()));
			LogORM logORM = LogORM.create();
			QFilter filter = QFilter.of("schemeid = ?", schemeId)
					.and(new QFilter("operator", "=", ctx.getCurrUserId()))
					.and(new QFilter("opdate", "=", today));
			DynamicObjectCollection result = logORM.query("privacy_desen_log",
					"realcount", new QFilter[] { filter }, Integer.MAX_VALUE, 0);
			for (DynamicObject dynamicObject : result) {
				totalCount += dynamicObject.getInt("realcount");
			}

			// The rebuilt sum is stored for 3600 seconds, so it is also kept as the string "0".
			cache.put(CACHE_KEY_TOTALCOUNT, key, String.valueOf(totalCount), CACHE_USERCLICKCOUNT_TIMEOUT);
		}else {
			totalCount = Integer.parseInt(countStr);
		}

		return totalCount;
	}

	/**
	 * 获取用户 字段的当日点击量
	 */
	private int getFieldCount(RequestContext ctx, String entity, String prop) {
    	// The key is built from the account, user, entity, field and day, in the same form
    	// DecryptLogTask uses to increment it.
    	String fieldCountKey = getFieldCountCacheKey(ctx.getCurrUserId(), entity, prop);
    	String countStr = cache.get(CACHE_KEY_FIELD_COUNT, fieldCountKey);

		int fieldCount = 0;
    	if(StringUtils.isEmpty(countStr)) {
			Date today = PrivacyDataTools.getOperateDate(new Timestamp(System.currentTimeMillis()));
			LogORM logORM = LogORM.create();
			QFilter filter = QFilter.of("fieldident = ?", prop).and(
					new QFilter("entitynumber", "=", entity))
					.and(new QFilter("operator", "=", ctx.getCurrUserId()))
					.and(new QFilter("opdate", "=", today));
			// Only one row is read, because DecryptLogTask updates an existing row for a field,
			// user and day rather than inserting a second one.
			DynamicObjectCollection result = logORM.query("privacy_desen_log",
					"realcount", new QFilter[] { filter }, 1, 0);
			if(result.size() > 0) {
				fieldCount = result.get(0).getInt("realcount");
			}
			// Zero is cached too. DecryptLogTask then sees a non-empty value and increments it
			// from "0".
			cache.put(CACHE_KEY_FIELD_COUNT, fieldCountKey, String.valueOf(fieldCount), CACHE_USERCLICKCOUNT_TIMEOUT);
		}else {
			fieldCount = Integer.parseInt(countStr);
		}

		return fieldCount;
	}

    /**
     * 触发解密提醒
     */
    private void actionForewarn( SchemeLimitCacheItem schemeLimitCacheItem, String entity, String prop,
                                String operateType, String operateTerminal, int clickCount) {
        DynamicObjectCollection receiver;
        String msgContent;// 构造消息内容变量msgContent

        // One warning per account, user and scheme per hour. This key lives outside the regions
        // that clearCache removes, so clearing does not reset it.
        String key = "CACHE_USER_MESSAGE_" + CacheKeyUtil.getAcctId() + RequestContext.get().getCurrUserId() + "_" +
        		schemeLimitCacheItem.getSchemeId();
        String isSend = cache.get(key);
        if("true".equals(isSend)) {
        	log.info("Don't send it for now, forewarn was sent within time " + key);
        	return;
		}

        // These values come from getSchemeLimitItem, which may have replaced them with the global
        // control's settings.
        msgContent = schemeLimitCacheItem.getTemplate();// 消息模板
        String notifyTypes = schemeLimitCacheItem.getMessagechannel();// 查找消息通道
        receiver = schemeLimitCacheItem.getReceiver();// 查找消息接收人

        List<Long> receiverIds = new ArrayList<>(2) ;// 构造消息接收人集合
        String compileMsgContent = expressionResolution(msgContent, entity, prop, clickCount);
        for (DynamicObject dynamicObject : receiver) {
            // Receiver primary keys are cast to Long, so the receiver objects must have Long keys.
            receiverIds.add((Long)dynamicObject.getPkValue());
        }
        // If any check fails, only a log line is written and the sent flag is not set, so the next
        // over-limit view tries again.
        if (receiverIds.size() == 0) {
            log.info("没有指定执行作业的用户或者消息接收人");
        } else if (StringUtils.isBlank(notifyTypes)) {
            log.info("没有配置消息渠道notifyTypes");
        } else if(StringUtils.isBlank(msgContent)){
            log.info("消息内容msgContent is null");
        } else {
            // Splitting and re-joining keeps the channel list comma separated but drops trailing
            // empty entries, so "a,b," becomes "a,b".
            String[] notifyTypeArray = notifyTypes.split(",");
            // 构造消息通道
            String channels = kd.bos.dataentity.utils.StringUtils.join(notifyTypeArray, ",");
            // 构造消息内容字符串
            MessageInfo messageInfo = buildMsgInfo(receiverIds, compileMsgContent, channels);

            //调用消息服务并发送消息
            IMessageCenterService messageService = ServiceFactory.getService(IMessageCenterService.class);
            messageService.sendMessage(messageInfo);
            log.info(String.format("发送通知成功: entity %s prop %s operateType %s operateTerminal %s",
					entity, prop, operateType, operateTerminal));
            // The flag is set only after sendMessage returns, which suppresses repeat warnings for
            // 3600 seconds.
            cache.put(key, "true", CACHE_USER_MESSAGE_TIMEOUT);
        }
    }

    /**
     * The title and the tag use the same localized text. The channels string is used as the notify
     * type.
     */
    private MessageInfo buildMsgInfo(List<Long> receiverIds, String compileMsgContent, String channels) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setType("message");
		messageInfo.setContent(compileMsgContent);
		messageInfo.setUserIds(receiverIds);
		messageInfo.setTitle(ResManager.loadKDString("解密控制通知", "PrivacyDataPermissionService_3",
				BOS_PRIVACY_IMPLEMENT, new Object[0]));
		messageInfo.setTag(ResManager.loadKDString("解密控制通知", "PrivacyDataPermissionService_3",
				BOS_PRIVACY_IMPLEMENT, new Object[0]));
		messageInfo.setNotifyType(channels);
		return messageInfo;
	}

    /**
     * The entity and field display names are resolved here, on the calling thread, before the task
     * is queued.
     */
    private void recordDecryptLog(long schemeId, String entity, String prop, String operateType, String operateTerminal) {
		RequestContext ctx = RequestContext.get();
		long userId = ctx.getCurrUserId();

		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		DecryptLogModel logModel = new DecryptLogModel();
		logModel.setEntity(entity);
		logModel.setOperateTerminal(operateTerminal);
		logModel.setOperateTime(timestamp);
		logModel.setOperateType(operateType);
		logModel.setOperatorId(userId);
		logModel.setOperatorName(ctx.getUserName());
		logModel.setProp(prop);
		logModel.setSchemeId(schemeId);

		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entity);
		//获取实体显示名称
		IDataEntityProperty property = mainType.findProperty(prop);
		logModel.setEntityName(mainType.getDisplayName().getLocaleValue());
		logModel.setPropName(property.getDisplayName().getLocaleValue());

		addLogModel(logModel);
	}

	private void addLogModel(DecryptLogModel logModel) {
		// Hands the write to the named pool. Any failure inside the task is logged there and never
		// reaches the permission check.
		ThreadPools.executeOnce("privacycenter-decryptlogtask-thread", new DecryptLogTask(logModel));
	}

    /**
     * 清除缓存
     */
	public void clearCache() {
		// The local region holds user policies, the global control object and the scheme limits.
		// The remove calls drop whole distributed regions, including every user's counters.
		getLocalCache(CACHE_DESENSITIZE_STRATEGY).clear();
		cache.remove(CACHE_DESENSITIZE_STRATEGY);
		cache.remove(CACHE_SCHEMELIMIT);
		cache.remove(CACHE_KEY_TOTALCOUNT);
		cache.remove(CACHE_KEY_FIELD_COUNT);
	}

	/**
	 * 获取用户字段的操作缓存key
	 * 按日清除
	 */
	private String getFieldCountCacheKey(long userID, String entity, String prop) {
		// Calendar.DATE is the day of the month in the JVM's default time zone, so the key changes
		// at midnight. Count entries also expire after 3600 seconds.
		int day = Calendar.getInstance().get(Calendar.DATE);
		return "fieldCount_" + CacheKeyUtil.getAcctId() + userID + entity + prop + day;
	}

	/**
	 * 获取用户总点击量的缓存key
	 * 按日清除
	 */
	private String getTotalCountCacheKey(long userID) {
		// Uses the same day rule as the field key. Every scheme of a user shares this one key.
		int day = Calendar.getInstance().get(Calendar.DATE);
		return "totalCount_" + CacheKeyUtil.getAcctId() + userID + day;
	}

	/**
	 * The item taken from the cached map is the shared instance and is changed in place below. A
	 * new empty item is used when the entity or field has no decrypt control row.
	 */
	private SchemeLimitCacheItem getSchemeLimitItem(String entity, String prop) {
		Map<String, SchemeLimitCacheItem> entityMap = getAllSchemeLimitItem().get(entity);
		SchemeLimitCacheItem limitItem;
		if (entityMap == null) {
			limitItem = new SchemeLimitCacheItem();
		}
		else {
			limitItem = entityMap.get(prop);
			if (limitItem == null) {
				limitItem = new SchemeLimitCacheItem();
			}
		}

		// Without a scheme the item is returned with id 0 and no global settings applied.
		limitItem.setSchemeId(getSchemeId(entity,prop));
		if (limitItem.getSchemeId() == 0) {
			log.info("privacycenter getSchemeLimitItem can't find scheme entity : {}, prop : {}", entity, prop);
			return limitItem;
		}

		DynamicObject globalDObj = getGlobalControl();
		if(globalDObj != null) {
			// The scheme-wide daily limit always comes from the global control, whatever the row
			// held.
			limitItem.setDailyTotalLimit(globalDObj.getInt("dailytotallimit"));

			// If any of channel, template or receivers is missing, all three are replaced with the
			// global values together.
			if (StringUtils.isEmpty(limitItem.getMessagechannel()) || StringUtils.isEmpty(limitItem.getTemplate())
					|| limitItem.getReceiver() == null || limitItem.getReceiver().isEmpty()) {
				limitItem.setMessagechannel(globalDObj.getString("messagechannel"));
				limitItem.setTemplate(globalDObj.getString("template"));
				limitItem.setReceiver(globalDObj.getDynamicObjectCollection("receiver"));
			}

			// The global rule wins when the field sets no limit or its limit exceeds the total.
			// For example, a field limit of 10 with a total of 8 takes the global rule, and so
			// does a field limit of 5 with a total of 0.
			if(limitItem.getDailyLimit() == 0 || limitItem.getDailyLimit() > limitItem.getDailyTotalLimit()) {
				limitItem.setRule(globalDObj.getString("controlrule"));
			}
		}

		return limitItem;
	}

	/**
	 * Loads every decrypt control row at once, for all users, into a map by entity and then field.
	 * It is cached under one fixed key in the account's local region.
	 */
	private Map<String, Map<String, SchemeLimitCacheItem>> getAllSchemeLimitItem() {
		final String cacheKey = "GETALLSCHEMELIMITITEM";
		LocalMemoryCache localMemoryCache = getLocalCache(CACHE_DESENSITIZE_STRATEGY);
		Map<String, Map<String, SchemeLimitCacheItem>> result = (Map<String, Map<String, SchemeLimitCacheItem>>) localMemoryCache.get(cacheKey);
		if (result != null) {
			return result;
		}

		final String sql = "select B.fentitynumber fentitynumber, B.ffieldident ffieldident, B.fdailylimit  dailylimit, B.frule frule " +
				" from t_privacy_decrypt_control B ";

		// If rows repeat for an entity and field, the last row read sets the limit and rule.
		result = DB.query(DBRoute.of("sys"),sql, rs -> {
			Map<String, Map<String, SchemeLimitCacheItem>> map = new HashMap<>(8);
			while(rs.next()) {
				String entitynumber = rs.getString("fentitynumber");
				Map<String, SchemeLimitCacheItem> entityMap = map.get(entitynumber);
				if (entityMap == null) {
					entityMap = new HashMap<>(8);
					map.put(entitynumber, entityMap);
				}
				String field = rs.getString("ffieldident");
				SchemeLimitCacheItem limitItem = entityMap.get(field);
				if(limitItem == null) {
					limitItem = new SchemeLimitCacheItem();
					limitItem.setEntityNumber(entitynumber);
					limitItem.setFieldIdent(field);

					entityMap.put(field, limitItem);
				}
				limitItem.setDailyLimit(rs.getInt("dailylimit"));
				limitItem.setRule(rs.getString("frule"));
			}

			return map;
		});

		// An empty result is a non-null map and is cached as well, so the table is not re-read
		// until expiry or clearCache.
		localMemoryCache.put(cacheKey, result);

		return result;
	}

	/**
	 * Holds one user's form, export and print policies for a single entity field, as built by
	 * getDesenStrategyAuthor.
	 */
	static class DesenAuthor {
		private String entityNumber;
		private String fieldIdent;
		private String formPolicy;
		private String exportPolicy;
		private String printPolicy;

		public String getEntityNumber() {
			return entityNumber;
		}

		public void setEntityNumber(String entityNumber) {
			this.entityNumber = entityNumber;
		}

		public String getFieldIdent() {
			return fieldIdent;
		}

		public void setFieldIdent(String fieldIdent) {
			this.fieldIdent = fieldIdent;
		}

		public String getFormPolicy() {
			return formPolicy;
		}

		public void setFormPolicy(String formPolicy) {
			this.formPolicy = formPolicy;
		}

		public String getExportPolicy() {
			return exportPolicy;
		}

		public void setExportPolicy(String exportPolicy) {
			this.exportPolicy = exportPolicy;
		}

		public String getPrintPolicy() {
			return printPolicy;
		}

		public void setPrintPolicy(String printPolicy) {
			this.printPolicy = printPolicy;
		}

		/**
		 * Only FORM, EXPORT and PRINT are mapped. Any other type is logged and yields null, which
		 * makes the caller fall back to the default strategy.
		 */
		String getPolicyByOperateType(String operateType) {
			if ("FORM".equals(operateType)) {
				return getFormPolicy();
			}
			if ("EXPORT".equals(operateType)) {
				return getExportPolicy();
			}
			if ("PRINT".equals(operateType)) {
				return getPrintPolicy();
			}

			log.info(String.format("operateType %s can't find config, entityNumber : %s , fieldIdent : %s , formPolicy : %s , exportPolicy : %s , printPolicy : %s ",
								   operateType, getEntityNumber(), getFieldIdent(), getFormPolicy(), getExportPolicy(), getPrintPolicy()));
			return null;
		}
	}

	/**
	 * This is an inner class so it can reach the shared cache and the cache key helpers.
	 */
	class DecryptLogTask implements Runnable {

		private final DecryptLogModel logModel;

		DecryptLogTask(DecryptLogModel logModel) {
			this.logModel = logModel;
		}

		@Override
		public void run() {
			RequestContext ctx = RequestContext.get();
			// Both log writes run in one required transaction. Any exception marks it for rollback
			// and is only logged, so the cache counters below are not bumped after a failure.
			try (TXHandle txh = TX.required()) {
				try {
					// 插入解密权限调用明细日志
					MainEntityType privacy_desen_detaillog = EntityMetadataCache.getDataEntityType("privacy_desen_detaillog");
					List<DynamicObject> detailList = new ArrayList<>(3);
					DynamicObject o = new DynamicObject(privacy_desen_detaillog);
					o.set("fieldident", logModel.getProp());
					o.set("fieldname", logModel.getPropName());
					o.set("entityname", logModel.getEntityName());
					o.set("entitynumber", logModel.getEntity());
					o.set("operatetype", logModel.getOperateType());
					o.set("operateterminal", logModel.getOperateTerminal());
					o.set("opdate", logModel.getOperateTime());
					o.set("operator", logModel.getOperatorId());
					o.set("username", logModel.getOperatorName());
					o.set("schemeid", logModel.getSchemeId());
					detailList.add(o);

					LogORM logORM = LogORM.create();
					logORM.insert(detailList);

					// 解密操作日志，用于统计用户操作次数
					MainEntityType privacy_desen_log = EntityMetadataCache.getDataEntityType("privacy_desen_log");

					// Selects every property of the count entity as a comma list. The trailing
					// comma is then removed.
					StringBuilder selectFields = new StringBuilder();
					for (IDataEntityProperty property : privacy_desen_log.getProperties()) {
						selectFields.append(property.getName()).append(",");
					}
					selectFields.deleteCharAt(selectFields.length() - 1);

					List<DynamicObject> insertList = new ArrayList<>(3);
					List<DynamicObject> updateList = new ArrayList<>(3);

					// This operate date is the same day value that getFieldCount and getTotalCount
					// filter on, so their rebuilt counts match these rows.
					Date operateDate = PrivacyDataTools.getOperateDate(logModel.getOperateTime());
					// 查询当日该用户是否第一次操作，如果是第一次操作，则把实体字段和日志中字段一并写入
					QFilter filter = QFilter.of("fieldident = ?", logModel.getProp())
							.and(new QFilter(
									"entitynumber", "=", logModel.getEntity()))
							.and(new QFilter("operator", "=", logModel.getOperatorId()))
							.and(new QFilter("opdate", "=", operateDate));
					DynamicObjectCollection result = logORM.query("privacy_desen_log", selectFields.toString(),
							new QFilter[] { filter }, 1, 0);
					// 首次操作插入一行数据
					if (result.isEmpty()) {
						DynamicObject dynamicObject = new DynamicObject(privacy_desen_log);
						dynamicObject.set("fieldident", logModel.getProp());
						dynamicObject.set("fieldname", logModel.getPropName());
						dynamicObject.set("entityname", logModel.getEntityName());
						dynamicObject.set("entitynumber", logModel.getEntity());
						dynamicObject.set("realcount", 1);
						dynamicObject.set("operator", logModel.getOperatorId());
						dynamicObject.set("username", logModel.getOperatorName());
						dynamicObject.set("opdate", operateDate);
						dynamicObject.set("schemeid", logModel.getSchemeId());

						insertList.add(dynamicObject);
						logORM.insert(insertList);
					} else {
						// 非首次操作，更新用户操作字段次数
						DynamicObject dynamicObject = result.get(0);
						// The count is read and then written back plus one, with no condition on
						// its previous value.
						dynamicObject.set("realcount", dynamicObject.getInt("realcount") + 1);
						updateList.add(dynamicObject);
						logORM.update(updateList);
					}
					// 更新当日该用户 字段的操作次数
					String countKey = getFieldCountCacheKey(ctx.getCurrUserId(), logModel.getEntity(), logModel.getProp());
					String count = cache.get(CACHE_KEY_FIELD_COUNT, countKey);
					if (!StringUtils.isEmpty(count)) {
						cache.put(CACHE_KEY_FIELD_COUNT, countKey, String.valueOf(Integer.parseInt(count) + 1), CACHE_USERCLICKCOUNT_TIMEOUT);
					}
					// 更新当日总点击量
					String totalKey = getTotalCountCacheKey(ctx.getCurrUserId());
					String totalCount = cache.get(CACHE_KEY_TOTALCOUNT, totalKey);
					if (!StringUtils.isEmpty(totalCount)) {
						cache.put(CACHE_KEY_TOTALCOUNT, totalKey, String.valueOf(Integer.parseInt(totalCount) + 1), CACHE_USERCLICKCOUNT_TIMEOUT);
					}

				} catch (Exception e) {
					txh.markRollback();
					log.error(e);
				}
			}
		}
	}

	/**
	 * Loads the users for the given ids from the data cache and turns each into a map with type
	 * "1". An empty list is returned when none load.
	 */
	public static List<Map<String, Object>> getUserInfoByID(List<Long> userID) {
		QFilter filterUser = new QFilter("id", "in", userID);
		QFilter[] filterUsers = new QFilter[] { filterUser };
		String selectFields = "id,fuid,number,name,phone,email";
		Map<Object, DynamicObject> userMap = BusinessDataReader.loadFromCache("bos_user", selectFields, filterUsers);
		Map<String, Object> userInfo = null;
		if (CollectionUtils.isEmpty(userMap)) {
			return new ArrayList<>(0);
		}

		List<Map<String, Object>> userInfoLst = new ArrayList<>(userMap.size());
		for (DynamicObject obj : userMap.values()) {
			userInfo = new HashMap<>(16);
			userInfo.put("userID", obj.getPkValue());
			userInfo.put("uid", obj.getString("fuid"));
			userInfo.put("number", obj.getString("number"));
			userInfo.put("name", obj.getString("name"));
			userInfo.put("phone", obj.getString("phone"));
			userInfo.put("email", obj.getString("email"));
			userInfo.put("type", "1");
			userInfoLst.add(userInfo);
		}

		return userInfoLst;
	}

	/**
	 * Loads one user with only the selected fields.
	 */
	public static DynamicObject getUserInfoByID(Long userID, String selector) {
		DynamicObject userInfo = BusinessDataReader.loadSingle(userID, "bos_user", selector);
		return userInfo;
	}

	/**
	 * {userName}{entityName}{propertyName}{clickCount}{userNumber}
	 */
	private String expressionResolution(String msgContent, String entityNum, String propNum, int clickCount){
		String regex = "\\{([^}]*)\\}";
		try{
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
			IDataEntityProperty prop = entityType.findProperty(propNum);
			String entityName = entityType.getDisplayName().getLocaleValue();
			String propertyName = prop.getDisplayName().getLocaleValue();

			RequestContext ctx = RequestContext.get();
			DynamicObject userInfo = getUserInfoByID(ctx.getCurrUserId(), "id,number,name");
			String userName = userInfo.getString("name");
			String userNumber = userInfo.getString("number");


			Pattern compile = Pattern.compile(regex);
			Matcher matcher = compile.matcher(msgContent);
			// The matcher scans the original text, so reassigning msgContent does not disturb the
			// search. A repeated placeholder is already gone when it is found again.
			while(matcher.find()){
				String group = matcher.group();
				String fieldName = group.substring(1,group.length()-1);

				if(kd.bos.dataentity.utils.StringUtils.isBlank(fieldName)) {
					msgContent = msgContent.replace(group, "");
					continue;
				}
				
				String value = null;
				if("entityName".equalsIgnoreCase(fieldName)){
					value = entityName;
				} else if("propertyName".equalsIgnoreCase(fieldName)){
					value = propertyName;
				} else if("clickCount".equalsIgnoreCase(fieldName)){
					value = String.valueOf(clickCount);
				} else if("userName".equalsIgnoreCase(fieldName)){
					value = userName;
				} else if("userNumber".equalsIgnoreCase(fieldName)){
					value = userNumber;
				}

				msgContent = msgContent.replace(group, kd.bos.dataentity.utils.StringUtils.isBlank(value) ? "" : value);
			}
		}catch(Exception e){
			log.error("build msgcontent exception: " + e.getMessage());
		}

		return msgContent;
	}

	/**
	 * Returns 0 when the field has no desensitize model. If there are several, the first one the
	 * map iterates supplies the scheme id.
	 */
	private long getSchemeId(String entityNumber, String fieldIdent) {
    	Map<String, Map<String, PrivacyEncryptModel>> map = privacyService.getDesensitizeModels(entityNumber);
		Map<String, PrivacyEncryptModel> fieldMap = map.get(fieldIdent);
		long id = 0L;
		if (fieldMap == null || fieldMap.isEmpty()) {
			return id;
		}

		Optional<PrivacyEncryptModel> privacyModelOptional = fieldMap.values().stream().findFirst();
		PrivacyEncryptModel model = privacyModelOptional.get();

		id = model.getSchemeId();
		return id;
    }

	/**
	 * The region name is the fixed prefix plus the type, scoped to the request's account id, with
	 * an 1800-second timeout and at most 500 items.
	 */
	private static LocalMemoryCache getLocalCache(String type) {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(1800);
		info.setMaxItemSize(500);
		return CacheFactory.getCommonCacheFactory()
				.$getOrCreateLocalMemoryCache(RequestContext.getOrCreate().getAccountId(),
						PRIVACY_PERMISSION_SERVICE_REGION + type, info);
	}
	
	/**
	 * Memoized in the thread cache, so the answer is computed once per thread cache scope. It is
	 * true if either the current or the older privacy switch is on.
	 */
	public boolean isPrivacyEnable() {
        final String cacheKey = "PrivacyDataPermission.isPrivacyEnable";
		return ThreadCache.get(cacheKey, () -> {
			if (PrivacyEnableManager.privacyIsEnable() || PrivacyEnableManager.privacyOldIsEnable()) {
				return true;
			}
			return false;
		});
	}

}
