-- 隐私中心的表
CREATE TABLE t_privacy_scheme_config (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200)
);

-- 加密方案分录：字段与加密算法（NO 或权限服务的加密方案ID）
CREATE TABLE t_privacy_scheme_encrypt (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fencrypt_cloud_number VARCHAR(100),
    fencrypt_cloud_name VARCHAR(200),
    fencrypt_app_number VARCHAR(100),
    fencrypt_app_name VARCHAR(200),
    fapp_route VARCHAR(100),
    fencrypt_entity_number VARCHAR(100),
    fencrypt_entity_name VARCHAR(200),
    fencrypt_field_ident VARCHAR(100),
    fencrypt_field_desc VARCHAR(200),
    fencrypt_field_type INT,
    fencrypt_table_name VARCHAR(100),
    fencrypt_field_name VARCHAR(100),
    fencrypt_algorithm VARCHAR(50),
    fversion INT,
    fencrypt_status VARCHAR(1),
    fencryptlabelid BIGINT
);

-- 脱敏方案分录：字段（多语言字段按语言）与脱敏规则
CREATE TABLE t_privacy_scheme_desen (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fdense_entity_number VARCHAR(100),
    fdense_field_ident VARCHAR(100),
    fdensefieldlocale VARCHAR(20),
    fdense_field_type VARCHAR(20),
    fdesensitize_type VARCHAR(20),
    fdesensitize_rule VARCHAR(100),
    fplugin VARCHAR(200),
    fdesensitiz_status VARCHAR(1)
);

-- 解密权限：字段在表单、引出、打印时的解密策略，按用户授权
CREATE TABLE t_privacy_desen_authority (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fentitynumber VARCHAR(100),
    ffieldident VARCHAR(100),
    fformpolicy VARCHAR(20),
    fexportpolicy VARCHAR(20),
    fprintpolicy VARCHAR(20)
);

CREATE TABLE t_privacy_scheme_permuser (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fentryid BIGINT NOT NULL,
    fbasedataid BIGINT NOT NULL
);

-- 解密控制：字段每日解密次数与超限规则（WARN 提醒，REFUSE 拒绝）
CREATE TABLE t_privacy_decrypt_control (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT,
    fentitynumber VARCHAR(100),
    ffieldident VARCHAR(100),
    fdailylimit INT,
    frule VARCHAR(20)
);

-- 数据迁移任务：类型 1 加密、2 解密、3 换算法；状态 0 新建、1 已推送、2 执行中、3 完成、4 失败
CREATE TABLE t_privacy_task (
    fid BIGINT NOT NULL PRIMARY KEY,
    fschemeid BIGINT,
    ftasknumber VARCHAR(50),
    ftask_type INT,
    ftask_status INT,
    ftable_name VARCHAR(100),
    fpytable_name VARCHAR(100),
    ffield_name VARCHAR(100),
    ffield_type INT,
    ffieldident VARCHAR(100),
    ffielddesc VARCHAR(200),
    fentity_number VARCHAR(100),
    fentityname VARCHAR(200),
    fdbrouter VARCHAR(100),
    fpkname VARCHAR(100),
    fpktype INT,
    fpkvalue VARCHAR(100),
    forderby VARCHAR(100),
    forderby_value VARCHAR(100),
    fislocale VARCHAR(10),
    fiscommonlang VARCHAR(10),
    foldencrypt_type VARCHAR(50),
    fversion INT,
    fupgrade VARCHAR(10),
    fstart_date TIMESTAMP,
    fend_date TIMESTAMP,
    fcreate_date TIMESTAMP,
    ferrorlogs VARCHAR(2000),
    fcreater VARCHAR(50),
    finstanceid VARCHAR(100)
);

CREATE TABLE t_privacy_task_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20),
    fentityname VARCHAR(200),
    ffielddesc VARCHAR(200)
);

-- 全局控制：解密权限检查、密文搜索、创建人特殊权限、每日解密总量与提醒
CREATE TABLE t_privacy_global_control (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcheckdesenperm VARCHAR(1),
    fsupportsearch VARCHAR(1),
    fspecialperm VARCHAR(100),
    fdailytotallimit INT,
    fcontrolrule VARCHAR(20),
    fmessagechannel VARCHAR(100),
    ftemplate VARCHAR(2000)
);

-- 全局控制的提醒接收人，行主键为接收人的用户ID
CREATE TABLE t_privacy_global_receiver (
    fuserid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL
);

CREATE TABLE t_privacy_desen_rules (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fpattern VARCHAR(500),
    freplacement VARCHAR(500)
);

-- 解密日志：用户每日每字段的解密次数
CREATE TABLE t_privacy_desen_log (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fentityname VARCHAR(200),
    ffieldident VARCHAR(100),
    ffieldname VARCHAR(200),
    frealcount INT,
    foperator BIGINT,
    fusername VARCHAR(200),
    fopdate TIMESTAMP,
    fschemeid BIGINT
);

-- 解密明细日志：每次解密一行
CREATE TABLE t_privacy_desen_detaillog (
    fid BIGINT NOT NULL PRIMARY KEY,
    fentitynumber VARCHAR(100),
    fentityname VARCHAR(200),
    ffieldident VARCHAR(100),
    ffieldname VARCHAR(200),
    foperatetype VARCHAR(20),
    foperateterminal VARCHAR(50),
    foperator BIGINT,
    fusername VARCHAR(200),
    fopdate TIMESTAMP,
    fschemeid BIGINT
);
