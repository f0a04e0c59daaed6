-- Stand-in for the host platform: the host's own tables that the privacy module reads.
CREATE TABLE t_sec_user (
    fid BIGINT NOT NULL PRIMARY KEY,
    fuid VARCHAR(50),
    fnumber VARCHAR(100),
    fname VARCHAR(200),
    fphone VARCHAR(50),
    femail VARCHAR(200)
);
