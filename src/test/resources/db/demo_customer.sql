CREATE TABLE IF NOT EXISTS t_demo_customer (
    fid BIGINT NOT NULL PRIMARY KEY,
    fname VARCHAR(200),
    fphone VARCHAR(50),
    fidcard VARCHAR(50),
    fpassword VARCHAR(50),
    fcreatorid BIGINT,
    fmodifytime TIMESTAMP
);
CREATE TABLE IF NOT EXISTS t_demo_customer_l (
    fpkid VARCHAR(36) NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20),
    fname VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS t_demo_customer_entry (
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fcontactphone VARCHAR(50)
);
