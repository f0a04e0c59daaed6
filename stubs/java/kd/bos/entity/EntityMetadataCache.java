// Stand-in for the host platform: entity metadata read from metadata/<number>.json on the classpath:
// {"number","name","table","dbRoute","pk":{"column","type"},"fields":[{"key","column","type","name","group"}],"entries":[{ same, plus "fk" }]}
// field types: text, password, locale, int, long, decimal, boolean, date, modifytime, creator; key types: long, text.
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.LocaleTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type == null) {
            JSONObject json = JSON.parseObject(readMetadata(number));
            type = new MainEntityType(json.getString("number"), json.getString("table"), json.getString("dbRoute"));
            fill(type, json);
            TYPES.putIfAbsent(number, type);
        }
        return TYPES.get(number);
    }

    /** The text of metadata/<number>.json. */
    private static String readMetadata(String number) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new KDBizException("no metadata for entity " + number);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("cannot read metadata of entity " + number + ": " + e);
        }
    }

    private static void fill(EntityType type, JSONObject json) {
        type.setDisplayName(new LocaleString(json.getString("name")));
        JSONObject pk = json.getJSONObject("pk");
        boolean textKey = "text".equals(pk.getString("type"));
        type.setPrimaryKey(new DynamicSimpleProperty("id", pk.getString("column"), textKey ? Types.VARCHAR : Types.BIGINT,
                textKey ? String.class : Long.class));
        DynamicObjectType localeType = null;
        JSONArray fields = json.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String key = field.getString("key");
            String column = field.getString("column");
            String kind = field.getString("type");
            DynamicProperty property = newProperty(key, column, kind);
            property.setDisplayName(new LocaleString(field.getString("name")));
            property.setTableGroup(field.getString("group"));
            type.addProperty(property);
            if ("modifytime".equals(kind)) {
                type.setModifyTimeProperty(property);
            }
            if ("locale".equals(kind)) {
                if (localeType == null) {
                    localeType = new DynamicObjectType(type.getName() + "_l", type.getAlias() + "_l");
                    localeType.setParent(type);
                    localeType.setPrimaryKey(new DynamicSimpleProperty("id", "fpkid", Types.VARCHAR, String.class));
                    localeType.addProperty(new TextProp("localeId", "flocaleid", false));
                    type.addProperty(new DynamicLocaleProperty("multilanguagetext", localeType));
                }
                localeType.addProperty(new DynamicSimpleProperty(key, column, Types.NVARCHAR, String.class));
            }
        }
        JSONArray entries = json.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String number = entry.getString("number");
            EntryType entryType = type instanceof EntryType ? new SubEntryType(number, entry.getString("table"))
                    : new EntryType(number, entry.getString("table"));
            entryType.setForeignKey(entry.getString("fk"));
            fill(entryType, entry);
            type.addProperty(new DynamicCollectionProperty(number, entryType));
            entryType.setParent(type);
        }
    }

    private static DynamicProperty newProperty(String key, String column, String kind) {
        switch (kind) {
            case "text":
            case "password":
                return new TextProp(key, column, "password".equals(kind));
            case "locale":
                return new LocaleTextProp(key, column);
            case "int":
                return new DynamicSimpleProperty(key, column, Types.INTEGER, Integer.class);
            case "long":
                return new DynamicSimpleProperty(key, column, Types.BIGINT, Long.class);
            case "decimal":
                return new DynamicSimpleProperty(key, column, Types.DECIMAL, BigDecimal.class);
            case "boolean":
                return new DynamicSimpleProperty(key, column, Types.CHAR, Boolean.class);
            case "date":
            case "modifytime":
                return new DynamicSimpleProperty(key, column, Types.TIMESTAMP, Date.class);
            case "creator":
                return new CreaterProp(key, column);
            default:
                throw new KDBizException("unknown field type " + kind + " of " + key);
        }
    }
}
