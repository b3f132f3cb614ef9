-- Stand-in for the PBX's call-record database: the cdr table with the columns MySQLQueryManager
-- reads, and the user of AsteriskProperties.xml. Load with: mariadb < stubs/cdr.sql
CREATE DATABASE IF NOT EXISTS asteriskcdrdb;
CREATE TABLE IF NOT EXISTS asteriskcdrdb.cdr (
    calldate DATETIME NOT NULL,
    src VARCHAR(80) NOT NULL DEFAULT '',
    dst VARCHAR(80) NOT NULL DEFAULT '',
    lastapp VARCHAR(80) NOT NULL DEFAULT '',
    billsec INT NOT NULL DEFAULT 0,
    uniqueid VARCHAR(32) NOT NULL DEFAULT ''
);
CREATE USER IF NOT EXISTS 'asterisk'@'localhost' IDENTIFIED BY 'asterisk';
CREATE USER IF NOT EXISTS 'asterisk'@'127.0.0.1' IDENTIFIED BY 'asterisk';
GRANT ALL ON asteriskcdrdb.* TO 'asterisk'@'localhost';
GRANT ALL ON asteriskcdrdb.* TO 'asterisk'@'127.0.0.1';
