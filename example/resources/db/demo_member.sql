CREATE TABLE IF NOT EXISTS t_demo_member (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(200),
    fphone VARCHAR(50),
    fidcard VARCHAR(50)
);
MERGE INTO t_demo_member (fid, fname, fphone, fidcard) KEY (fid) VALUES
    (1, 'Zhang San', '13800000001', '110101199001011234'),
    (2, 'Li Si', '13800000002', '310101198502023456'),
    (3, 'Wang Wu', '13800000003', '440101197803035678');
